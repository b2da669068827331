/*
 * Exercises Model on a Robolectric database: each test opens it before and closes it after, fills
 * journeys, places, place types and routes through the insert calls, then reads them back. A
 * journey's order and checked flags are read together as one string from names(), so one assertion
 * covers both. One test follows the stored positions of place-journey links through removals and
 * updates; the other checks what deleting a place or a type takes with it.
 */
package fr.velsara.itineraires.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.models.data.PlaceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	private Model model;

	@Before
	public void open() {
		model = new Model(RuntimeEnvironment.getApplication());
		model.openDB();
	}

	@After
	public void close() {
		model.closeDB();
	}

	private int journey() {
		Journey journey = new Journey();
		journey.setName("J");
		return (int) model.insertJourney(journey);
	}

	private int place(String name, PlaceType type) {
		GeoPlace place = new GeoPlace(name, 47, 5);
		place.setPlaceType(type);
		return (int) model.insertGeoPlace(place);
	}

	/**
	 * Concatenates the journey's place names in the order getJourney gives, with "+" after each
	 * checked one: A, C, B with B checked gives "ACB+".
	 */
	private String names(int journeyId) {
		String names = "";
		for (GeoPlace p : model.getJourney(journeyId, true).getGeoPlaces()) {
			names += p.getName() + (p.isChecked() ? "+" : "");
		}
		return names;
	}

	@Test
	public void positionsAndJourneyOrder() {
		int j = journey();
		int a = place("A", null), b = place("B", null), c = place("C", null);
		assertEquals(0, model.getMaxGeoPlacePosition(j));
		assertTrue(model.getJourney(j, true).getGeoPlaces().isEmpty());
		model.insertGeoPlaceJourneyRelation(a, j);
		model.insertGeoPlaceJourneyRelation(b, j);
		model.insertGeoPlaceJourneyRelation(c, j);
		assertEquals(3, model.getMaxGeoPlacePosition(j));
		assertEquals("ABC", names(j));

		// a removal leaves a gap; the next one still goes after the highest
		model.deleteGeoPlaceJourneyRelation(b, j);
		// B's old position 2 is gone and the highest left is 3, so B comes back at 4, giving A 1,
		// C 3, B 4.
		model.insertGeoPlaceJourneyRelation(b, j);
		assertEquals(4, model.getMaxGeoPlacePosition(j));
		assertEquals("ACB", names(j));

		// stored positions rule the order, equal ones fall back on the relation order; checked is read back
		model.updateGeoPlaceJourneyRelation(c, j, 0);
		model.updateGeoPlaceJourneyRelation(b, j, 1);
		// C at 0 comes first; A and B tie at 1, and A, whose link is older than B's re-made one,
		// comes before it.
		model.updateGeoPlaceJourneyRelation(a, j, 1);
		model.updateGeoPlaceJourneyRelation(b, j, true);
		assertEquals("CAB+", names(j));

		// a new journey inserted with its places is linked to them under its new id
		Journey copy = new Journey();
		copy.setGeoPlaces(model.getJourney(j, true).getGeoPlaces());
		// The copy's links come out unchecked: the expected string is "CAB", not "CAB+".
		assertEquals("CAB", names((int) model.insertJourney(copy)));
	}

	@Test
	public void deletionsCleanUp() {
		PlaceType museum = new PlaceType();
		museum.setLabel("Musée");
		museum.setId((int) model.insertPlaceType(museum));
		PlaceType unused = new PlaceType();
		unused.setLabel("Parc");
		int unusedId = (int) model.insertPlaceType(unused);
		int j = journey();
		int a = place("A", museum), b = place("B", museum), c = place("C", null);
		model.insertGeoPlaceJourneyRelation(a, j);
		model.insertGeoPlaceJourneyRelation(b, j);
		model.insertGeoPlaceJourneyRelation(c, j);
		// Routes A→B, B→A, B→C and C→A: deleting B must take three of them and leave only C→A.
		for (int[] ends : new int[][] { { a, b }, { b, a }, { b, c }, { c, a } }) {
			GeoPlacesRoute route = new GeoPlacesRoute();
			route.setFromId(ends[0]);
			route.setToId(ends[1]);
			model.insertGeoPlacesRoute(route);
		}

		// a place goes with its routes both ways and its relations
		model.deleteGeoPlace(b);
		assertNull(model.getGeoPlace(b, false));
		assertEquals("AC", names(j));
		assertEquals(1, model.getAllGeoPlacesRouteList().size());
		assertEquals(c, model.getAllGeoPlacesRouteList().get(0).getFromId());

		// a type goes and its places lose it; a type with no place goes too
		model.deletePlaceType(museum.getId());
		assertNull(model.getGeoPlace(a, false).getPlaceType());
		model.deletePlaceType(unusedId);
		assertTrue(model.getPlaceTypeList().isEmpty());
		assertEquals("AC", names(j));
	}
}
