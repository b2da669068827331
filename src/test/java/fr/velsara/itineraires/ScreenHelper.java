package fr.velsara.itineraires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.itineraires.models.Model;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Small helpers for the journey, place and place-type screen tests. */
class ScreenHelper {

	/** The app's database, opened: close it after use. */
	static Model db() {
		Model model = new Model(RuntimeEnvironment.getApplication());
		model.openDB();
		return model;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity started by a, checked to be cls. */
	static Intent next(Activity a, Class<?> cls) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Clicks the view of root showing the given text (the buttons without id). */
	static void click(Activity a, int textId) {
		View v = withText(a.getWindow().getDecorView(), a.getString(textId));
		assertNotNull("no view showing " + a.getString(textId), v);
		v.performClick();
	}

	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list of a laid out as on screen. */
	static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	/** Answers "Oui" to the confirmation dialog on screen. */
	static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
