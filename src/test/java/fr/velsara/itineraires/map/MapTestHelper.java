package fr.velsara.itineraires.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

/** Touches on a map view, and waits for the work the map screens do off the UI thread. */
public class MapTestHelper {

	/** The tiles server of the map tests: nothing listens on port 9 of this machine. */
	public static final String NO_TILES_SERVER = "http://127.0.0.1:9/{z}/{x}/{y}.png";

	/** A press at (x, y) and a release at (x + dx, y + dy), with a move between them. */
	public static void touch(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	public static void tap(View view, float x, float y) {
		touch(view, x, y, 0, 0);
	}

	/** Runs the UI thread's tasks until the condition holds (5 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Lets the delayed tasks of the screen (a few hundred ms) run, then the UI thread's tasks. */
	public static void settle(long ms) throws Exception {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
