package fr.velsara.itineraires;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.RunnableStoppable;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;

import us.ba3.me.Location;
import us.ba3.me.markers.DynamicMarker;

/**
 * Lets the user add several places to a journey by clicking on the map.
 */
public class AddMultiplePlacesMapActivity extends LocatePointMapActivity {

	private static final int REQUEST_ADD_POINT_WITH_MORE_OPTIONS = 1;

	/**
	 * the id of the journey already in db where the temporary added place will
	 * be added too
	 */
	private int journeyId;

	/**
	 * Each tap on the map offers to save a place straight into this journey. There is no cancel,
	 * only finish.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 if missing. Used for the journey relation in saveNewPlace and forwarded to the full
		// form.
		journeyId = getIntent().getIntExtra("journeyId", -1);

		// hide the cancel button, the validate button becomes "finish"
		findViewById(R.id.btnCancel).setVisibility(View.GONE);
		findViewById(R.id.btnCancelWrapper).setBackgroundDrawable(null);
		((TextView) findViewById(R.id.btnValidate)).setText(getString(R.string.finish_uppercase));
	}

	/**
	 * Back counts as finishing, not cancelling. Places are stored as they are added, so the caller
	 * always refreshes.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ADD_POINT_WITH_MORE_OPTIONS
				&& resultCode == RESULT_OK) {
			// AddEditPlaceActivity sets "newPlaceId" only after an add. Falls back to -1 when
			// absent.
			final int newPlaceId = data.getIntExtra("newPlaceId", -1);

			Model model = new Model(this);
			model.openDB();
			final GeoPlace newPlace = model.getGeoPlace(newPlaceId, false);
			model.closeDB();

			// add point on the map
			if (newPlace != null) {
				journey.getGeoPlaces().add(newPlace);

				// but after a short delay
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showNewPlaceOnMap(newPlace);
							}
						});
					}
				}).start();
			}
		}
	}

	private RunnableStoppable addPointThread = null;

	/**
	 * Each tap stops the pending wait and starts a new 350 ms one. Only the last of several quick
	 * taps asks for a name.
	 */
	@Override
	protected void setCurrentPoint(Location currentPoint) {
		super.setCurrentPoint(currentPoint);

		// kill the current waiting thread
		if (addPointThread != null) {
			addPointThread.stop();
		}

		// then wait 350ms to ask user for adding point or wait for next clic
		addPointThread = new RunnableStoppable() {
			@Override
			public void run() {
				doRun = true;
				try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (doRun) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// doRun is read again on the UI thread, so a change made after the
							// post still applies. A later tap on an existing place clears the
							// point, and then there is nothing to name.
							if (doRun && currentPoint != null) {
								askForPlaceName();
							}
						}
					});
				}
			}
		};
		new Thread(addPointThread).start();
	}

	/**
	 * Not cancelable by back or outside touch. The user must pick OK, Cancel or more options.
	 */
	private void askForPlaceName() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.prompt_add_place, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);

		((TextView) promptsView.findViewById(R.id.label))
				.setText(getString(R.string.place_name));

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.value);

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String name = userInput.getText().toString();
						saveNewPlace(name);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								hideNewPlaceMarker();
								dialog.cancel();
							}
						});

		final AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

		// handle "with more description" btn & dismiss alertDialog
		promptsView.findViewById(R.id.btnMoreOptions).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The full form stores the place itself. It comes back through
						// onActivityResult with its new id.
						clickAddPointWithMoreOptions(userInput.getText()
								.toString());
						alertDialog.dismiss();
					}
				});
	}

	private void clickAddPointWithMoreOptions(String name) {
		Intent intent = new Intent(this, AddEditPlaceActivity.class);
		intent.putExtra("journeyId", journeyId);
		intent.putExtra("name", name);
		intent.putExtra("action", AddEditPlaceActivity.ADD);
		intent.putExtra("latitude", currentPoint.latitude);
		intent.putExtra("longitude", currentPoint.longitude);
		intent.putExtra("address", currentPointAddress);
		startActivityForResult(intent, REQUEST_ADD_POINT_WITH_MORE_OPTIONS);
	}

	/**
	 * Saves immediately and links the place to the journey. Nothing is left pending for validate
	 * or back.
	 */
	private void saveNewPlace(String name) {
		GeoPlace newPlace = new GeoPlace(name, currentPoint.latitude,
				currentPoint.longitude);

		Model model = new Model(this);
		model.openDB();
		int newPlaceId = (int) model.insertGeoPlace(newPlace);
		model.insertGeoPlaceJourneyRelation(newPlaceId, journeyId);
		model.closeDB();

		// Must come before showNewPlaceOnMap, which names the marker after size() - 1.
		journey.getGeoPlaces().add(newPlace);
		showNewPlaceOnMap(newPlace);
	}

	private void showNewPlaceOnMap(GeoPlace newPlace) {
		DynamicMarker placeMarker;

		placeMarker = new DynamicMarker();
		placeMarker.setImage(placeMarkerBitmap, true);
		placeMarker.anchorPoint = new PointF(placeMarkerHalfWidth,
				placeMarkerHeight);
		placeMarker.location = new Location(newPlace.getLatitude(),
				newPlace.getLongitude());
		// the marker name is the index of the place in the journey
		placeMarker.name = journey.getGeoPlaces().size() - 1 + "";
		map.addDynamicMarkerToMap("existing_places", placeMarker);

		L.main(newPlace.getLatitude() + ", " + newPlace.getLongitude());

		hideNewPlaceMarker();

		Toast.makeText(this, R.string.place_has_been_saved, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Only closes with RESULT_OK. Every place was already written when it was added.
	 */
	@Override
	public void clickValidate(View view) {
		setResult(RESULT_OK);
		finish();
	}
}
