/*
 * Entry screen of the app. On every creation it adds four columns to the "geoplace" table, then
 * either jumps straight to the journey list when a journey exists or hides the regular home so
 * only the first-journey prompt is left. Creating that first journey goes through
 * AddEditJourneyActivity, and a RESULT_OK reply opens the list. Two buttons back up and restore
 * the "itineraires.db" database.
 */
package fr.velsara.itineraires;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import fr.velsara.commons.utils.DBUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.params.CustomApplication;

public class MainActivity extends BaseActivity {

	private static final int ADD_FIRST_JOURNEY_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Model model = new Model(this);
		model.openDB();

		// Runs before hasAtLeastOneJourney so the schema is extended before any other query of
		// this launch.
		model.addColumnToTable("geoplace", "placetype_id", "INTEGER");
		model.addColumnToTable("geoplace", "description", "TEXT");
		model.addColumnToTable("geoplace", "address", "TEXT");
		model.addColumnToTable("geoplace", "contact", "TEXT");

		boolean hasAtLeastOneJourney = model.hasAtLeastOneJourney();

		model.closeDB();

		if (hasAtLeastOneJourney) {

			startJourneyListActivity();

		} else {

			findViewById(R.id.regularHome).setVisibility(View.GONE);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 

		if (requestCode == ADD_FIRST_JOURNEY_REQUEST) {

			if (resultCode == RESULT_OK) {

				startJourneyListActivity();

			}

		}

	}

	private void startJourneyListActivity() {

		Intent myIntent = new Intent(MainActivity.this, JourneyListActivity.class);
		// NEW_TASK with CLEAR_TASK empties the task first, so Back from the journey list does not
		// return to this screen.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);

	}

	public void clickCreateFirstJourney(View view) {

		Intent intent = new Intent(this, AddEditJourneyActivity.class);
		intent.putExtra("action", AddEditJourneyActivity.ADD);
		startActivityForResult(intent, ADD_FIRST_JOURNEY_REQUEST);

	}

	public void clickAllJourneys(View view) {

		Intent intent = new Intent(this, JourneyListActivity.class);
		startActivity(intent);

	}

	public void clickBackupDB(View view) {

		// The toast is shown right after the call, whatever backupDB did.
		DBUtils.backupDB(this, "itineraires.db", "itineraires.db");
		Toast.makeText(this, R.string.db_was_saved, Toast.LENGTH_SHORT).show();

	}

	public void clickRestoreDB(View view) {

		// The restored file is followed by a restart of the application through CustomApplication.
		DBUtils.restoreDB(this, "itineraires.db", "itineraires.db");

		((CustomApplication) getApplication()).restartApplication();

	}

}
