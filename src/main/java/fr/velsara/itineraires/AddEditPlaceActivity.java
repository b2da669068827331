/*
 * Lets the user create a place or edit an existing one, and optionally link a newly created place
 * to a journey. onCreate reads the "action" and "journeyId" extras: in add mode it prefills the
 * form from optional intent extras, and in edit mode it loads the place through Model and fills
 * every field. Address search runs the Nominatim geocoder on a worker thread and posts the results
 * back to the UI thread as a clickable list. The place-type list is loaded from the database on
 * first use and then reused. clickSave copies the form into geoPlace, inserts or updates it, and
 * finishes with a result for the caller.
 */
package fr.velsara.itineraires;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.PlaceType;
import fr.velsara.itineraires.params.CustomApplication;

import java.io.IOException;
import java.util.List;

import org.osmdroid.bonuspack.location.GeocoderNominatim;

public class AddEditPlaceActivity extends BaseActivity {

	public static final int ADD = 1;
	public static final int EDIT = 2;

	/**
	 * Request code for the map picker; onActivityResult only reacts when it comes back together
	 * with RESULT_OK.
	 */
	private static final int REQUEST_LOCATE_POINT_ON_MAP = 1;

	/**
	 * ADD or EDIT, taken from the "action" extra with ADD as the default; clickSave uses it to
	 * choose between insert and update.
	 */
	private int action;
	/**
	 * the objet se place-holder pointing to the edited place in database
	 */
	private GeoPlace geoPlace;

	/**
	 * contains the id of the journey where the place, with which we are working
	 * here, will be added
	 */
	private int journeyId;

