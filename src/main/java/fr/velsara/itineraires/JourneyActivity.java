package fr.velsara.itineraires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.utils.JourneyUtils;

import java.util.List;

public class JourneyActivity extends BaseActivity {

	/**
	 * The codes must stay distinct so onActivityResult can tell an add from an edit or a search.
	 */
	private static final int REQUEST_ADD_PLACE = 1;
	private static final int REQUEST_EDIT_PLACE = 2;
	private static final int REQUEST_ADD_MULTIPLE_PLACES = 3;
	private static final int REQUEST_FIND_ITINERARY = 4;
	
	/**
	 * Public because JourneyListActivity passes them as the "action" extra as well.
	 */
	public static final int ADD = 1;
	public static final int EDIT = 2;

	private ListView listView;

	private int journeyId;
	private Journey journey;
	private List<GeoPlace> places;
	
	private int firstPlaceId;
	private boolean hasAtLeastOnePlace;

	private View.OnClickListener onClickPlace = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// récupère l'ID du lieu cliqué
			int placeId = v.getId();
			
			// lancement de la fenêtre modale pour entrer les données du lieu
			Intent intent = new Intent(JourneyActivity.this, AddEditPlaceActivity.class);
			// EDIT together with the place id and the journey id opens the add/edit screen in edit
			// mode for this row's place.
			intent.putExtra("action", EDIT);
			intent.putExtra("id", placeId);
			intent.putExtra("journeyId", journeyId);
			
