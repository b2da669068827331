/*
 * Opens DirectionsActivity from the play screen of a two-place journey, with the real
 * BetterGPSTracker service bound and started by hand, then feeds simulated GPS locations through
 * the shadow LocationManager. A route appears only once a reading is accurate enough: 50 m is not
 * accepted, 10 m is, and after eleven refused readings at 60 m the twelfth is taken with a
 * warning. The second place lies 0.09° of latitude north of the start, about 10.0 km at roughly
 * 111 km per degree, which is the distance every check expects.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.InteractiveJourneyActivityTest.createJourney;
import static fr.velsara.itineraires.InteractiveJourneyActivityTest.row;
import static fr.velsara.itineraires.InteractiveJourneyActivityTest.text;
import static fr.velsara.itineraires.InteractiveJourneyActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.itineraires.map.BetterGPSTracker;
import fr.velsara.itineraires.models.RouteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectionsActivityTest {

	private static final double LAT = 48.8566, LON = 2.3522;

	private Application app;
	private Activity directions;
	/**
	 * Clock shared by the simulated readings, advanced by 1000 ms each time so every reading is
	 * newer than the last.
	 */
	private long time = 1000000;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The route cache is static and shared by all tests, so it is emptied to make each route
		// come from the readings of this test.
		RouteCache.routes.clear();
	}

	/** Opens the directions to the second place (0.09° north of LAT, LON) from the play screen, the tracker bound and started. */
	private void openDirections() {
		// Row 1 below is this second place; the first place is at 0,0.
		int journeyId = createJourney(app, 10, 720, new double[][] { { 0, 0 }, { LAT + 0.09, LON } }, 10);
		// the system's part: create the service and hand its binder to whoever binds it
		Intent serviceIntent = new Intent(app, BetterGPSTracker.class);
		ServiceController<BetterGPSTracker> service = Robolectric.buildService(BetterGPSTracker.class, serviceIntent).create();
		// Registering this binder makes the activity's bindService call receive the tracker built
		// just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BetterGPSTracker.class),
				service.get().onBind(serviceIntent));

		Intent intent = new Intent(app, InteractiveJourneyActivity.class).putExtra("journeyId", journeyId);
		Activity play = Robolectric.buildActivity(InteractiveJourneyActivity.class, intent).setup().get();
		row((ListView) play.findViewById(R.id.listView), 1).findViewById(R.id.btnGetDirections).performClick();
		Intent toDirections = shadowOf(play).getNextStartedActivity();
		assertEquals(DirectionsActivity.class.getName(), toDirections.getComponent().getClassName());

		directions = Robolectric.buildActivity(DirectionsActivity.class, toDirections).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the started service gets the activity's intent (its gps_update_delay)
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
	}

	/** A GPS fix one second after the previous one. */
	private void fix(float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LON);
		location.setAccuracy(accuracy);
		location.setTime(time += 1000);
		// Elapsed realtime is in nanoseconds, so the millisecond clock is multiplied by a million.
		location.setElapsedRealtimeNanos(time * 1000000);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		// Running the main looper lets the activity handle the reading before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean routeShown() {
		return directions.findViewById(R.id.progressWrapper).getVisibility() == View.GONE;
	}

	@Test
	public void directionsFromPlayScreen() throws Exception {
		openDirections();
		assertEquals("Directions de MA POSITION vers Lieu B", text(directions, R.id.title));

		fix(50);
		// The pause and second idle give any background routing work time to post its result, so
		// the false below means the 50 m reading was refused, not merely slow.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(routeShown());

		fix(10);
		waitUntil(this::routeShown);
		assertEquals("10.0 km", text(directions, R.id.totalDistance));
		assertEquals("12 min", text(directions, R.id.totalDuration));
		ListView list = (ListView) directions.findViewById(R.id.directionsList);
		assertEquals(1, list.getAdapter().getCount());
		View step = row(list, 0);
		assertEquals("1.", ((TextView) step.findViewById(R.id.position)).getText().toString());
		assertTrue(((TextView) step.findViewById(R.id.instruction)).getText().toString().contains("la destination"));
		assertEquals("10.0 km", ((TextView) step.findViewById(R.id.distance)).getText().toString());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void inaccurateFixesRefusedUntilLimit() throws Exception {
		openDirections();
		// Eleven readings at 60 m, each one second after the last, stay below the count at which
		// the activity gives in.
		for (int i = 0; i < 11; i++) {
			fix(60);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(routeShown());

		// the twelfth is taken anyway, with a warning
		fix(60);
		waitUntil(this::routeShown);
		assertEquals("10.0 km", text(directions, R.id.totalDistance));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("> 50 m"));
	}
}
