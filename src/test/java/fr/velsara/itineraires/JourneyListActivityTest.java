/*
 * Tests how journeys are managed. The first journey is created from the start screen, where an
 * empty name is refused with a toast. A second is added from the list, edited through a prefilled
 * form, and the first is deleted after a confirmation. The list rows are checked against the
 * stored journeys, whose names keep the case as typed.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.ScreenHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.Journey;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JourneyListActivityTest {

	/** Fills the journey form that caller started, saves it and hands the result back. */
	private static AddEditJourneyActivity saveForm(Activity caller, String name, String desc) {
		Intent request = next(caller, AddEditJourneyActivity.class);
		AddEditJourneyActivity form = start(AddEditJourneyActivity.class, request);
		type(form, R.id.name, name);
		type(form, R.id.description, desc);
		form.findViewById(R.id.btnSave).performClick();
		shadowOf(caller).receiveResult(request, shadowOf(form).getResultCode(), null);
		return form;
	}

	private static List<Journey> journeys() {
		Model model = db();
		List<Journey> journeys = model.getJourneyList();
		model.closeDB();
		return journeys;
	}

	@Test
	public void createEditAndDeleteJourneys() {
		// first journey from the start screen; an empty name is refused
		MainActivity main = start(MainActivity.class, null);
		click(main, R.string.create_first_journey);
		AddEditJourneyActivity refused = saveForm(main, "", "");
		assertEquals(refused.getString(R.string.please_enter_journey_name), ShadowToast.getTextOfLatestToast());
		// The refused form stays open, and the following check shows that nothing was stored.
		assertFalse(refused.isFinishing());
		assertTrue(journeys().isEmpty());

		click(main, R.string.create_first_journey);
		saveForm(main, "Bourgogne", "");
		assertEquals("Bourgogne", journeys().get(0).getName());
		JourneyListActivity list = start(JourneyListActivity.class, next(main, JourneyListActivity.class));

		// a second one from the list
		list.findViewById(R.id.btnAddJourney).performClick();
		saveForm(list, "Jura", "Lacs");
		ListView rows = list(list);
		assertEquals(2, rows.getChildCount());
		// The list shows names in capitals, while descriptions appear as typed.
		assertEquals("JURA", text(rows.getChildAt(1), R.id.name));
		assertEquals("Lacs", text(rows.getChildAt(1), R.id.description));

		// edit: the form comes filled and the list shows the change
		rows.getChildAt(1).findViewById(R.id.btnEditJourney).performClick();
		Intent request = next(list, AddEditJourneyActivity.class);
		// Editing is requested through the "action" extra set to AddEditJourneyActivity.EDIT.
		assertEquals(AddEditJourneyActivity.EDIT, request.getIntExtra("action", 0));
		AddEditJourneyActivity edit = start(AddEditJourneyActivity.class, request);
		assertEquals("Jura", text(edit, R.id.name));
		assertEquals("Lacs", text(edit, R.id.description));
		type(edit, R.id.name, "Haut-Jura");
		type(edit, R.id.description, "Lacs et forêts");
		edit.findViewById(R.id.btnSave).performClick();
		// RESULT_OK is passed directly here instead of the form's own result code.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		rows = list(list);
		assertEquals("HAUT-JURA", text(rows.getChildAt(1), R.id.name));
		assertEquals("Lacs et forêts", journeys().get(1).getDescription());

		// delete after confirming
		rows.getChildAt(0).findViewById(R.id.btnDeleteJourney).performClick();
		// Row 0 is Bourgogne, so after confirming, only Haut-Jura remains, both in the list and in
		// storage.
		confirm();
		assertEquals(1, list(list).getChildCount());
		assertEquals("Haut-Jura", journeys().get(0).getName());
	}
}
