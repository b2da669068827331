package fr.velsara.itineraires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.RouteCache;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.models.data.PlaceType;
import fr.velsara.itineraires.tsp.Tour;
import fr.velsara.itineraires.utils.JourneyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindItineraryActivityTest {

	private final List<String> progressSeen = new ArrayList<String>();

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the UI tasks posted by the search threads one by one, noting the progress label, until done. */
	private void runUntil(Activity a, Callable<Boolean> done) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timeout", System.currentTimeMillis() < end);
			if (main.isIdle()) {
				Thread.sleep(5);
			} else {
				main.runOneTask();
				progressSeen.add(text(a, R.id.progressValue));
			}
		}
	}

	/** A tap sent through the window at the middle of v, as a finger would. */
	private static void tap(Activity a, View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		for (View p = v; p != a.getWindow().getDecorView(); p = (View) p.getParent()) {
			x += p.getLeft();
			y += p.getTop();
		}
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	private static int k(Object place) {
		return Integer.parseInt(((GeoPlace) place).getName().substring(1));
	}

	@Test
	public void findChooseStartViewAndKeepFromJourneyScreen() throws Exception {
		RouteCache.routes.clear();
		Context ctx = RuntimeEnvironment.getApplication();
		Model model = new Model(ctx);
		model.openDB();
		PlaceType museum = new PlaceType();
		museum.setLabel("Musée");
		museum.setColor(0xff3366cc);
		museum.setId((int) model.insertPlaceType(museum));
		// A stored tour claims 1 km, shorter than any loop: the first search must be refused
		Journey journey = new Journey();
		journey.setName("Boucle");
		journey.setTotalDistance(1);
		journey.setId((int) model.insertJourney(journey));
		// Pk on a circle, stored in the crossed order P2 P0 P3 P1 P4
		for (int k : new int[] { 2, 0, 3, 1, 4 }) {
			double angle = 2 * Math.PI * k / 5;
			GeoPlace p = new GeoPlace("P" + k, 47.8 + 0.05 * Math.sin(angle), 3.7 + 0.05 * Math.cos(angle));
			p.setPlaceType(k == 1 ? museum : null);
			p.setId((int) model.insertGeoPlace(p));
			model.insertGeoPlaceJourneyRelation(p.getId(), journey.getId());
			model.updateGeoPlaceJourneyRelation(p.getId(), journey.getId(), k == 3);
		}
		model.closeDB();

		Intent start = new Intent(ctx, JourneyActivity.class).putExtra("journeyId", journey.getId());
		JourneyActivity journeyScreen = Robolectric.buildActivity(JourneyActivity.class, start).setup().get();
		journeyScreen.findViewById(R.id.btnFindItinerary).performClick();
		Intent search = shadowOf(journeyScreen).getNextStartedActivity();
		// Not made visible: idling while its spinner turns would run the whole search at once
		final FindItineraryActivity a = Robolectric.buildActivity(FindItineraryActivity.class, search).create().start().resume().get();
		final View progress = a.findViewById(R.id.progressWrapper);
		final String notBetter = a.getString(R.string.search_didnt_found_better_itinerary);
		runUntil(a, () -> notBetter.equals(ShadowToast.getTextOfLatestToast()) && progress.getVisibility() == View.GONE);
		assertTrue(progressSeen.contains("100%"));
		assertTrue(progressSeen.contains("15/15"));
		assertEquals("1.0 km", text(a, R.id.totalDistance));

		// Routes of every pair, both ways, in the database and the cache
		ListView list = (ListView) a.findViewById(R.id.listView);
		final ListAdapter adapter = list.getAdapter();
		model.openDB();
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				GeoPlace p = (GeoPlace) adapter.getItem(i), q = (GeoPlace) adapter.getItem(j);
				if (i != j) {
					assertTrue(model.getGeoPlacesRoute(p, q).getDistance() > 0);
					assertNotNull(RouteCache.getRoute(p, q));
				}
			}
		}
		model.closeDB();

		// During a (very long) search, a tap at a row's "Départ" or at an action button lands on the overlay
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("TSP_NUM_TRIES", 1000000).commit();
		a.findViewById(R.id.btnFindAnotherItinerary).performClick();
		runUntil(a, () -> text(a, R.id.progressValue).endsWith("/1000000"));
		// Laid out as on a 480x800 screen below the decor view (not made visible, so it has no window root)
		View screen = ((ViewGroup) a.getWindow().getDecorView()).getChildAt(0);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		for (View target : new View[] { list.getChildAt(0).findViewById(R.id.btnSetStartingPlace), a.findViewById(R.id.btnFindBetterItinerary) }) {
			progress.setPressed(false);
			tap(a, target);
			assertTrue(progress.isPressed());
			assertFalse(target.isPressed());
		}
		// Back stops it before a first result: "Départ" on P1's row puts P1 first
		a.onBackPressed();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("TSP_NUM_TRIES").commit();
		adapter.getView(3, null, list).findViewById(R.id.btnSetStartingPlace).performClick();
		ScreenHelper.confirm();
		assertEquals(1, k(adapter.getItem(0)));

		// "Another" takes the found loop: circle order from the chosen start P1
		a.findViewById(R.id.btnFindAnotherItinerary).performClick();
		final String found = a.getString(R.string.route_found_coma);
		runUntil(a, () -> found.equals(text(a, R.id.title)) && !"...".equals(text(a, R.id.totalDistance)));
		assertEquals(1, k(adapter.getItem(0)));
		int step = (k(adapter.getItem(1)) - 1 + 5) % 5;
		assertTrue(step == 1 || step == 4);
		for (int i = 0; i < 5; i++) {
			assertEquals((1 + step * i) % 5, k(adapter.getItem(i)));
		}

		// The starting place chosen on a row comes first
		View row = adapter.getView(3, null, list);
		row.findViewById(R.id.btnSetStartingPlace).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((1 + step * 3) % 5, k(adapter.getItem(0)));
		List<GeoPlace> order = new ArrayList<GeoPlace>();
		double distance = 0, duration = 0;
		model.openDB();
		for (int i = 0; i < 5; i++) {
			order.add((GeoPlace) adapter.getItem(i));
			GeoPlacesRoute r = model.getGeoPlacesRoute((GeoPlace) adapter.getItem(i), (GeoPlace) adapter.getItem((i + 1) % 5));
			distance += r.getDistance();
			duration += r.getDuration();
		}
		model.closeDB();
		assertEquals(JourneyUtils.formatTourDistance(distance), text(a, R.id.totalDistance));
		assertEquals(JourneyUtils.formatTourDuration(duration), text(a, R.id.totalDuration));

		// "View on map" hands over the unsaved tour, through a parcel as between screens
		a.findViewById(R.id.btnViewOnMap).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(map.getExtras());
		parcel.setDataPosition(0);
		Tour preview = parcel.readBundle(Tour.class.getClassLoader()).getParcelable("previewTour");
		for (int i = 0; i < 5; i++) {
			GeoPlace p = (GeoPlace) preview.getTour().get(i);
			assertEquals(order.get(i).getId(), p.getId());
			assertEquals(order.get(i).getName(), p.getName());
			assertEquals(order.get(i).getLatitude(), p.getLatitude(), 0);
			assertEquals(order.get(i).getLongitude(), p.getLongitude(), 0);
			assertEquals(k(p) == 3, p.isChecked());
			assertEquals(k(p) == 1 ? "Musée" : null, p.getPlaceType() == null ? null : p.getPlaceType().getLabel());
		}

		// Back during a (very long) search stops it and stays on the screen
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("TSP_NUM_TRIES", 1000000).commit();
		a.findViewById(R.id.btnFindBetterItinerary).performClick();
		runUntil(a, () -> text(a, R.id.progressValue).endsWith("/1000000"));
		a.onBackPressed();
		assertEquals(a.getString(R.string.itinerary_search_stopped), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, progress.getVisibility());
		assertFalse(a.isFinishing());

		// "Keep" stores the order and the totals; the journey screen shows them
		a.findViewById(R.id.btnKeepItinerary).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		model.openDB();
		Journey kept = model.getJourney(journey.getId(), true);
		model.closeDB();
		for (int i = 0; i < 5; i++) {
			assertEquals(order.get(i).getId(), kept.getGeoPlaces().get(i).getId());
		}
		assertEquals(distance, kept.getTotalDistance(), 1e-9);
		assertEquals(duration, kept.getTotalDuration(), 1e-9);
		shadowOf(journeyScreen).receiveResult(search, Activity.RESULT_OK, null);
		assertEquals(JourneyUtils.formatTourDistance(distance), text(journeyScreen, R.id.totalDistance));
		assertEquals(JourneyUtils.formatTourDuration(duration), text(journeyScreen, R.id.totalDuration));
	}
}
