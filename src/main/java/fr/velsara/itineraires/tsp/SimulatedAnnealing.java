package fr.velsara.itineraires.tsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Recherche d'une tournée courte par recuit simulé.
 * <p/>
 * On part d'un ordre de visite tiré au hasard. À chaque pas, une portion de la tournée est
 * retournée (échange 2-opt) ; le changement est gardé s'il raccourcit la tournée, ou sinon avec
 * une probabilité exp(-allongement / température). La température part de la longueur moyenne
 * d'une étape et baisse de coolingRate à chaque pas, jusqu'au millième de sa valeur de départ :
 * plus coolingRate est petit, plus la recherche est longue.
 */
public class SimulatedAnnealing {

	/** Fraction de la température de départ à laquelle la recherche s'arrête. */
	private static final double FINAL_TEMPERATURE_RATIO = 0.001;

	/** Mis à vrai par stop() : la recherche en cours se termine au pas suivant. */
	private volatile boolean stopped = false;
	private Random random = new Random();

	/**
	 * Cherche une tournée courte passant par tous les lieux. Bloquant : à appeler hors du thread UI.
	 * @param places      les lieux à visiter (la liste n'est pas modifiée)
	 * @param coolingRate le taux de refroidissement, entre 0 et 1 exclus
	 * @return la meilleure tournée trouvée ; après un stop(), la meilleure trouvée jusque-là
	 */
	public Tour findItinerary(List<Place> places, double coolingRate) {
		stopped = false;
		Tour currentTour = new Tour(places);
		ArrayList<Place> current = currentTour.getTour();
		Collections.shuffle(current, random);
		double currentDistance = currentTour.getDistance();
		Tour bestTour = new Tour(current);
		double bestDistance = currentDistance;
		int size = current.size();
		if (size < 3) {
			return bestTour;
		}

		double temperature = currentDistance / size;
		double finalTemperature = temperature * FINAL_TEMPERATURE_RATIO;
		while (temperature > finalTemperature) {
			if (stopped) {
				return bestTour;
			}
			// Portion [i, j] à retourner, au moins deux lieux
			int i = random.nextInt(size);
			int j = random.nextInt(size - 1);
			if (j >= i) {
				j++;
			} else {
				int k = i;
				i = j;
				j = k;
			}
			List<Place> segment = current.subList(i, j + 1);
			Collections.reverse(segment);
			double newDistance = currentTour.getDistance();
			if (newDistance < currentDistance
					|| random.nextDouble() < Math.exp((currentDistance - newDistance) / temperature)) {
				currentDistance = newDistance;
				if (currentDistance < bestDistance) {
					bestDistance = currentDistance;
					bestTour = new Tour(current);
				}
			} else {
				// Refusé : on remet la portion dans son ordre
				Collections.reverse(segment);
			}
			temperature *= 1 - coolingRate;
		}
		return bestTour;
	}

	/** Arrête la recherche en cours : findItinerary() retourne aussitôt sa meilleure tournée. */
	public void stop() {
		stopped = true;
	}
}
