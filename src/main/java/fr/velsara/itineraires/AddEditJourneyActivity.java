package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.Journey;

/**
 * Form that creates or edits a journey, chosen by the "action" extra. RESULT_OK tells the caller
 * to refresh.
 */
public class AddEditJourneyActivity extends Activity {

	public static final int ADD = 1;
	public static final int EDIT = 2;

	private static final int REQUEST_ADD_PLACE = 1;

	private int action;
	/**
	 * the objet se place-holder pointing to the edited journey in database
	 */
	private Journey journey;
	/**
	 * Only used to retrieve the targeted journey if used in edit action
	 */
	private int journeyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_journey);

		// A missing "action" extra falls back to ADD. Any value other than ADD takes the edit
		// path.
		action = getIntent().getIntExtra("action", ADD);

		// initialisations selon l'action
		if (action == ADD) {
			journey = new Journey();
		} else {
			// Kept as a field because loadJourney reads it again after returning from a child
			// activity.
			journeyId = getIntent().getIntExtra("id", -1);
			loadJourney();

			((TextView) findViewById(R.id.name)).setText(journey.getName());
			((TextView) findViewById(R.id.description)).setText(journey
					.getDescription());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads from the database whatever the result code, so the in-memory journey matches
		// what the child stored.
		if (requestCode == REQUEST_ADD_PLACE) {
			loadJourney();
		}
	}

	private void loadJourney() {
		Model model = new Model(this);
		model.openDB();
		journey = model.getJourney(journeyId, true);
		model.closeDB();
	}

	/** Called when the user clicks the 'save' button */
	public void clickSave(View view) {
		String name = ((EditText) findViewById(R.id.name)).getText().toString();

		// verification des entrees de l'utilisateur
		if (name.equals("")) {
			Toast.makeText(this, R.string.please_enter_journey_name,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// valeurs non necessairement controlees
		String desc = ((EditText) findViewById(R.id.description)).getText()
				.toString();

		// utilisation des donnees entrees par l'utilisateur
		journey.setName(name);
		journey.setDescription(desc);

		// base de donnees
		Model model = new Model(this);
		model.openDB();
		// finish() only schedules closing, so closeDB below still runs. An action other than ADD
		// or EDIT saves nothing and leaves the screen open.
		if (action == ADD) {
			model.insertJourney(journey);
			setResult(RESULT_OK);
			finish();
		} else if (action == EDIT) {
			model.updateJourney(journey);
			setResult(RESULT_OK);
			finish();
		}
		model.closeDB();
	}

	/** Called when the user clicks the 'cancel' button */
	public void clickCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
