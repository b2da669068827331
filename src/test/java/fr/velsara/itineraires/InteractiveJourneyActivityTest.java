/*
 * Tests the screen where a journey is played by ticking places as they are reached. A journey is
 * stored with routes only between neighbours, opened from the journey list, and each tick is
 * checked three ways: the places left, the distance left and the ticks saved in the database.
 * Reset and the map handoff are then checked. A second test shows that a journey with no places
 * ends the screen with a toast. The static helpers are package-visible so that other tests can
 * build screens the same way.
 */
package fr.velsara.itineraires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.RouteCache;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.models.data.Journey;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InteractiveJourneyActivityTest {

	private Context app;

	@Before
	public void setUp() {
		// RouteCache.routes is static and outlives each test, so it is cleared before every test.
		app = RuntimeEnvironment.getApplication();
		// the route cache is static: ids of another test's DB must not leak in
		RouteCache.routes.clear();
	}

	/** Stores a journey with places at the given (lat, lon) and routes of the given km between neighbours. */
	static int createJourney(Context context, double totalDistance, double totalDuration, double[][] coords, double... legs) {
		// Routes are stored only in list order, from each place to the next, and never back. A
		// route's duration is its km times 60, so legs 2, 3, 4 give 120, 180 and 240. The legs
		// array needs at least coords.length − 1 values; fewer throw
		// ArrayIndexOutOfBoundsException.
		Model model = new Model(context);
		model.openDB();
		Journey journey = new Journey();
		journey.setName("Tour");
		journey.setTotalDistance(totalDistance);
		journey.setTotalDuration(totalDuration);
		int journeyId = (int) model.insertJourney(journey);
		int previousId = -1;
		for (int i = 0; i < coords.length; i++) {
			// Places are named "Lieu A", "Lieu B" and so on, by index.
			int id = (int) model.insertGeoPlace(new GeoPlace("Lieu " + (char) ('A' + i), coords[i][0], coords[i][1]));
			model.insertGeoPlaceJourneyRelation(id, journeyId);
			if (i > 0) {
				GeoPlacesRoute route = new GeoPlacesRoute();
				route.setFromId(previousId);
				route.setToId(id);
				route.setDistance(legs[i - 1]);
				// This formula only makes each leg's duration derive from its distance.
				route.setDuration(legs[i - 1] * 60);
				model.insertGeoPlacesRoute(route);
			}
			previousId = id;
		}
		model.closeDB();
		return journeyId;
	}

	/** Row i of a list, laid out as on screen. */
	static View row(ListView list, int i) {
		// The list is measured and laid out at an exact 480×1600 so that it creates its row views.
		// Before layout, getChildAt returns no row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(i);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds (work done on other threads posts back to it). */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps first, so a background thread has time to post, then runs everything
		// queued on the main looper. After 500 rounds, about 5 s of sleep, the final assert fails
		// the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads back each place's isChecked flag in the journey's stored order.
	 */
	private boolean[] storedChecks(int journeyId) {
		Model model = new Model(app);
		model.openDB();
		Journey journey = model.getJourney(journeyId, true);
		model.closeDB();
		boolean[] checks = new boolean[journey.getGeoPlaces().size()];
		for (int i = 0; i < checks.length; i++) {
			checks[i] = journey.getGeoPlaces().get(i).isChecked();
		}
		return checks;
	}

	private void assertLeft(Activity play, String numLeft, String distanceLeft, int journeyId, boolean... checks) {
		assertEquals(numLeft, text(play, R.id.numPlacesLeft));
		assertEquals(distanceLeft, text(play, R.id.distanceLeft));
		// Arrays are compared as strings, so a failure prints both patterns.
		assertEquals(Arrays.toString(checks), Arrays.toString(storedChecks(journeyId)));
	}

	@Test
	public void playFromJourneyList() throws Exception {
		// Legs of 2, 3 and 4 km sum to 9 km, and 5400 s is shown as "1 h 30 min".
		int journeyId = createJourney(app, 9, 5400,
				new double[][] { { 48.85, 2.35 }, { 48.86, 2.36 }, { 48.87, 2.37 }, { 48.88, 2.38 } }, 2, 3, 4);

		Activity journeys = Robolectric.buildActivity(JourneyListActivity.class).setup().get();
		row((ListView) journeys.findViewById(R.id.listView), 0).findViewById(R.id.btnPlayJourney).performClick();
		Intent intent = shadowOf(journeys).getNextStartedActivity();
		assertEquals(InteractiveJourneyActivity.class.getName(), intent.getComponent().getClassName());

		final Activity play = Robolectric.buildActivity(InteractiveJourneyActivity.class, intent).setup().get();
		assertEquals("Tour", text(play, R.id.title));
		assertEquals("4", text(play, R.id.numPlaces));
		assertEquals("9.0 km", text(play, R.id.totalDistance));
		assertEquals("1 h 30 min", text(play, R.id.totalDuration));
		assertLeft(play, "4", "9.0 km", journeyId, false, false, false, false);
		final ListView list = (ListView) play.findViewById(R.id.listView);
		// distance from the previous place, computed off the UI thread
		waitUntil(() -> "3.0 km".equals(((TextView) row(list, 2).findViewById(R.id.distanceFromPrevious)).getText().toString()));

		// ticking B alone removes no leg; B and C remove B→C
		row(list, 1).performClick();
		assertLeft(play, "3", "9.0 km", journeyId, false, true, false, false);
		row(list, 2).performClick();
		// With B and C both ticked, 9 − 3 = 6 km.
		assertLeft(play, "2", "6.0 km", journeyId, false, true, true, false);
		// unticking C restores it
		row(list, 2).performClick();
		assertLeft(play, "3", "9.0 km", journeyId, false, true, false, false);
		// A checked first: A→B removed too
		row(list, 0).performClick();
		// Only A→B now has both ends ticked, so 9 − 2 = 7 km, while C→D stays because C is
		// unticked.
		assertLeft(play, "2", "7.0 km", journeyId, true, true, false, false);

		play.findViewById(R.id.btnReinitialize).performClick();
		// Reset clears the ticks both on screen and in the database.
		assertLeft(play, "4", "9.0 km", journeyId, false, false, false, false);

		play.findViewById(R.id.btnViewOnMap).performClick();
		Intent map = shadowOf(play).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map receives only the journey id and the interactive flag, not the places
		// themselves.
		assertEquals(journeyId, map.getIntExtra("journeyId", -1));
		assertTrue(map.getBooleanExtra("interactiveMode", false));
	}

	@Test
	public void emptyJourneyShowsToastAndCloses() {
		// With no coordinates, no legs are needed.
		int journeyId = createJourney(app, 0, 0, new double[0][]);
		Intent intent = new Intent(app, InteractiveJourneyActivity.class).putExtra("journeyId", journeyId);
		Activity play = Robolectric.buildActivity(InteractiveJourneyActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.you_must_create_places_first), ShadowToast.getTextOfLatestToast());
		assertTrue(play.isFinishing());
	}
}
