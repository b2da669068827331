/*
 * Runs its own single test through JUnitCore from main, so that Robolectric's runner prepares the
 * app before the launch intent is followed. Each screen's view tree is then walked depth first,
 * printing what is visible, and the exit status reports whether that test passed.
 */
package fr.velsara.itineraires;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, under Robolectric: the manifest's application, then the
 * launcher activity, and prints the visible texts of the screen it shows (and of the screen it
 * opens at once, if any). Run it with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		// Going through JUnitCore lets RobolectricTestRunner set up its environment, which calling
		// start() directly would skip.
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher activity, resolved the way a home screen would.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = show(intent);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only one follow-on screen is printed, the first the launcher started.
		if (next != null) {
			show(next);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("== " + cls.getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView());
		return activity;
	}

	private static void print(View view) {
		// isShown is also false under any hidden parent, so a hidden subtree is skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			// Tested before TextView because an EditText is one; its text goes in brackets,
			// followed by its hint.
			System.out.println("[" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
