package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.PlaceType;

/**
 * Form to create or edit a place type: a label and a color picked in PickColorActivity.
 */
public class AddEditPlaceTypeActivity extends Activity {

	public static final int ADD = 1;
	public static final int EDIT = 2;

	public static final int REQUEST_PICK_COLOR = 1;

	private int action;
	/**
	 * the objet se place-holder pointing to the edited place-type in database
	 */
	private PlaceType placeType;
	/**
	 * Only used to retrieve the targeted placeType if used in edit action
	 */
	private int placeTypeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_placetype);

		action = getIntent().getIntExtra("action", ADD);

		// initialisations selon l'action
		if (action == ADD) {
			placeType = new PlaceType();
			// New types start with the picker's default color, so the swatch below always has a
			// color to show.
			placeType.setColor(PickColorActivity.DEFAULT_COLOR);
		} else {
			placeTypeId = getIntent().getIntExtra("id", -1);
			Model model = new Model(this);
			model.openDB();
			placeType = model.getPlaceType(placeTypeId, true);
			model.closeDB();

			((TextView) findViewById(R.id.label)).setText(placeType.getLabel());
		}
		// Runs for both actions and reflects the color currently held in memory.
		findViewById(R.id.color).setBackgroundColor(placeType.getColor());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == REQUEST_PICK_COLOR && resultCode == RESULT_OK) {
			// If no color comes back, the default replaces the previous color.
			int color = result.getIntExtra("color",
					PickColorActivity.DEFAULT_COLOR);
			// Kept in memory only. It is written on save, and cancel discards it.
			placeType.setColor(color);
			findViewById(R.id.color).setBackgroundColor(color);
		}
	}

	public void clickChangeColor(View view) {
		Intent intent = new Intent(this, PickColorActivity.class);
		intent.putExtra("color", placeType.getColor());
		startActivityForResult(intent, REQUEST_PICK_COLOR);
	}

	/** Called when the user clicks the 'save' button */
	public void clickSave(View view) {
		String label = ((EditText) findViewById(R.id.label)).getText()
				.toString();

		// verification des entrees de l'utilisateur
		if (label.equals("")) {
			Toast.makeText(this, R.string.please_enter_placetype_label,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// utilisation des donnees entrees par l'utilisateur
		placeType.setLabel(label);

		// base de donnees
		Model model = new Model(this);
		model.openDB();
		// finish() only schedules closing, so closeDB still runs. Other actions save nothing and
		// stay on screen.
		if (action == ADD) {
			model.insertPlaceType(placeType);
			setResult(RESULT_OK); // OK-> refresh list
			finish();
		} else if (action == EDIT) {
			model.updatePlaceType(placeType);
			setResult(RESULT_OK); // OK-> refresh list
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
