package fr.velsara.itineraires;

import static fr.velsara.itineraires.map.MapTestHelper.NO_TILES_SERVER;
import static fr.velsara.itineraires.map.MapTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.velsara.itineraires.map.CustomMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import us.ba3.me.Location;
import us.ba3.me.Location3D;

/** Address search in the place form and on the map screen, over the geocoder's gazetteer. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

	@Before
	public void noTilesServer() {
		System.setProperty(CustomMap.TILES_URL_PROPERTY, NO_TILES_SERVER);
	}

	@After
	public void bundledGazetteer() {
		System.clearProperty(GeocoderNominatim.GAZETTEER_PROPERTY);
	}

	/** Searches the query and returns the rows listed, once shown. */
	private static ViewGroup search(final Activity a, String query) throws Exception {
		((TextView) a.findViewById(R.id.address)).setText(query);
		a.findViewById(R.id.btnSearchAddress).performClick();
		waitFor("results", () -> a.findViewById(R.id.searchResultsWrapper).getVisibility() == View.VISIBLE);
		return (ViewGroup) a.findViewById(R.id.searchResults);
	}

	/** With the gazetteer unreadable, the search shows the toast and no list. */
	private static void assertSearchFails(final Activity a) throws Exception {
		System.setProperty(GeocoderNominatim.GAZETTEER_PROPERTY, "/nonexistent/gazetteer.csv");
		a.findViewById(R.id.btnSearchAddress).performClick();
		waitFor("toast", () -> a.getString(R.string.geocoding_service_unavailable).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.searchResultsWrapper).getVisibility());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void searchInPlaceForm() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditPlaceActivity.class)
				.putExtra("action", AddEditPlaceActivity.ADD);
		Activity form = Robolectric.buildActivity(AddEditPlaceActivity.class, intent).setup().get();

		// every town the query names is listed, then the cancel row; the one picked fills the form
		ViewGroup rows = search(form, "SAINT");
		assertEquals(3, rows.getChildCount());
		assertEquals("Saint-Étienne", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals(" - annuler - ", ((TextView) rows.getChildAt(2)).getText().toString());
		rows.getChildAt(1).performClick();
		assertEquals(View.GONE, form.findViewById(R.id.searchResultsWrapper).getVisibility());
		assertEquals("Saint-Malo", text(form, R.id.address));
		assertEquals("48.6493", text(form, R.id.latitude));
		assertEquals("-2.0257", text(form, R.id.longitude));

		// nothing found: only the cancel row, which closes the list and leaves the form as it was
		rows = search(form, "Atlantide");
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		assertEquals(View.GONE, form.findViewById(R.id.searchResultsWrapper).getVisibility());
		assertEquals("48.6493", text(form, R.id.latitude));

		assertSearchFails(form);
	}

	@Test
	public void searchOnMapScreen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocatePointMapActivity.class);
		Activity screen = Robolectric.buildActivity(LocatePointMapActivity.class, intent).setup().get();
		CustomMap map = (CustomMap) screen.findViewById(R.id.map);

		// the town picked becomes the point, and the map moves to it
		ViewGroup rows = search(screen, "vezelay");
		assertEquals(2, rows.getChildCount());
		assertEquals("Vézelay", ((TextView) rows.getChildAt(0)).getText().toString());
		rows.getChildAt(0).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.searchResultsWrapper).getVisibility());
		Location3D camera = map.getLocation3D();
		assertEquals(47.466, camera.latitude, 1e-9);
		assertEquals(3.7489, camera.longitude, 1e-9);
		Location point = map.getDynamicMarker("current_point", "current_point").location;
		assertEquals(47.466, point.latitude, 1e-9);

		assertSearchFails(screen);

		// validate returns the point found
		screen.findViewById(R.id.btnValidate).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(3.7489, shadowOf(screen).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
	}
}
