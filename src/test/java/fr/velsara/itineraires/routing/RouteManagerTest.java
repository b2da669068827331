/*
 * Checks that RouteManager.getRoute uses a stored route's distance when it has one, and otherwise
 * takes its finder's answer and stores it in both directions. The test writes places and routes
 * through Model, closes the database, calls the singleton manager, then reopens the database to
 * read back what was stored.
 */
package fr.velsara.itineraires.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {

	private Model model;

	private GeoPlace place(String name, double lat, double lon) {
		GeoPlace p = new GeoPlace(name, lat, lon);
		p.setId((int) model.insertGeoPlace(p));
		return p;
	}

	/**
	 * Stores a route from a to b whose duration is 60 times its distance; a distance of 0 stands
	 * for a route stored without one.
	 */
	private void store(GeoPlace a, GeoPlace b, double distance) {
		GeoPlacesRoute r = new GeoPlacesRoute();
		r.setFromId(a.getId());
		r.setToId(b.getId());
		r.setDistance(distance);
		r.setDuration(distance * 60);
		model.insertGeoPlacesRoute(r);
	}

	@Test
	public void storedRouteWithDistanceIsUsedElseFinderAnswerIsStoredBothWays() {
		model = new Model(RuntimeEnvironment.getApplication());
		model.openDB();
		GeoPlace paris = place("Paris", 48.8566, 2.3522);
		GeoPlace lyon = place("Lyon", 45.764, 4.8357);
		GeoPlace sens = place("Sens", 48.1975, 3.2833);
		store(paris, lyon, 12.5);
		store(paris, sens, 0);
		store(sens, paris, 0);
		model.closeDB();

		RouteManager manager = RouteManager.getInstance();
		assertEquals(12.5, manager.getRoute(paris, lyon).getDistance(), 0);

		// No route yet: the finder's great-circle road, stored in both directions
		GeoPlacesRoute found = manager.getRoute(lyon, sens);
		assertEquals(295.1, found.getDistance(), 0.1);
		// Stored without a distance: replaced by the finder's, in both directions
		double toSens = manager.getRoute(paris, sens).getDistance();
		assertEquals(100.4, toSens, 0.1);

		model.openDB();
		GeoPlacesRoute back = model.getGeoPlacesRoute(sens, lyon);
		GeoPlacesRoute there = model.getGeoPlacesRoute(lyon, sens);
		// The stored rows in both directions must match what getRoute returned, duration included,
		// and the Sens to Paris row first written with 0 must now hold the finder's distance.
		assertEquals(found.getDistance(), there.getDistance(), 1e-9);
		assertEquals(found.getDistance(), back.getDistance(), 1e-9);
		assertEquals(found.getDuration(), back.getDuration(), 1e-9);
		assertTrue(back.getDuration() > 0);
		assertEquals(toSens, model.getGeoPlacesRoute(sens, paris).getDistance(), 1e-9);
		model.closeDB();
	}
}
