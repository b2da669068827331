package fr.velsara.itineraires.tsp;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.SpeedTester;
import fr.velsara.itineraires.models.data.GeoPlace;

import java.util.ArrayList;
import java.util.List;

/** Solveur de problèmes de tournée du voyageur.
 * <p/>
 * Cette classe correspond à un encapsuleur pour utiliser le simulatedAnnealing comme implémentation 
 * de l'algorithme du TSP.
 */
public class TSPSolver {

    /** La force par défaut du recuit simulé, comprise entre 1 et 5. */
    public static int DEFAULT_STRENGTH = 3;
    /** Le nombre de lancements par défaut du recuit simulé. */
    public static int DEFAULT_NUM_TRIES = 15;

    /** Taux de refroidissement du recuit simulé, indexé par force (de 1 à 5). */
    private static final double[] coolingRatesByStrength = new double[] {
            0.01,
            0.003,
            0.001,
            0.0003,
            0.0001};

    /**
     * strength must lie between 1 and 5 because it indexes coolingRatesByStrength as strength - 1.
     */
    private int strength = DEFAULT_STRENGTH;
    private int numTries = DEFAULT_NUM_TRIES;
    /** La meilleure tournée trouvée par le solveur. */
    private volatile Tour bestTour;
    /** Dit si le solveur est en train de chercher un itinéraire (volatile : stopCurrentWork l'écrit depuis un autre thread). */
    private volatile boolean running = false;
    private SimulatedAnnealing simulatedAnnealing = new SimulatedAnnealing();
    /** Le listener de cette classe, qui sera notifié de l'avancement des recherches de tournées. */
    private TSPSolverListener listener;

    /**
     * Construit un objet TSPSolver.
     * @param  listener  le listener de progression, findItinerary() appellera listener.itineraryFound(bestTour) quand ce sera trouvé
     */
    public TSPSolver(TSPSolverListener listener) {
        this.listener = listener;
    }
    
    /**
     * Construit un objet TSPSolver avec des paramètres TSP spécifiques
	 * @param listener Le listener de progression, utilisé pour les retours.
	 * @param strength La force souhaitée pour le recherche. (plus c'est difficile, plus ca mouline...)
	 * @param nbTries Le nombre d'essais consécutifs avant de retourner un itinéraire (plus il y a d'essais, plus ca mouline!)
     */
    public TSPSolver(TSPSolverListener listener, int strength, int nbTries) {
        this.listener = listener;
        this.strength = strength;
        this.numTries = nbTries;
    }




    /**
     * Recherche d'itinéraire.
     * Cette fonction EST asynchrone. Elle démarre une thread et ne retourne donc
     * rien directement. Le résultat est transmis au listener passé dans le constructeur de cette
     * classe.
     * @param placeArray La liste de places à visiter.
     */
    public void findItinerary(List<GeoPlace> placeArray) {
        L.main("findItinerary, numTries = "+numTries+", strength = "+strength);
        // The places are copied into a List<Place> because a List<GeoPlace> cannot be passed where
        // a List<Place> is expected. Changes the caller makes to its list afterwards do not reach
        // the search.
        final List<Place> places = new ArrayList<Place>(placeArray.size());
        for(GeoPlace p : placeArray) {
            places.add(p);
        }
        // running is set before the thread starts, so a stopCurrentWork() call made right after
        // still cancels the search.
        running = true;
        new Thread(new Runnable() {
            public void run() {
            	SpeedTester st = new SpeedTester("recherche d'itinéraire avec une force "+strength+" et "+numTries+" essais...");
            	st.begin();
                bestTour = null;
                double coolingRate = coolingRatesByStrength[strength - 1];
                for (int i = 0; i < numTries; i++) {
                    // Called on the search thread before each try, with i going from 0 to numTries
                    // - 1. bestTour is null on the first call.
                    listener.progress(
                            i,
                            numTries,
                            bestTour);
                    // Checked after progress(), so a listener that stops the solver also prevents
                    // the next try.
                    if(!running) {
                        return ;
                    }
                    L.main("TSPSolver essai "+ i +" sur "+ numTries);
                    // On cherche un itinéraire
                    Tour tour = simulatedAnnealing.findItinerary(places, coolingRate);
					// Discards a tour returned by an annealing run that was stopped partway
					// through.
					if (!running) return;
                    // Si on a trouvé mieux que l'itinéraire actuel, c'est le nouveau
                    if (bestTour == null || tour.getDistance() < bestTour.getDistance()) {
                        bestTour = tour;
                    }
                }
                if(!running) {
                    return ;
                }
                // numTries must be at least 1. With 0 tries bestTour is still null here.
                L.main("best tour distance = "+ bestTour.getDistance());
                // Runs on the search thread, and only when the search was not stopped.
                listener.itineraryFound(bestTour);
                st.end();
            }
        }).start();
    }

    /** Termine la recherche de tournée (arrêt du solveur). */
    public Tour stopCurrentWork() {
        // Returns the best tour found so far, which is null if no try has finished yet.
        this.running = false;
        if(simulatedAnnealing!=null) {
            simulatedAnnealing.stop();
        }
        return bestTour;
    }

    public void destroy() {
        this.running = false;
        if(simulatedAnnealing!=null) {
            simulatedAnnealing.stop();
        }
    }

    /**
     * Both callbacks are invoked from the search thread.
     */
    public interface TSPSolverListener {
		/**
		 * Met à jour l'utilisateur sur le chemin en cours.
		 * @param currentTry L'essai actuel.
		 * @param totalTries Le nombre d'essais total.
		 * @param bestTour La meilleure tournée actuelle.
		 */
		public void progress(int currentTry, int totalTries, Tour bestTour);

		/**
		 * Appelée quand l'itinéraire a été trouvé.
		 * @param solution La meilleure tournée trouvée.
		 */
		public void itineraryFound(Tour solution);
	}
}