	/**
	 * place-types loaded from database (used in GUI)
	 */
	private List<PlaceType> placeTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_place);

		action = getIntent().getIntExtra("action", ADD);
		// Stays -1 when no journey is passed; clickSave then skips the journey relation. The value
		// is also forwarded to the map picker.
		journeyId = getIntent().getIntExtra("journeyId", -1);

		// initialisations selon l'action
		if (action == ADD) {
			geoPlace = new GeoPlace();

			// valeur par défaut
			String name = getIntent().getStringExtra("name");
			String addr = getIntent().getStringExtra("address");
			// -1 marks a missing coordinate, so a passed value of exactly -1 also leaves the field
			// empty.
			double lat = getIntent().getDoubleExtra("latitude", -1);
			double lng = getIntent().getDoubleExtra("longitude", -1);

			if (name != null) {
				((TextView) findViewById(R.id.name)).setText(name);
			}
			if (addr != null) {
				((TextView) findViewById(R.id.address)).setText(addr);
			}
			if (lat != -1) {
				((TextView) findViewById(R.id.latitude)).setText(String
						.valueOf(lat));
			}
			if (lng != -1) {
				((TextView) findViewById(R.id.longitude)).setText(String
						.valueOf(lng));
			}
		} else {
			// In edit mode the id defaults to -1 when absent, and the loaded place is read right
			// away to fill the form.
			int placeId = getIntent().getIntExtra("id", -1);
			Model model = new Model(this);
			model.openDB();
			geoPlace = model.getGeoPlace(placeId, true);
			model.closeDB();

			((TextView) findViewById(R.id.name)).setText(geoPlace.getName());
			((TextView) findViewById(R.id.address)).setText(geoPlace
					.getAddress());
			((TextView) findViewById(R.id.description)).setText(geoPlace
					.getDescription());
			((TextView) findViewById(R.id.contact)).setText(geoPlace
					.getContact());
			((TextView) findViewById(R.id.latitude)).setText(String
					.valueOf(geoPlace.getLatitude()));
			((TextView) findViewById(R.id.longitude)).setText(String
					.valueOf(geoPlace.getLongitude()));

			// liste des typesDeLieux
			if (geoPlace.getPlaceType() != null) {
				((TextView) findViewById(R.id.btnPlaceType)).setText(geoPlace
						.getPlaceType().getLabel());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == REQUEST_LOCATE_POINT_ON_MAP
				&& resultCode == RESULT_OK) {
			// Defaults to 0 for a coordinate that the returned intent does not carry.
			double lat = result.getDoubleExtra("latitude", 0);
			double lng = result.getDoubleExtra("longitude", 0);

			((EditText) findViewById(R.id.latitude)).setText("" + lat);
			((EditText) findViewById(R.id.longitude)).setText("" + lng);
		}
	}

	/**
	 * Get one double array containing latitude and longitude as entered by the
	 * user
	 * 
	 * @return a double array of length 2, containing latitude and longitude or
	 *         {0, 0}
	 */
	private double[] getCurrentLatLng() {
		double[] latlng;
		try {
			// Both fields must parse; if either is empty or not a number, both fall back to 0. For
			// example, "45.7" and "" give {0, 0}, not {45.7, 0}.
			latlng = new double[] {
					Double.parseDouble(((EditText) findViewById(R.id.latitude))
							.getText().toString()),
							Double.parseDouble(((EditText) findViewById(R.id.longitude))
									.getText().toString()) };
		} catch (NumberFormatException e) {
			latlng = new double[] { 0, 0 };
		}

		return latlng;
	}

	/**
	 * Search for the entered address and handle result
	 * 
	 * @param addressField
	 */
	private void searchAddress(EditText addressField) {
		// The text is read on the UI thread before the worker starts and kept final so the
		// runnable can capture it.
		final String address = addressField.getText().toString();

		L.main("recherche d'adresse : " + address);

		// search address in a new thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The geocoder is built and queried inside the worker thread because
				// getFromLocationName blocks on a network call; it asks for at most 10 matches.
				GeocoderNominatim geocoder = new GeocoderNominatim(
						AddEditPlaceActivity.this, CustomApplication
								.getLocale(), "OSMDroid");
				try {
					final List<Address> results = geocoder.getFromLocationName(
							address, 10);
					// View changes must run on the UI thread, so the results are posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleAddressSearchResults(results);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					// On an I/O failure a long toast is shown and any previously shown result list
					// stays as it was.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AddEditPlaceActivity.this,
									R.string.geocoding_service_unavailable,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fill GUI with results of address searching
	 * 
	 * @param results
	 */
	private void handleAddressSearchResults(final List<Address> results) {
		// show resultsList
		findViewById(R.id.searchResultsWrapper).setVisibility(View.VISIBLE);
		ViewGroup searchResults = (ViewGroup) findViewById(R.id.searchResults);
		// empty it
		searchResults.removeAllViews();

		LayoutInflater layoutInflater = getLayoutInflater();
		TextView tv;
		int i = 0;
		// Each row's view id is its index in results, so the click listener maps back with
		// results.get(v.getId()). With three matches the ids are 0, 1 and 2.
		for (Address result : results) {
			tv = (TextView) layoutInflater.inflate(
					R.layout.item_select_address, null);
			tv.setText(formatAddress(result));
			tv.setId(i++);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyAddressSearchResult(results.get(v.getId()));
				}
			});
			searchResults.addView(tv);
		}

		// The trailing cancel row gets no index id; it only hides the list and leaves the form
		// unchanged.
		tv = (TextView) layoutInflater.inflate(R.layout.item_select_address,
				null);
		tv.setText(" - annuler - ");
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.searchResultsWrapper).setVisibility(
						View.GONE);
			}
		});
		searchResults.addView(tv);
	}

	private void loadPlaceTypes() {
		Model model = new Model(this);
		model.openDB();
		placeTypes = model.getPlaceTypeList();
		model.closeDB();
	}

	private String formatAddress(Address address) {
		String formattedAddress;

		// The "display_name" extra is preferred when present; otherwise the address lines are
		// joined.
		if (address.getExtras() != null
				&& address.getExtras().getString("display_name") != null) {
			formattedAddress = address.getExtras().getString("display_name");
		} else {
			// getMaxAddressLineIndex() is the index of the last line
			formattedAddress = "";
			// getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and ""
			// is returned. With three lines the max index is 2, which gives "a\nb\nc" with no
			// trailing newline.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				formattedAddress += address.getAddressLine(i);
				// prevent EOL if it's the last line
				if (i < address.getMaxAddressLineIndex()) {
					formattedAddress += "\n";
				}
			}
		}
		return formattedAddress;
	}

	/**
	 * This only fills the form fields; geoPlace receives the address and coordinates later, in
	 * clickSave.
	 */
	private void applyAddressSearchResult(Address address) {
		findViewById(R.id.searchResultsWrapper).setVisibility(View.GONE);
		((EditText) findViewById(R.id.address)).setText(formatAddress(address));
		((EditText) findViewById(R.id.latitude)).setText(address.getLatitude()
				+ "");
		((EditText) findViewById(R.id.longitude)).setText(address
				.getLongitude() + "");
	}

	private void showPlaceTypeList() {
		// show placeTypeList
		findViewById(R.id.placeTypeListWrapper).setVisibility(View.VISIBLE);
		ViewGroup placeTypeList = (ViewGroup) findViewById(R.id.placeTypeList);
		// empty it
		placeTypeList.removeAllViews();

		LayoutInflater layoutInflater = getLayoutInflater();
		TextView tv;
		int i = 0;

		// load placeTypes from database if not already done
		if (placeTypes == null) {
			loadPlaceTypes();
		}

		// fill GUI with place-types
		for (PlaceType placeType : placeTypes) {
			tv = (TextView) layoutInflater.inflate(
					R.layout.item_select_placetype, null);
			tv.setText(placeType.getLabel().toUpperCase(
					CustomApplication.getLocale()));
			// The same index-as-id scheme as the address results, so placeTypes.get(v.getId())
			// finds the chosen type.
			tv.setId(i++);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyPlaceType(placeTypes.get(v.getId()));
				}
			});
			placeTypeList.addView(tv);
		}

		// add a cancel option
		tv = (TextView) layoutInflater.inflate(R.layout.item_select_placetype,
				null);
		tv.setText(" - annuler - ");
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.placeTypeListWrapper).setVisibility(
						View.GONE);
			}
		});
		placeTypeList.addView(tv);
	}

	/**
	 * Unlike the text fields, the place type is written to geoPlace at once, not at save time.
	 */
	private void applyPlaceType(PlaceType placeType) {
		((TextView) findViewById(R.id.btnPlaceType)).setText(placeType
				.getLabel());
		geoPlace.setPlaceType(placeType);
		findViewById(R.id.placeTypeListWrapper).setVisibility(View.GONE);
	}

	public void clickLocateOnMap(View view) {
		// The current field values are passed so the map starts at the entered point; unparsable
		// fields send 0, 0.
		double[] latlng = getCurrentLatLng();

		Intent intent = new Intent(this, LocatePointMapActivity.class);
		intent.putExtra("journeyId", journeyId);
		intent.putExtra("latitude", latlng[0]);
		intent.putExtra("longitude", latlng[1]);
		startActivityForResult(intent, REQUEST_LOCATE_POINT_ON_MAP);
	}

	public void clickChangePlaceType(View view) {
		showPlaceTypeList();
	}

	/** Called when the user clicks the 'save' button */
	public void clickSave(View view) {
		String name = ((EditText) findViewById(R.id.name)).getText().toString();
		// valeurs non necessairement controlees
		String address = ((EditText) findViewById(R.id.address)).getText()
				.toString();
		String desc = ((EditText) findViewById(R.id.description)).getText()
				.toString();
		String contact = ((EditText) findViewById(R.id.contact)).getText()
				.toString();

		// Invalid or empty coordinates are saved as 0, 0 because of the fallback in
		// getCurrentLatLng.
		double latlng[] = getCurrentLatLng();

		// utilisation des donnees entrees par l'utilisateur
		geoPlace.setName(name);
		geoPlace.setAddress(address);
		geoPlace.setDescription(desc);
		geoPlace.setContact(contact);
		geoPlace.setLatitude(latlng[0]);
		geoPlace.setLongitude(latlng[1]);

		// base de donnees
		Model model = new Model(this);
		model.openDB();
		if (action == ADD) {
			// The id returned by insertGeoPlace is narrowed to int and sent back as "newPlaceId".
			// AddMultiplePlacesMapActivity reads it to reload and draw the new place.
			int placeId = (int) model.insertGeoPlace(geoPlace);
			// The relation row is written only when the caller supplied a journey id.
			if (journeyId != -1) {
				model.insertGeoPlaceJourneyRelation(placeId, journeyId);
			}
			setResult(RESULT_OK, new Intent().putExtra("newPlaceId", placeId));
		} else if (action == EDIT) {
			model.updateGeoPlace(geoPlace);
			setResult(RESULT_OK);
		}
		// The name is not checked, so an empty name is saved as is. The database is closed before
		// the activity finishes in both modes.
		model.closeDB();
		finish();
	}

	/** Called when the user clicks the 'searchAddress' button */
	public void clickSearchAddress(View view) {
		EditText addressField = ((EditText) findViewById(R.id.address));
		searchAddress(addressField);
	}

	/** Called when the user clicks the 'cancel' button */
	public void clickCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