			startActivityForResult(intent, REQUEST_EDIT_PLACE);
		}
	};

	private View.OnLongClickListener onLongClickPlace = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			return false;
		}
	};
	
	// --------------- Initialisation ------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey);

		// -1 when the intent carries no journeyId extra.
		journeyId = getIntent().getIntExtra("journeyId", -1);

		// charge les données
		loadData();
		
		// mise à jour des infos sur le parcours
		updateJourneyInfos();
		
    	// mise à jour du titre
		((TextView) findViewById(R.id.title)).setText(journey.getName());

    	// initialisation du ListView
		listView = (ListView) findViewById(R.id.listView); // récupère le composant ListView de la page
		listView.setAdapter(new CustomAdapter(this));      // affecte le ListView à la liste des lieux
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from one of the four requests reloads anything. Cancelled
		// screens leave the list as it is.
		if ((requestCode == REQUEST_ADD_PLACE || requestCode == REQUEST_FIND_ITINERARY || requestCode == REQUEST_ADD_MULTIPLE_PLACES || requestCode == REQUEST_EDIT_PLACE) && resultCode == RESULT_OK) {

			// si une donnée a été ajoutée
			if (requestCode == REQUEST_ADD_PLACE || requestCode == REQUEST_ADD_MULTIPLE_PLACES) {
				// si un lieu a été rajouté, il faut recalculer la distance et le temps du parcours
				resetJourneyInfos();

				((TextView) findViewById(R.id.btnViewOnMap)).setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.btnFindItinerary)).setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.btnPlayJourney)).setTextColor(Color.BLACK);
			}

			// les données ont été mises à jour mais il faut refaire la requête
			refreshList();

			// mise à jour des infos sur le parcours
			updateJourneyInfos();
		}
	}

	/**
	 * Reloads the journey and replaces the places list. firstPlaceId is only assigned when at
	 * least one place exists.
	 */
	private void loadData() {
		// charge les données de la DB
		Model model = new Model(this); // instancie le modèle des données
		model.openDB();                // ouvre la DB pour lecture/écriture

		// récupère le journey et ses lieux
		journey = model.getJourney(journeyId, true);
		places = journey.getGeoPlaces();

		model.closeDB();               // ferme la DB
		
		// mise à jour du premier lieu
		if (places.size() > 0) {
			firstPlaceId = places.get(0).getId();
			hasAtLeastOnePlace = true;
		}
		else {
			// cas où aucun lieu n'est encodé
			
			hasAtLeastOnePlace = false;

			// This runs on every reload of an empty journey, so the message and grey buttons
			// reappear after each refresh.
			Toast.makeText(this, R.string.journey_is_empty_should_add_places, Toast.LENGTH_SHORT).show();
			
			((TextView) findViewById(R.id.btnViewOnMap)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.btnFindItinerary)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.btnPlayJourney)).setTextColor(Color.GRAY);

		}
	}

	private void updateJourneyInfos() {
    	// mise à jour des valeurs à afficher dans les TextView de la page
    	((TextView) findViewById(R.id.numPlaces)).setText(places.size() + "");
    	((TextView) findViewById(R.id.totalDistance)).setText(JourneyUtils.formatTourDistance(journey.getTotalDistance()));
    	((TextView) findViewById(R.id.totalDuration)).setText(JourneyUtils.formatTourDuration(journey.getTotalDuration()));

	}
	
	/**
	 * Refetches from the DB before notifying, because adds and edits happen in other activities.
	 */
	private void refreshList() {
		// relit les lieux associés à ce parcours
		loadData();

		// mise à jour de la liste
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Rotates the stored order so the chosen place becomes 0 and the order wraps around. Example:
	 * with A, B, C, D and C chosen, orders become C=0, D=1, A=2, B=3. If the id is not found,
	 * fromIndex stays 0 and the order is rewritten unchanged.
	 */
	private void setStartingPlace(int placeId) {
		int numPlaces = places.size();
		int fromIndex = 0;

		// recherche de l'index du lieu de départ
		int i = 0;

		for (GeoPlace p : places) {
			if (p.getId() == placeId) {
				fromIndex = i;
				break;
			}

			i++;
		}

		// mise à jour de la DB
		Model model = new Model(this); // instancie le modèle des données
		model.openDB();                // ouvre la DB pour lecture/écriture

		// mise à jour de la position
		int orderInJourney = 0;

		// mise à jour des lieux après le lieu sélectionné
		for (i = fromIndex; i < numPlaces; i++) {
			// Places from the chosen one to the end take the first order values.
			int nextPlaceId = places.get(i).getId();
			model.updateGeoPlaceJourneyRelation(nextPlaceId, journeyId, orderInJourney++);
		}

		// mise à jour des lieux avant le lieu sélectionné
		for (i = 0; i < fromIndex; i++) {
			// The places before the chosen one follow, keeping their relative order.
			int nextPlaceId = places.get(i).getId();
			model.updateGeoPlaceJourneyRelation(nextPlaceId, journeyId, orderInJourney++);
		}

		model.closeDB();

		// mise à jour de la liste
		refreshList();
	}

	/**
	 * Zeroes the distance and duration on the in-memory journey and persists them in the same
	 * step.
	 */
	private void resetJourneyInfos() {
		journey.setTotalDistance(0);
		journey.setTotalDuration(0);

		Model model = new Model(this); // instancie le modèle des données
		model.openDB();                // ouvre la DB pour lecture/écriture

		model.updateJourney(journey);

		model.closeDB();
	}

	// --------------- Actions sur les boutons ------------------------------------

	public void clickAddNewPlace(View view) {
		// lancement de l'activité pour ajouter un lieu
		Intent intent = new Intent(this, AddEditPlaceActivity.class);
		intent.putExtra("action", ADD);
		intent.putExtra("journeyId", journeyId);
		
		startActivityForResult(intent, REQUEST_ADD_PLACE);
	}

	public void clickAddMultiplePlaces(View view) {
		
		// lancement de l'activité pour afficher la carte et ajouter plusieurs lieux
		Intent intent = new Intent(this, AddMultiplePlacesMapActivity.class);
		intent.putExtra("journeyId", journeyId);

		startActivityForResult(intent, REQUEST_ADD_MULTIPLE_PLACES);
	}

	public void clickAddExistingPlace(View view) {
		// TODO: lancer l'activité pour afficher les lieux déjà existants

	}
	
	public void clickDeletePlace(View view) {
		// récupération de l'ID du lieu à supprimer
		View parent1 = (View) view.getParent();
		View parent2 = (View) parent1.getParent();
		// The button's grandparent is the row whose id getView set to the place id.
		final int id = parent2.getId();
		
		// fenêtre modale pour confirmer la suppression
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Suppression du lieu")
        .setMessage("Êtes-vous sûr(e) de vouloir supprimer ce lieu ?")
         
        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            // The captured id must be final to be used inside this listener.
            public void onClick(DialogInterface dialog, int which) {
            	Model model = new Model(JourneyActivity.this); // instancie le modèle des données
				model.openDB();                          // ouvre la DB pour lecture/écriture
				
				model.deleteGeoPlaceJourneyRelation(id, journeyId);
				
				// remet à 0 les statistiques du parcours 
				journey.setTotalDistance(0);
				// After a removal the stored totals no longer match the places, so they are reset
				// and saved.
				journey.setTotalDuration(0);
				model.updateJourney(journey);

				model.closeDB();                         // ferme la DB

				// met à jour la liste
				refreshList();
				
				// mise à jour des infos sur le parcours
				updateJourneyInfos();
            }
        })
        .setNegativeButton("Non", null)
        .show();
	}
	
	public void clickSetStartingPlace(View view) {
		// récupération de l'ID du lieu à définir comme "place de départ"
		View parent1 = (View) view.getParent();
		View parent2 = (View) parent1.getParent();
		// Same two-level lookup as in clickDeletePlace. The order only changes after the user
		// confirms.
		final int id = parent2.getId();
		
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Changement du lieu de départ")
        .setMessage("Définir comme point de départ ?")
         
        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// met à jour la liste
    			setStartingPlace(id);
            }
        })
        .setNegativeButton("Non", null)
        .show();
	}
	
	public void clickFindItinerary(View view) {
		// lancement de l'activité pour trouver un itinéraire
		Intent intent = new Intent(this, FindItineraryActivity.class);
		intent.putExtra("journeyId", journeyId);
		// firstPlaceId holds the place at order 0 from the last load.
		intent.putExtra("firstPlaceId", firstPlaceId);
		
		startActivityForResult(intent, REQUEST_FIND_ITINERARY);
	}

	public void clickPlayJourney(View view) {
		// lancement de l'activité pour afficher le résultat en mode interactif
		Intent intent = new Intent(this, InteractiveJourneyActivity.class);
		intent.putExtra("journeyId", journeyId);
		
		startActivity(intent);
	}

	public void clickViewOnMap(View view) {
		// lancement de l'activité pour afficher la carte
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("journeyId", journeyId);
		
		startActivity(intent);
	}

	// --------------- Pour l'affichage de la liste ------------------------------------

	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CustomAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Object getItem(int position) {
			return places.get(position);
		}

		@Override
		public long getItemId(int position) {
			return places.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_geoplace, null);

				convertView.setOnClickListener(onClickPlace);

				holder = new ViewHolder();
				holder.position = (TextView) convertView.findViewById(R.id.position);
				holder.name = (TextView) convertView.findViewById(R.id.name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The view is recycled, so its id is rebound each time. onClickPlace reads it as the
			// place id. Position is shown 1-based.
			GeoPlace geoPlace = (GeoPlace) getItem(position);

			// mise à jour des infos
			convertView.setId(geoPlace.getId());

			// position et nom du lieu
			holder.position.setText("" + (position + 1));
			holder.name.setText(geoPlace.getName());

			return convertView;
		}
	}

	public class ViewHolder {
		public TextView position;
		public TextView name;
	}
}
