package fr.velsara.itineraires.routing;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.params.CustomApplication;
import fr.velsara.itineraires.routing.osrm.OSRMRouteFinder;

/** Gestionnaire de routes. Sait trouver une route depuis deux GeoPlaces, soit depuis la BD,
 * soit en demandant à un RouteFinder si la distance n'a pas encore été calculée. */
public class RouteManager {

    /**
     * Created on the first getInstance() call.
     */
    private static RouteManager instance = null;
    /** RouteFinder courant utilisé par RouteManager.*/
    private RouteFinder routeFinder = new OSRMRouteFinder();

    /** @return la seule instance de RouteManager. */
    public static RouteManager getInstance() {
        if (instance == null){
            instance = new RouteManager();
        }
        return instance;
    }

    /** Le constructeur est privé car on n'a qu'une instance de RouteManager. */
    private RouteManager() {}

    /**
     * Retourne la route entre les GeoPlaces fournies
     * @param  from  le point de départ
     * @param  to  la destination
     * @return la route
     */
    public GeoPlacesRoute getRoute(GeoPlace from, GeoPlace to) {
        // Calcul de la distance avec la BD
        Model m = new Model(CustomApplication.applicationContext);
        // Each call opens and closes its own database connection.
        m.openDB();
        GeoPlacesRoute route = m.getGeoPlacesRoute(from, to);
        // A stored route counts as missing unless its distance is strictly positive. The negated
        // test also treats NaN as missing.
        if (route == null || !(route.getDistance() > 0)){
            GeoPlacesRoute foundRoute = routeFinder.getRoute(from, to);
            // Route déjà en base sans distance : mise à jour, sinon insertion (aller et retour)
            if (route != null) {
                // The reciprocal route is written too, so that a later lookup in either direction
                // finds it in the database.
                m.updateGeoPlacesRoute(foundRoute);
                m.updateGeoPlacesRoute(foundRoute.getReciprocalRoute());
            } else {
                m.insertGeoPlacesRoute(foundRoute);
                m.insertGeoPlacesRoute(foundRoute.getReciprocalRoute());
            }
            route = foundRoute;
        }
        m.closeDB();
        return route;
    }
}
