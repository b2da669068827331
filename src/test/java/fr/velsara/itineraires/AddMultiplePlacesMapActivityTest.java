/*
 * Walks through adding places to a journey from the map screen. A new empty journey is stored, its
 * screen's button starts AddMultiplePlacesMapActivity, and taps on the map open a name prompt. The
 * first place is saved straight from the prompt at the tapped point. The second goes through the
 * full place form, whose result is handed back to the map screen; finishing returns OK, and the
 * journey screen then counts two places. Each storage check rereads the journey from a freshly
 * opened Model, so it sees what was written rather than screen state.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.map.MapTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import fr.velsara.itineraires.map.CustomMap;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import us.ba3.me.Location3D;

@RunWith(RobolectricTestRunner.class)
public class AddMultiplePlacesMapActivityTest {

	@Before
	public void noTilesServer() {
		System.setProperty(CustomMap.TILES_URL_PROPERTY, NO_TILES_SERVER);
	}

	private static List<GeoPlace> places(int journeyId) {
		Model model = new Model(RuntimeEnvironment.getApplication());
		model.openDB();
		Journey journey = model.getJourney(journeyId, true);
		model.closeDB();
		return journey.getGeoPlaces();
	}

	/** Taps the map at (x, y) and waits for the name prompt. */
	private static AlertDialog tapForPrompt(final CustomMap map, float x, float y) throws Exception {
		// Clearing the recorded dialogs makes the wait below see only a dialog opened by this tap,
		// not the previous prompt.
		ShadowAlertDialog.reset();
		tap(map, x, y);
		waitFor("name prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addPlacesByTappingTheMap() throws Exception {
		Model model = new Model(RuntimeEnvironment.getApplication());
		model.openDB();
		Journey empty = new Journey();
		empty.setName("Sud");
		// insertJourney returns a long id, which is cast to int for the journeyId extra.
		int journeyId = (int) model.insertJourney(empty);
		model.closeDB();

		Intent journeyIntent = new Intent(RuntimeEnvironment.getApplication(), JourneyActivity.class).putExtra("journeyId", journeyId);
		JourneyActivity journeyScreen = Robolectric.buildActivity(JourneyActivity.class, journeyIntent).setup().get();
		journeyScreen.findViewById(R.id.btnAddMultiplePlaces).performClick();
		Intent mapIntent = shadowOf(journeyScreen).getNextStartedActivity();
		assertEquals(AddMultiplePlacesMapActivity.class.getName(), mapIntent.getComponent().getClassName());

		AddMultiplePlacesMapActivity screen = Robolectric.buildActivity(AddMultiplePlacesMapActivity.class, mapIntent).setup().get();
		CustomMap map = (CustomMap) screen.findViewById(R.id.map);
		// Read before any tap: the first tap is at the view's centre, so the place saved there
		// should have the camera's latitude and longitude.
		Location3D camera = map.getLocation3D();

		// a tap, a name, OK: the place under the tap is stored in the journey and shown as its marker 0
		AlertDialog prompt = tapForPrompt(map, map.getWidth() / 2f, map.getHeight() / 2f);
		((EditText) prompt.findViewById(R.id.value)).setText("Avignon");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(0);
		List<GeoPlace> stored = places(journeyId);
		assertEquals(1, stored.size());
		assertEquals("Avignon", stored.get(0).getName());
		assertEquals(camera.latitude, stored.get(0).getLatitude(), 1e-6);
		assertEquals(camera.longitude, stored.get(0).getLongitude(), 1e-6);
		assertEquals(camera.latitude, map.getDynamicMarker("existing_places", "0").location.latitude, 1e-6);
		// Once the place is saved, the temporary marker of the tapped point is gone.
		assertNull(map.getDynamicMarker("current_point", "current_point"));
		assertEquals(screen.getString(R.string.place_has_been_saved), ShadowToast.getTextOfLatestToast());

		// "more options" opens the full form prefilled; the saved place comes back on the map as marker 1
		prompt = tapForPrompt(map, map.getWidth() / 4f, map.getHeight() / 4f);
		((EditText) prompt.findViewById(R.id.value)).setText("Arles");
		prompt.findViewById(R.id.btnMoreOptions).performClick();
		Intent formIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddEditPlaceActivity.class.getName(), formIntent.getComponent().getClassName());
		AddEditPlaceActivity form = Robolectric.buildActivity(AddEditPlaceActivity.class, formIntent).setup().get();
		assertEquals("Arles", ((TextView) form.findViewById(R.id.name)).getText().toString());
		form.findViewById(R.id.btnSave).performClick();
		// Robolectric does not deliver the form's result by itself, so the test hands the form's
		// result intent to the map screen as the answer to its request.
		shadowOf(screen).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// The marker may not be there at once, so the test polls for it.
		waitFor("marker of the place from the form", () -> map.getDynamicMarker("existing_places", "1") != null);
		assertEquals("Arles", places(journeyId).get(1).getName());
		assertEquals(places(journeyId).get(1).getLatitude(), map.getDynamicMarker("existing_places", "1").location.latitude, 1e-9);

		// "finish" returns OK, and the journey screen lists both places
		screen.findViewById(R.id.btnValidate).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Same hand-off for the journey screen, whose place count then reads two.
		shadowOf(journeyScreen).receiveResult(mapIntent, Activity.RESULT_OK, null);
		assertEquals("2", ((TextView) journeyScreen.findViewById(R.id.numPlaces)).getText().toString());
	}
}
