package fr.velsara.itineraires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.commons.utils.DBUtils;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.params.CustomApplication;

import java.util.ArrayList;

public class JourneyListActivity extends BaseActivity {

	private static final int REQUEST_ADD_JOURNEY = 1;
	private static final int REQUEST_EDIT_JOURNEY = 1;

	private ListView listView;
	private ArrayList<Journey> journeys;

	private View.OnClickListener onClickJourney = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// récupère l'ID du parcours cliqué
			int journeyId = v.getId();
			
			// lancement de l'activité
			Intent intent = new Intent(JourneyListActivity.this, JourneyActivity.class);
			intent.putExtra("journeyId", journeyId);
			startActivity(intent);
		}
	};

	// --------------- Initialisation de la page ------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_list);

		// charge les données
		loadJourneys();

		// initialisation du ListView
		listView = (ListView) findViewById(R.id.listView); // récupère le composant ListView de la page
		listView.setAdapter(new CustomAdapter(this));      // affecte le ListView à la liste des parcours
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return triggers a reload. A cancelled add or edit leaves the list as it
		// is.
		if ((requestCode == REQUEST_ADD_JOURNEY || requestCode == REQUEST_EDIT_JOURNEY) && resultCode == RESULT_OK) {
			// les données ont été mises à jour mais il faut refaire la requête
			refreshList();
		}
	}

	private void loadJourneys() {
		// charge les données de la DB
		Model model = new Model(this); // instancie le modèle des données
		model.openDB();                // ouvre la DB pour lecture/écriture

		// récupère la liste des parcours
		journeys = model.getJourneyList();

		model.closeDB();               // ferme la DB
	}
	
	/**
	 * The adapter reads the journeys field, which loadJourneys replaces, so notifying redraws from
	 * the new list.
	 */
	private void refreshList() {
		// relit la liste des parcours
		loadJourneys();

		// mise à jour de la liste
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
	
	// --------------- Actions sur les boutons ------------------------------------

	public void clickAddJourney(View view) {
		Intent intent = new Intent(this, AddEditJourneyActivity.class);
		// The journey editor reuses JourneyActivity's ADD and EDIT action values.
		intent.putExtra("action", JourneyActivity.ADD);
		
		startActivityForResult(intent, REQUEST_ADD_JOURNEY);
	}

	public void clickPlayJourney(View view) {
		// récupération de l'ID de la ligne du parcours
		View layout1 = (View) view.getParent();
		View layout2 = (View) layout1.getParent();
		// The clicked button is two levels below the row, and getView set that row's id to the
		// journey id. The edit and delete handlers rely on the same nesting.
		int id = layout2.getId();
		
		// lancement de l'activité
		Intent intent = new Intent(this, InteractiveJourneyActivity.class);
		intent.putExtra("journeyId", id);
		
		startActivity(intent);
	}
	
	public void clickEditJourney(View view) {
		// récupération de l'ID de la ligne du parcours
		View layout1 = (View) view.getParent();
		View layout2 = (View) layout1.getParent();
		int id = layout2.getId();
		
		// lancement de l'activité pour modifier le parcours
		Intent intent = new Intent(this, AddEditJourneyActivity.class);
		intent.putExtra("action", JourneyActivity.EDIT);
		intent.putExtra("id", id);
		
		startActivityForResult(intent, REQUEST_EDIT_JOURNEY);
	}

	public void clickDeleteJourney(View view) {
		// récupération de l'ID de la ligne du parcours
		View layout1 = (View) view.getParent();
		View layout2 = (View) layout1.getParent();
		// Final so the confirmation listener can capture it. The delete only runs on "Oui".
		final int id = layout2.getId();
		
		// fenêtre modale pour confirmer la suppression
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Suppression du parcours")
        .setMessage("Êtes-vous sûr(e) de vouloir supprimer ce parcours ?")
         
        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            // Reloads after deleting so the adapter no longer shows the removed journey.
            public void onClick(DialogInterface dialog, int which) {
            	Model model = new Model(JourneyListActivity.this);
            	model.openDB();

            	model.deleteJourney(id);
            	
            	model.closeDB();
            	
                // mise à jour de la liste des parcours
                refreshList();
            }
        })
        .setNegativeButton("Non", null)
        .show();
	}
	
	public void clickBackupDB(View view) {
		DBUtils.backupDB(this, "itineraires.db", "itineraires.db");
	}

	// --------------- Pour l'affichage de la liste ------------------------------------
	
	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CustomAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return journeys.size();
		}

		@Override
		public Object getItem(int position) {
			return journeys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return journeys.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_journey, null);
				
				convertView.setOnClickListener(onClickJourney);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.description = (TextView) convertView.findViewById(R.id.description);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows get the journey id reassigned so the clicks and button handlers read
			// the right journey.
			Journey journey = (Journey) getItem(position);

			// mise à jour des infos
			convertView.setId(journey.getId());

			// nom du parcours
			holder.name.setText(journey.getName().toUpperCase(CustomApplication.getLocale()));

			// description (optionnelle)
			if (journey.getDescription() == null || journey.getDescription().equals("")) {
				// A null or empty description hides the field. The else branch makes it visible
				// again, because the recycled view may have been hidden.
				holder.description.setVisibility(View.GONE);
			} else {
				holder.description.setText(journey.getDescription());
				holder.description.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	public class ViewHolder {
		public TextView name;
		public TextView description;
	}
}
