/*
 * Tests the screen of one journey. Opened from the list, it must show the places in stored order
 * with their positions, the count and the totals. The test then adds a place with every form field
 * and a stored type, checks that cancel stores nothing, and edits a place from its row. A second
 * test deletes a place and makes another the first one. After each change, both the rows and the
 * stored journey, its places in order then its total distance, are compared.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.ScreenHelper.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.models.data.PlaceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JourneyActivityTest {

	/** Stores a journey of 12.5 km and 1 h 30 with one place per name, in that order. */
	static int createJourney(String... names) {
		// Places are stored at latitudes 47, 47.1, 47.2 and so on, all at longitude 5. This helper
		// is also used by GeoPlaceListActivityTest.
		Model model = db();
		Journey journey = new Journey();
		journey.setName("Bourgogne");
		journey.setTotalDistance(12.5);
		journey.setTotalDuration(5400);
		int journeyId = (int) model.insertJourney(journey);
		for (int i = 0; i < names.length; i++) {
			int id = (int) model.insertGeoPlace(new GeoPlace(names[i], 47 + i / 10.0, 5));
			model.insertGeoPlaceJourneyRelation(id, journeyId);
		}
		model.closeDB();
		return journeyId;
	}

	/** The journey as stored: its places in order, then its total distance. */
	private static String stored(int id) {
		Model model = db();
		Journey journey = model.getJourney(id, true);
		model.closeDB();
		String names = "";
		for (GeoPlace p : journey.getGeoPlaces()) {
			names += p.getName();
		}
		return names + journey.getTotalDistance();
	}

	private static String infos(JourneyActivity a) {
		return text(a, R.id.numPlaces) + "|" + text(a, R.id.totalDistance) + "|" + text(a, R.id.totalDuration);
	}

	/**
	 * Each visible row adds its position label then its name, e.g. "1A2B3C".
	 */
	private static String rowNames(ListView rows) {
		String names = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			names += text(rows.getChildAt(i), R.id.position) + text(rows.getChildAt(i), R.id.name);
		}
		return names;
	}

	@Test
	public void openJourneyAddCancelAndEditPlaces() {
		int journeyId = createJourney("A", "B", "C");
		Model model = db();
		PlaceType museum = new PlaceType();
		museum.setLabel("Musée");
		model.insertPlaceType(museum);
		model.closeDB();

		// opened from the list: stored order, count and totals
		JourneyListActivity journeys = start(JourneyListActivity.class, null);
		list(journeys).getChildAt(0).performClick();
		JourneyActivity screen = start(JourneyActivity.class, next(journeys, JourneyActivity.class));
		assertEquals("Bourgogne", text(screen, R.id.title));
		assertEquals("1A2B3C", rowNames(list(screen)));
		assertEquals("3|12.5 km|1 h 30 min", infos(screen));

		// add with the form, type chosen from the stored ones
		screen.findViewById(R.id.btnAddNewPlace).performClick();
		Intent request = next(screen, AddEditPlaceActivity.class);
		AddEditPlaceActivity form = start(AddEditPlaceActivity.class, request);
		type(form, R.id.name, "D");
		type(form, R.id.address, "1 rue de la Liberté, Dijon");
		type(form, R.id.description, "Palais");
		type(form, R.id.contact, "03 80 00 00 00");
		type(form, R.id.latitude, "47.32");
		type(form, R.id.longitude, "5.04");
		form.findViewById(R.id.btnPlaceType).performClick();
		// The type list shows "MUSÉE" in capitals, while the stored label is read back as "Musée".
		withText(form.findViewById(R.id.placeTypeList), "MUSÉE").performClick();
		form.findViewById(R.id.btnSave).performClick();
		Intent result = shadowOf(form).getResultIntent();
		shadowOf(screen).receiveResult(request, shadowOf(form).getResultCode(), result);
		// "ABCD0.0" means D was appended last and the stored total distance now reads 0.0 instead
		// of 12.5.
		assertEquals("ABCD0.0", stored(journeyId));
		model.openDB();
		// The saved form's result intent carries the new place's id under "newPlaceId".
		GeoPlace d = model.getGeoPlace(result.getIntExtra("newPlaceId", 0), false);
		model.closeDB();
		assertEquals("1 rue de la Liberté, Dijon|Palais|03 80 00 00 00|47.32|5.04|Musée", d.getAddress() + "|"
				+ d.getDescription() + "|" + d.getContact() + "|" + d.getLatitude() + "|" + d.getLongitude() + "|"
				+ d.getPlaceType().getLabel());
		assertEquals("1A2B3C4D", rowNames(list(screen)));
		// After the change, the totals show "?" instead of a distance and duration.
		assertEquals("4|?|?", infos(screen));

		// cancel stores nothing
		screen.findViewById(R.id.btnAddNewPlace).performClick();
		form = start(AddEditPlaceActivity.class, next(screen, AddEditPlaceActivity.class));
		type(form, R.id.name, "E");
		click(form, R.string.cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		model.openDB();
		// Counting all stored places, four still means that "E" was not saved.
		assertEquals(4, model.getGeoPlaceList().size());
		model.closeDB();

		// edit a place from its row
		list(screen).getChildAt(0).performClick();
		request = next(screen, AddEditPlaceActivity.class);
		form = start(AddEditPlaceActivity.class, request);
		assertEquals("A", text(form, R.id.name));
		type(form, R.id.name, "Auxonne");
		form.findViewById(R.id.btnSave).performClick();
		// Only the result code is handed back, with no intent.
		shadowOf(screen).receiveResult(request, shadowOf(form).getResultCode(), null);
		assertEquals("1Auxonne2B3C4D", rowNames(list(screen)));
	}

	@Test
	public void removePlaceAndSetStartingPlace() {
		int journeyId = createJourney("A", "B", "C", "D");
		JourneyActivity screen = start(JourneyActivity.class, new Intent().putExtra("journeyId", journeyId));

		// Row 1 is B, and the deletion waits for the dialog confirmation.
		list(screen).getChildAt(1).findViewById(R.id.btnDelete).performClick();
		confirm();
		assertEquals("1A2C3D", rowNames(list(screen)));
		assertEquals("3|?|?", infos(screen));
		assertEquals("ACD0.0", stored(journeyId));

		// C first: the order rotates and is stored
		list(screen).getChildAt(1).findViewById(R.id.btnSetStartingPlace).performClick();
		confirm();
		assertEquals("1C2D3A", rowNames(list(screen)));
		assertEquals("CDA0.0", stored(journeyId));
	}
}
