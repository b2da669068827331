/*
 * Drives the map screen under Robolectric from four entry points: a saved journey opened through
 * the journey screen, an unsaved tour preview, the interactive play mode with a checked place, and
 * a journey without places. Test data goes into the app database through Model before each screen
 * is built. Marker colours and numbers are read from each icon bitmap's description, which only
 * the ColorRecordingCanvas shadow fills. MapActivity.colorsMode is static, so each test depends on
 * setUp resetting it.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.map.MapTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.models.data.PlaceType;
import fr.velsara.itineraires.tsp.Tour;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the canvas shadow for every test here; without it color() finds no colour entry and
 * fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.ColorRecordingCanvas.class)
public class MapActivityTest {

	/**
	 * IconGenerator paints a marker's colour with Canvas.drawColor(color, mode) and its number as text, which
	 * the legacy canvas doesn't put in the bitmap's description: this adds them.
	 */
	@Implements(Canvas.class)
	public static class ColorRecordingCanvas extends ShadowLegacyCanvas {
		@Implementation
		protected void drawColor(int color, PorterDuff.Mode mode) {
			// Written as a signed decimal int, which is why color() accepts a minus sign: RED,
			// 0xffff0000, is recorded as -65536.
			appendDescription("color " + color);
		}

		@Implementation
		protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
			// Only the drawn slice from start to end is recorded, so a marker numbered 2 adds
			// "text 2".
			appendDescription("text " + text.subSequence(start, end));
		}
	}

	private static final int RED = 0xffff0000;
	private static final int GREEN = 0xff00aa00;
	/**
	 * Colour expected on a place already checked in interactive mode.
	 */
	private static final int CHECKED_GREY = -5592406;

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the colour mode is static: start by position, as on a first launch
		MapActivity.colorsMode = 1;
	}

	/** The map of the screen, once its n markers are drawn (roads are fetched off the UI thread). */
	private static GoogleMap map(Activity a, int n) throws Exception {
		// One-element array so the callback lambda can hand the map out.
		final GoogleMap[] map = new GoogleMap[1];
		((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// The map arrives through a callback; waiting for exactly n markers also waits out the
		// asynchronous drawing.
		waitFor("markers", () -> map[0] != null && map[0].getMarkers().size() == n);
		return map[0];
	}

	private static int color(Marker marker) {
		// Takes the first colour entry of the icon's description; the assertion fails if the
		// canvas recorded none.
		Matcher m = Pattern.compile("color (-?\\d+)").matcher(shadowOf(marker.getIcon().getBitmap()).getDescription());
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private static void assertAt(GeoPlace p, LatLng at) {
		assertEquals(p.getLatitude(), at.latitude, 1e-9);
		assertEquals(p.getLongitude(), at.longitude, 1e-9);
	}

	private static GeoPlace place(String name, double lat, double lng, PlaceType type) {
		GeoPlace p = new GeoPlace(name, lat, lng);
		p.setPlaceType(type);
		return p;
	}

	private PlaceType type(Model model, String label, int color) {
		PlaceType t = new PlaceType();
		t.setLabel(label);
		t.setColor(color);
		// insertPlaceType returns the row id as a long; storing it on the type lets places saved
		// with this type refer to the stored row.
		t.setId((int) model.insertPlaceType(t));
		return t;
	}

	@Test
	public void journeyOnMapFromJourneyScreen() throws Exception {
		Model model = new Model(app);
		model.openDB();
		PlaceType museum = type(model, "Musée", RED);
		PlaceType park = type(model, "Parc", GREEN);
		Journey journey = new Journey();
		journey.setName("Yonne");
		int journeyId = (int) model.insertJourney(journey);
		List<GeoPlace> places = Arrays.asList(place("Auxerre", 47.7986, 3.5673, museum),
				place("Joigny", 47.9822, 3.3972, park), place("Tonnerre", 47.856, 3.974, museum));
		for (GeoPlace p : places) {
			p.setId((int) model.insertGeoPlace(p));
			// Places are saved and linked in list order, which the assertions below expect the
			// markers and legs to follow.
			model.insertGeoPlaceJourneyRelation(p.getId(), journeyId);
		}
		model.closeDB();

		Activity journeyScreen = Robolectric.buildActivity(JourneyActivity.class,
				new Intent(app, JourneyActivity.class).putExtra("journeyId", journeyId)).setup().get();
		journeyScreen.findViewById(R.id.btnViewOnMap).performClick();
		Intent intent = shadowOf(journeyScreen).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the started intent, so the journey id reaches the map screen exactly as the
		// journey screen sent it.
		Activity a = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		GoogleMap map = map(a, 3);

		// one numbered marker per place, one leg from each place to the next, the last back to the first
		List<Marker> markers = map.getMarkers();
		List<Polyline> legs = map.getPolylines();
		assertEquals(3, legs.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(places.get(i).getName(), markers.get(i).getTitle());
			assertEquals(places.get(i).getPlaceType().getLabel(), markers.get(i).getSnippet());
			assertAt(places.get(i), markers.get(i).getPosition());
			assertTrue(shadowOf(markers.get(i).getIcon().getBitmap()).getDescription().contains("text " + (i + 1)));
			assertAt(places.get(i), legs.get(i).getPoints().get(0));
			// (i + 1) % 3 wraps the last leg: leg 2 must end on Auxerre, place 0.
			assertAt(places.get((i + 1) % 3), legs.get(i).getPoints().get(legs.get(i).getPoints().size() - 1));
		}
		// colours by position: the first leg and marker start the hue wheel at red, the others differ
		assertEquals(RED, legs.get(0).getColor());
		assertEquals(RED, color(markers.get(0)));
		assertTrue(color(markers.get(1)) != RED && color(markers.get(2)) != color(markers.get(1)));
		// the camera shows all the places
		LatLng centre = map.getCameraPosition().target;
		// Midpoint of the bounding box, not the mean: latitudes run from Auxerre 47.7986 to Joigny
		// 47.9822, giving 47.8904; longitudes run from Joigny 3.3972 to Tonnerre 3.974, giving
		// 3.6856.
		assertEquals((47.7986 + 47.9822) / 2, centre.latitude, 1e-9);
		assertEquals((3.3972 + 3.974) / 2, centre.longitude, 1e-9);

		// colours by type: each marker takes its type's colour
		a.findViewById(R.id.btnColorsByTypes).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.btnColorsByTypes).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnColorsByPositions).getVisibility());
		// The switch keeps three markers: the museums take RED and the park GREEN.
		markers = map.getMarkers();
		assertEquals(3, markers.size());
		assertEquals(RED, color(markers.get(0)));
		assertEquals(GREEN, color(markers.get(1)));
		assertEquals(RED, color(markers.get(2)));

		// the seek bar goes from place to place, its end back to the first
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekBar);
		assertEquals(View.VISIBLE, seekBar.getVisibility());
		for (int i = 1; i <= 3; i++) {
			// Progress i centres the camera on place i % 3, so the end of the bar, 3, returns to
			// Auxerre.
			seekBar.setProgress(i);
			assertAt(places.get(i % 3), map.getCameraPosition().target);
		}
	}

	@Test
	public void previewTourInteractiveModeAndEmptyJourney() throws Exception {
		// an unsaved tour from the itinerary search, without types: in type mode they show as undetermined
		MapActivity.colorsMode = 2;
		List<GeoPlace> places = Arrays.asList(place("Sens", 48.1975, 3.2833, null), place("Avallon", 47.4901, 3.9078, null));
		// The tour travels as an extra, and with colorsMode at 2 this screen draws colours by
		// type.
		Intent preview = new Intent(app, MapActivity.class).putExtra("previewTour", new Tour(places));
		GoogleMap map = map(Robolectric.buildActivity(MapActivity.class, preview).setup().get(), 2);
		assertEquals(2, map.getPolylines().size());
		// With two places the two legs form a there-and-back: the second runs from Avallon to
		// Sens.
		assertAt(places.get(1), map.getPolylines().get(1).getPoints().get(0));
		assertAt(places.get(0), map.getPolylines().get(1).getPoints().get(1));
		assertEquals("type indéterminé", map.getMarkers().get(0).getSnippet());
		// Back to position colours for the play screen, whose first marker is then expected RED.
		MapActivity.colorsMode = 1;

		// the play screen's map greys the places already checked
		Model model = new Model(app);
		model.openDB();
		Journey journey = new Journey();
		journey.setName("Jeu");
		int journeyId = (int) model.insertJourney(journey);
		for (GeoPlace p : places) {
			p.setId((int) model.insertGeoPlace(p));
			model.insertGeoPlaceJourneyRelation(p.getId(), journeyId);
		}
		// Marks Avallon, place 1, as checked on this journey.
		model.updateGeoPlaceJourneyRelation(places.get(1).getId(), journeyId, true);
		// A second journey with no name and no linked places, used for the empty case.
		int emptyId = (int) model.insertJourney(new Journey());
		model.closeDB();
		Intent play = new Intent(app, MapActivity.class).putExtra("journeyId", journeyId).putExtra("interactiveMode", true);
		map = map(Robolectric.buildActivity(MapActivity.class, play).setup().get(), 2);
		assertEquals(RED, color(map.getMarkers().get(0)));
		assertEquals(CHECKED_GREY, color(map.getMarkers().get(1)));

		// a journey without places: toast and the screen closes
		Activity empty = Robolectric.buildActivity(MapActivity.class,
				new Intent(app, MapActivity.class).putExtra("journeyId", emptyId)).setup().get();
		assertEquals(app.getString(R.string.you_must_create_places_first), ShadowToast.getTextOfLatestToast());
		// The screen must have called finish during setup.
		assertTrue(empty.isFinishing());
	}
}
