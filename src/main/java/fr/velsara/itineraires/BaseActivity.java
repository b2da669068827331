package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Base of the app's main screens. It carries the ways to the lists that no single screen owns:
 * every stored place and every place type (buttons of activity_journey_list).
 */
public class BaseActivity extends Activity {

	public void clickPlaceList(View view) {
		Intent intent = new Intent(this, GeoPlaceListActivity.class);
		startActivity(intent);
	}

	public void clickPlaceTypeList(View view) {
		Intent intent = new Intent(this, PlaceTypeListActivity.class);
		startActivity(intent);
	}
}
