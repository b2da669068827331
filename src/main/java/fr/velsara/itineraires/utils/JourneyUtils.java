package fr.velsara.itineraires.utils;

/** Fonctions utilitaires liées aux étapes, tournées. */
public class JourneyUtils {

    /**
     * Convertit une distance en kilomètres vers un format plus humanisé :<br/>
     * mètres si < à 1 km ou km avec une décimale si >= à 1 km.<br/>
     * Ex : "409 m" ou "3.2 km"
     * @param distance en km
     * @return la distance en format humanisé
     */
    public static String formatTourDistance(double distance) {
        String result;
        // An exact 0 means the distance is unknown and is shown as "?".
        if (distance == 0){
            result = "?";
        } else if (distance >= 1){
            // Rounds to one decimal with float division. For example, 3.24 gives round(32.4) = 32,
            // then 3.2 km, and 2.0 prints as "2.0 km".
            result = Math.round(distance*10)/10F+" km";
        } else {
            // For example, 0.409 km gives 409 m.
            result = Math.round(distance*1000)+" m";
        }
        return result;
    }

    /**
     * Convertit une durée en secondes vers un format plus humanisé :<br/>
     * heures suivies des minutes ou minutes ou secondes.<br/>
     * Ex : "2 h 4 min" ou "32 min"
     * @param duration en secondes
     * @return la durée en format humanisé
     */
    public static String formatTourDuration(double duration) {
        String result;
        if (duration == 0){
            result = "?";
        } else {
            int durationInt = (int)duration;
            int hours = -1;
            int min = -1;
            // Both tests are strict. 7440 s gives "2 h 4 min", 3600 s gives "60 min" and 60 s
            // gives "60 sec". Leftover seconds are dropped once minutes are shown.
            if (durationInt > 3600){
                hours = durationInt/3600;
                durationInt = durationInt%3600;
            }
            if (durationInt > 60){
                min = durationInt/60;
            }
            if (hours != -1){
                result = hours+" h "+(min != -1 ? min : 0)+" min";
            } else if (min != -1){
                result = min+" min";
            } else {
                result = durationInt+" sec";
            }
        }
        return result;
    }
}
