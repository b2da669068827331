/*
 * Checks the tour search on places set on a circle of radius 10, whose shortest loop is known: the
 * regular polygon's perimeter. Tour's length counts the leg back to the start; SimulatedAnnealing
 * must find that loop, leave its input list unchanged and end when stop() is called from another
 * thread; TSPSolver must call its listener before each try and hand back the best tour so far when
 * stopped.
 */
package fr.velsara.itineraires.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.velsara.itineraires.models.RouteCache;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSPSolverTest {

	/** n places on a circle of radius 10, in the order 0, 7, 14... (mod n): a crossed loop. */
	private static List<Place> circle(int n) {
		List<Place> places = new ArrayList<Place>();
		for (int i = 0; i < n; i++) {
			// With n = 9 the index i·7 mod 9 runs 0, 7, 5, 3, 1, 8, 6, 4, 2, so each point appears
			// once but list neighbours lie far apart; 7 shares no factor with the 9, 40 and 6 used
			// here.
			double a = 2 * Math.PI * (i * 7 % n) / n;
			places.add(new Place("P" + i, 10 * Math.cos(a), 10 * Math.sin(a)));
		}
		return places;
	}

	private static double perimeter(int n) {
		// n chords of angle 2π/n, each 2·10·sin(π/n) long: for n = 6 that gives 60.
		return n * 20 * Math.sin(Math.PI / n);
	}

	@Test
	public void tourCountsClosingLegAndAnnealingFindsShortestLoop() throws Exception {
		Tour square = new Tour(Arrays.asList(new Place("A", 0, 0), new Place("B", 1, 0), new Place("C", 1, 1), new Place("D", 0, 1)));
		// A to D along three sides is 3; the closing leg D to A makes it 4.
		assertEquals(4, square.getDistance(), 1e-12);

		List<Place> places = circle(9);
		List<Place> copy = new ArrayList<Place>(places);
		Tour tour = new SimulatedAnnealing().findItinerary(places, 0.003);
		assertEquals(perimeter(9), tour.getDistance(), 1e-9);
		assertTrue(tour.getTour().containsAll(places));
		assertEquals(copy, places);

		// stop() from another thread ends a search that would take minutes
		final SimulatedAnnealing annealing = new SimulatedAnnealing();
		final List<Place> big = circle(40);
		// A one-slot array carries the result out of the Runnable, which can only capture final
		// locals.
		final Tour[] result = new Tour[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				result[0] = annealing.findItinerary(big, 1e-9);
			}
		});
		t.start();
		Thread.sleep(100);
		annealing.stop();
		t.join(2000);
		assertFalse(t.isAlive());
		assertEquals(40, result[0].getTour().size());
	}

	@Test
	public void solverReportsEachTryAndStopReturnsBestSoFar() throws Exception {
		// GeoPlaces on a circle, their distances in the route cache
		final List<GeoPlace> places = new ArrayList<GeoPlace>();
		for (Place p : circle(6)) {
			GeoPlace g = new GeoPlace(p.getName(), p.getY(), p.getX());
			g.setId(1000 + places.size());
			places.add(g);
		}
		for (GeoPlace a : places) {
			for (GeoPlace b : places) {
				GeoPlacesRoute r = new GeoPlacesRoute();
				r.setDistance(Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()));
				// Every ordered pair is cached, each place with itself at distance 0, so the
				// hexagon's optimum stays 60.
				RouteCache.setRoute(a, b, r);
			}
		}

		final List<Tour> bests = new ArrayList<Tour>();
		final List<String> tries = new ArrayList<String>();
		final Tour[] found = new Tour[1];
		final CountDownLatch done = new CountDownLatch(1);
		new TSPSolver(new TSPSolver.TSPSolverListener() {
			public void progress(int currentTry, int totalTries, Tour bestTour) {
				tries.add(currentTry + "/" + totalTries);
				bests.add(bestTour);
			}

			public void itineraryFound(Tour solution) {
				found[0] = solution;
				done.countDown();
			}
		}, 1, 4).findItinerary(places);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Four tries are reported as 0/4 to 3/4; before try 0 no tour exists yet, so the first
		// best is null.
		assertEquals(Arrays.asList("0/4", "1/4", "2/4", "3/4"), tries);
		assertNull(bests.get(0));
		for (Tour t : bests.subList(1, 4)) {
			assertTrue(found[0].getDistance() <= t.getDistance());
		}
		assertEquals(perimeter(6), found[0].getDistance(), 1e-9);

		// stopped during the progress call before try 2: best tour of tries 0 and 1, then nothing
		final List<Tour> stopped = new ArrayList<Tour>();
		final CountDownLatch stop = new CountDownLatch(1);
		final TSPSolver[] solver = new TSPSolver[1];
		solver[0] = new TSPSolver(new TSPSolver.TSPSolverListener() {
			public void progress(int currentTry, int totalTries, Tour bestTour) {
				stopped.add(bestTour);
				if (currentTry == 2) {
					stopped.add(solver[0].stopCurrentWork());
					stop.countDown();
				}
			}

			public void itineraryFound(Tour solution) {
				stopped.add(null);
			}
		}, 5, 1000000);
		solver[0].findItinerary(places);
		assertTrue(stop.await(30, TimeUnit.SECONDS));
		Thread.sleep(200);
		// The progress calls before tries 0, 1 and 2 add null and two bests, and stopCurrentWork
		// adds the fourth; a call to itineraryFound would add a fifth. The tour reported before
		// try 2 must be the very one that stopping returns.
		assertEquals(4, stopped.size());
		assertNotNull(stopped.get(2));
		assertSame(stopped.get(2), stopped.get(3));
	}
}
