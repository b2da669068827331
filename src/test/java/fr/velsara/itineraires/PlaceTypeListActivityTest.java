/*
 * Walks the place-type screens end to end: from the journey list to the type list, through the add
 * form and its hue picker, then editing the saved type and finding it in the place form.
 * Robolectric does not return activity results by itself. Each finished screen's result code and
 * intent are therefore handed with receiveResult to the screen that started it, together with the
 * same request intent.
 */
package fr.velsara.itineraires;

import static fr.velsara.itineraires.ScreenHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceTypeListActivityTest {

	/**
	 * Assumes the view's background is a ColorDrawable; any other drawable throws
	 * ClassCastException.
	 */
	private static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void addPickColourEditAndOfferPlaceType() {
		JourneyListActivity journeys = start(JourneyListActivity.class, null);
		journeys.findViewById(R.id.btnPlaceTypeList).performClick();
		PlaceTypeListActivity list = start(PlaceTypeListActivity.class, next(journeys, PlaceTypeListActivity.class));

		// add: the label is required
		list.findViewById(R.id.btnAddPlaceType).performClick();
		Intent request = next(list, AddEditPlaceTypeActivity.class);
		AddEditPlaceTypeActivity form = start(AddEditPlaceTypeActivity.class, request);
		assertEquals(PickColorActivity.DEFAULT_COLOR, background(form.findViewById(R.id.color)));
		form.findViewById(R.id.btnSave).performClick();
		assertEquals(form.getString(R.string.please_enter_placetype_label), ShadowToast.getTextOfLatestToast());
		// Saving without a label only shows the toast; the form stays open.
		assertFalse(form.isFinishing());

		// colour: the picker starts on the current one and returns the hue chosen on the wheel
		form.findViewById(R.id.btnChangeColor).performClick();
		Intent pickRequest = next(form, PickColorActivity.class);
		PickColorActivity picker = start(PickColorActivity.class, pickRequest);
		SeekBar hue = (SeekBar) picker.findViewById(R.id.hueBar);
		// The default colour sits at hue 0, the start of the bar.
		assertEquals(0, hue.getProgress());
		hue.setProgress(90);
		assertEquals(0xff7eff00, background(picker.findViewById(R.id.colorPreview)));
		picker.findViewById(R.id.btnOk).performClick();
		// Hands the picker's result to the form, which then shows the chosen colour.
		shadowOf(form).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(0xff7eff00, background(form.findViewById(R.id.color)));

		type(form, R.id.label, "Musée");
		form.findViewById(R.id.btnSave).performClick();
		// Only the result code is passed; the list reloads and shows the new row.
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), null);
		assertEquals("Musée", text(list(list).getChildAt(0), R.id.label));
		assertEquals(0xff7eff00, background(list(list).getChildAt(0).findViewById(R.id.color)));

		// edit from its row; the picker opens on the stored hue
		list(list).getChildAt(0).performClick();
		request = next(list, AddEditPlaceTypeActivity.class);
		form = start(AddEditPlaceTypeActivity.class, request);
		assertEquals("Musée", text(form, R.id.label));
		form.findViewById(R.id.btnChangeColor).performClick();
		picker = start(PickColorActivity.class, next(form, PickColorActivity.class));
		// The stored colour converts back to hue 90, the value chosen above.
		assertEquals(90, ((SeekBar) picker.findViewById(R.id.hueBar)).getProgress());
		type(form, R.id.label, "Château");
		form.findViewById(R.id.btnSave).performClick();
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), null);
		// Editing replaced the row rather than adding a second one.
		assertEquals(1, list(list).getChildCount());
		assertEquals("Château", text(list(list).getChildAt(0), R.id.label));

		// the place form offers it
		AddEditPlaceActivity place = start(AddEditPlaceActivity.class, null);
		place.findViewById(R.id.btnPlaceType).performClick();
		// The place form lists type labels in capitals, hence CHÂTEAU.
		assertNotNull(withText(place.findViewById(R.id.placeTypeList), "CHÂTEAU"));
	}
}
