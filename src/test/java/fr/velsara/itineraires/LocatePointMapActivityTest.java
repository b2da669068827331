/*
 * Tests the map screen that picks a point for the place form. A validate with no point is refused
 * with a toast. The journey's places appear as markers, and a tap on a marker opens its info box
 * without placing a point. A tap elsewhere closes the box and places the point under the tap, and
 * validate sends the point's coordinates back into the form's latitude and longitude fields. The
 * order of taps matters, because a marker tap also hides a point that was already placed.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.map.MapTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.widget.TextView;

import fr.velsara.commons.utils.BitmapUtils;
import fr.velsara.itineraires.map.CustomMap;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import us.ba3.me.Location;
import us.ba3.me.Location3D;
import us.ba3.me.markers.DynamicMarker;

@RunWith(RobolectricTestRunner.class)
public class LocatePointMapActivityTest {

	@Before
	public void noTilesServer() {
		// The tiles URL property is set before any map is built, so every map in these tests uses
		// the helper's value.
		System.setProperty(CustomMap.TILES_URL_PROPERTY, NO_TILES_SERVER);
	}

	/** A journey with Dijon and Lyon. */
	static int journeyWithTwoPlaces() {
		Model model = new Model(RuntimeEnvironment.getApplication());
		model.openDB();
		Journey journey = new Journey();
		journey.setName("Est");
		int journeyId = (int) model.insertJourney(journey);
		model.insertGeoPlaceJourneyRelation((int) model.insertGeoPlace(new GeoPlace("Dijon", 47.32, 5.04)), journeyId);
		model.insertGeoPlaceJourneyRelation((int) model.insertGeoPlace(new GeoPlace("Lyon", 45.76, 4.84)), journeyId);
		model.closeDB();
		return journeyId;
	}

	@Test
	public void locatePointFromPlaceForm() throws Exception {
		// The form is opened in ADD mode for this journey, as the screen would open it.
		Intent formIntent = new Intent(RuntimeEnvironment.getApplication(), AddEditPlaceActivity.class)
				.putExtra("action", AddEditPlaceActivity.ADD).putExtra("journeyId", journeyWithTwoPlaces());
		AddEditPlaceActivity form = Robolectric.buildActivity(AddEditPlaceActivity.class, formIntent).setup().get();
		form.findViewById(R.id.btnLocateOnMap).performClick();
		Intent mapIntent = shadowOf(form).getNextStartedActivity();
		assertEquals(LocatePointMapActivity.class.getName(), mapIntent.getComponent().getClassName());

		final LocatePointMapActivity screen = Robolectric.buildActivity(LocatePointMapActivity.class, mapIntent).setup().get();
		final CustomMap map = (CustomMap) screen.findViewById(R.id.map);

		// validate with no point: the toast, and the screen stays
		screen.findViewById(R.id.btnValidate).performClick();
		assertEquals(screen.getString(R.string.please_define_point_on_map), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// the journey's places are markers, named by their index
		assertEquals(2, map.getDynamicMarkers("existing_places").size());
		// Markers in the "existing_places" layer are named by index, so "1" is Lyon.
		DynamicMarker lyon = map.getDynamicMarker("existing_places", "1");
		assertEquals(45.76, lyon.location.latitude, 1e-9);

		// a tap on Lyon's marker (its image stands above the place) opens its info box, and places no point
		PointF at = map.convertCoordinate(lyon.location);
		tap(map, at.x, at.y - lyon.image.getHeight() / 2f);
		waitFor("info box", () -> !map.isDynamicMarkerHidden("info", "info"));
		DynamicMarker info = map.getDynamicMarker("info", "info");
		assertNotSame(BitmapUtils.EMPTY_BITMAP, info.image);
		assertEquals(45.76, info.location.latitude, 1e-9);
		// Even after a 300 ms settle, no current_point marker exists, so the marker tap alone
		// placed nothing.
		settle(300);
		assertNull(map.getDynamicMarker("current_point", "current_point"));

		// a tap elsewhere, in the middle of the map, closes the box and places the point under it
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		waitFor("current point", () -> map.getDynamicMarker("current_point", "current_point") != null);
		assertTrue(map.isDynamicMarkerHidden("info", "info"));
		Location3D camera = map.getLocation3D();
		Location point = map.getDynamicMarker("current_point", "current_point").location;
		// A tap at the map's middle places the point at the camera location, within 1e-6 degrees.
		assertEquals(camera.latitude, point.latitude, 1e-6);
		assertEquals(camera.longitude, point.longitude, 1e-6);

		// a tap on Lyon's marker hides that point: validate asks for one again; a tap puts it back
		tap(map, at.x, at.y - lyon.image.getHeight() / 2f);
		settle(300);
		// The point placed earlier was hidden by the marker tap, so validate is refused again and
		// the screen stays.
		screen.findViewById(R.id.btnValidate).performClick();
		assertFalse(screen.isFinishing());
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		waitFor("current point", () -> map.getDynamicMarker("current_point", "current_point") != null);

		// validate brings its coordinates back into the form
		screen.findViewById(R.id.btnValidate).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		// The form's text fields, parsed as doubles, match the placed point within 1e-9 degrees.
		assertEquals(point.latitude, Double.parseDouble(((TextView) form.findViewById(R.id.latitude)).getText().toString()), 1e-9);
		assertEquals(point.longitude, Double.parseDouble(((TextView) form.findViewById(R.id.longitude)).getText().toString()), 1e-9);
	}
}
