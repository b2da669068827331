/*
 * Checks the screen that lists every stored place, including one outside any journey. It opens
 * that screen from the journey list, then adds a place through the place form and renames another
 * from its row. Each form is built on its own, so its result code and intent are handed back to
 * the list with receiveResult, as Android would on finish.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.ScreenHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoPlaceListActivityTest {

	@Test
	public void listAddAndEditAllPlaces() {
		// Two journey places plus the free place give three rows, with the free place stored last
		// at index 2.
		JourneyActivityTest.createJourney("A", "B");
		Model model = db();
		model.insertGeoPlace(new GeoPlace("Hors parcours", 46, 4));
		model.closeDB();

		JourneyListActivity journeys = start(JourneyListActivity.class, null);
		journeys.findViewById(R.id.btnPlaceList).performClick();
		GeoPlaceListActivity list = start(GeoPlaceListActivity.class, next(journeys, GeoPlaceListActivity.class));
		ListView rows = list(list);
		assertEquals(3, rows.getChildCount());
		assertEquals("Hors parcours", text(rows.getChildAt(2), R.id.name));

		// add
		list.findViewById(R.id.btnAddPlace).performClick();
		Intent request = next(list, AddEditPlaceActivity.class);
		AddEditPlaceActivity form = start(AddEditPlaceActivity.class, request);
		type(form, R.id.name, "Dole");
		form.findViewById(R.id.btnSave).performClick();
		// After the form's result is handed back, the list holds four rows, with "Dole" last at
		// index 3.
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("Dole", text(list(list).getChildAt(3), R.id.name));

		// edit from its row
		list(list).getChildAt(0).performClick();
		request = next(list, AddEditPlaceActivity.class);
		assertEquals(AddEditPlaceActivity.EDIT, request.getIntExtra("action", 0));
		form = start(AddEditPlaceActivity.class, request);
		type(form, R.id.name, "Auxonne");
		form.findViewById(R.id.btnSave).performClick();
		// No result intent is passed back here, but row 0 still shows the new name.
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), null);
		assertEquals("Auxonne", text(list(list).getChildAt(0), R.id.name));
		// Any visibility other than VISIBLE passes, so the button may be either hidden or gone.
		assertTrue(list(list).getChildAt(0).findViewById(R.id.btnDelete).getVisibility() != View.VISIBLE);
	}
}
