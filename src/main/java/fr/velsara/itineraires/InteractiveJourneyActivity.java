package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.Journey;
import fr.velsara.itineraires.utils.JourneyUtils;

import java.util.List;

public class InteractiveJourneyActivity extends Activity {

	private ListView listView;
	/**
	 * -1 when the starting intent carries no journeyId extra.
	 */
	private int journeyId;
	private Journey journey;
	private List<GeoPlace> places;
	
	private View.OnClickListener onClickPlace = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleCheckPlace(v.getId());
		}
	};

	private View.OnClickListener onClickGetDirections = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// récupération de l'ID
			View row = (View) v.getParent().getParent().getParent(); 
			// The directions button sits three levels below the row view, whose id was set to the
			// place id in getView; changing the item layout nesting changes which view this reads.
			int placeId = row.getId();
			
			// lancement de l'activité
			Intent intent = new Intent(InteractiveJourneyActivity.this, DirectionsActivity.class);
			intent.putExtra("placeId", placeId);
			startActivity(intent);
		}
	};

	// --------------- Initialisation ------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interactive_journey);
		
		// récupère l'ID du parcours courant
		journeyId = getIntent().getIntExtra("journeyId", -1);
		
		// charge les données du parcours courant
		boolean dataLoaded = loadData();
		
		// si les données ont bien été chargées
		if (dataLoaded) {
	    	// mise à jour des valeurs à afficher dans les TextView de la page
	    	((TextView) findViewById(R.id.title)).setText(journey.getName());
	    	((TextView) findViewById(R.id.numPlaces)).setText(places.size() + "");
	    	((TextView) findViewById(R.id.totalDistance)).setText(JourneyUtils.formatTourDistance(journey.getTotalDistance()));
	    	((TextView) findViewById(R.id.totalDuration)).setText(JourneyUtils.formatTourDuration(journey.getTotalDuration()));
	    	
	    	// mise à jour des stats
	    	updateJourneyStats();
	
	    	// initialisation du ListView
			listView = (ListView) findViewById(R.id.listView); // récupère le composant ListView de la page
			listView.setAdapter(new CustomAdapter(this));      // affecte le ListView à la liste des lieux
		}
	}

	/**
	 * Loads the journey and its places, then closes the DB. With no places it shows a message and
	 * finishes, and returns false so onCreate skips the UI setup.
	 */
	private boolean loadData() {
		// charge les données de la DB
		Model model = new Model(this);   // instancie le modèle des données
		model.openDB();                  // ouvre la DB pour lecture/écriture

		// charge le parcours courant et ses lieux
		journey = model.getJourney(journeyId, true);
		places = journey.getGeoPlaces();
		
		model.closeDB();                 // ferme la DB
		
		boolean dataLoaded = true;
		
		// erreur si aucun lieu n'est dans le parcours 
		if (places == null || places.size() == 0) {
			dataLoaded = false;
			
			String text = getString(R.string.you_must_create_places_first);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			
			// finish() does not stop onCreate. The caller relies on the returned false to avoid
			// reading an empty list.
			finish();
		}
		
		return dataLoaded;
	}


	/**
	 * Recomputes the remaining place count and distance from the current checked flags. It reads
	 * places.get(0), so it must only run with at least one place.
	 */
	private void updateJourneyStats() {
		int numPlaces = places.size();
		
		// mise à jour du nombre de lieu restant
		((TextView) findViewById(R.id.numPlacesLeft)).setText("" + getNumPlaceLeft());
		
		// mise à jour de la distance restante
		double distanceLeft = journey.getTotalDistance();
		double durationLeft = journey.getTotalDuration();
		
		GeoPlace placePrev = null;
		boolean isPreviousDeactivated = false;
		
		// A checked first place starts the chain, so the 0→1 segment is subtracted when place 1 is
		// also checked.
		if (places.get(0).isChecked()) {
			isPreviousDeactivated = true;
		}
		
		// Only a segment whose two ends are both checked is deducted. Example: A, B, C, D with B
		// and C checked and A→B=2, B→C=3, C→D=4 gives 9−3=6 left.
		for (int i = 1; i < numPlaces; i++) {
			placePrev = places.get(i - 1);
			GeoPlace placeCurrent = places.get(i);
			
			// A checked place next to an unchecked one removes no distance; two checked neighbours
			// are needed.
			if (isPreviousDeactivated && placeCurrent.isChecked()) {
				distanceLeft -= placePrev.distanceTo(placeCurrent);
				// TODO: calculer la durée restante
			}
			
			isPreviousDeactivated = placeCurrent.isChecked();
		}
		
    	String distanceLeftStr = JourneyUtils.formatTourDistance(distanceLeft);
    	((TextView) findViewById(R.id.distanceLeft)).setText(distanceLeftStr);
    	
    	// TODO: mettre à jour la textview de la durée
		
	}
	
	/**
	 * Number of places not yet checked. Example: 5 places with 2 checked gives 3.
	 */
	private int getNumPlaceLeft() {
		int numLeft = places.size();
		
		for (GeoPlace p : places) {
			if (p.isChecked()) {
				numLeft--;
			}
		}
		
		return numLeft;
	}
	
	/**
	 * Linear search by id. Returns null when no place has that id.
	 */
	private GeoPlace getPlaceById(int id) {
		GeoPlace result = null;
		
		for (GeoPlace p : places) {
			if (p.getId() == id) {
				result = p;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the new state to the DB first, then mirrors it on the in-memory place so the list and
	 * stats match without a reload.
	 */
	private void toggleCheckPlace(int placeId) {
		GeoPlace place = getPlaceById(placeId);
		boolean check = ! place.isChecked();
		
		// met à jour la DB
		Model model = new Model(this);
		model.openDB();
		model.updateGeoPlaceJourneyRelation(placeId, journeyId, check);
		model.closeDB();
		
		// met à jour l'objet local
		place.setChecked(check);
		
		refreshList();
	}
	
	/**
	 * The adapter reads the places field directly, so notifying is enough to redraw after
	 * in-memory changes.
	 */
	private void refreshList() {
		// met à jour la list
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		
		// met à jour les stats du parcours
		updateJourneyStats();
	}
	
	// --------------- Actions sur les boutons ------------------------------------

	public void clickReinitialize(View view) {
		// mise à jour de la DB
		Model model = new Model(this);
		model.openDB();
		
		// One DB connection serves the whole loop, and every place is unchecked both locally and
		// in the DB.
		for (GeoPlace p : places) {
			p.setChecked(false);
			model.updateGeoPlaceJourneyRelation(p.getId(), journeyId, false);
		}
		
		model.closeDB();

		// mise à jour de la liste
		refreshList();
	}

	public void clickViewOnMap(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("journeyId", journeyId);
		intent.putExtra("interactiveMode", true);
		
		startActivity(intent);
	}

	// --------------- Asynchronous ------------------------------------

	private class AsyncGetDistance implements Runnable {
		private GeoPlace from;
		private GeoPlace to;
		private TextView textView;

		public AsyncGetDistance(GeoPlace from, GeoPlace to, TextView textView) {
			this.from = from;
			this.to = to;
			this.textView = textView;
		}

		@Override
		public void run() {
			final double distance = from.distanceTo(to);

			// Views may only be touched on the UI thread, so the distance computed on the worker
			// thread is posted back. A recycled row's view is tagged with its new place, so a
			// thread started for its earlier position writes nothing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (textView.getTag() == to)
						textView.setText(JourneyUtils.formatTourDistance(distance));
				}
			});
		}
	}

	// --------------- Pour l'affichage de la liste ------------------------------------

	/** Classe pour l'adapter */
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
				convertView = layoutInflater.inflate(R.layout.item_interactive_geoplace, null);
				
				convertView.setOnClickListener(onClickPlace);

				holder = new ViewHolder();
				holder.rowWrapper = convertView.findViewById(R.id.rowWrapper);
				holder.icnChecked = (ImageView) convertView.findViewById(R.id.icnChecked);
				holder.position = (TextView) convertView.findViewById(R.id.position);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.distanceWrapper = convertView.findViewById(R.id.distanceWrapper);
				holder.distanceFromPrevious = (TextView) convertView.findViewById(R.id.distanceFromPrevious);
				holder.btnGetDirections = (ImageView) convertView.findViewById(R.id.btnGetDirections);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GeoPlace geoPlace = (GeoPlace) getItem(position);

			// mise à jour des infos
			convertView.setId(geoPlace.getId());

			// position et nom du lieu
			holder.position.setText("" + (position + 1));
			holder.name.setText(geoPlace.getName());

			// calcul de la distance au lieu précédent
			holder.distanceFromPrevious.setTag(geoPlace);
			if (position == 0) {
				// si c'est le premier élément, rien ne s'affiche
				holder.distanceWrapper.setVisibility(View.GONE);
			} else {
				// A reused view may have had this wrapper hidden as row 0, so it is shown again
				// explicitly.
				holder.distanceWrapper.setVisibility(View.VISIBLE);

				// récupère le lieu précédent
				GeoPlace previousPlace = places.get(position - 1);

				// lancement d'un thread pour calculer la distance et l'afficher	
				new Thread( new AsyncGetDistance(previousPlace, geoPlace, holder.distanceFromPrevious) ).start();
			}

			// mise à jour du fond et de la checkbox
			if (geoPlace.isChecked()) {
				holder.rowWrapper.setBackgroundResource(R.drawable.bg_light_hatched);
				holder.icnChecked.setImageResource(android.R.drawable.checkbox_on_background);
				
				// Both branches set or clear the strike-through because a recycled view keeps the
				// previous row's flags.
				holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.distanceFromPrevious.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else {
				holder.rowWrapper.setBackgroundResource(R.color.reactive_white_bg);
				holder.icnChecked.setImageResource(android.R.drawable.checkbox_off_background);
				
				holder.name.setPaintFlags(holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				holder.distanceFromPrevious.setPaintFlags(holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// clic sur l'icône pour obtenir l'itinéraire vers le lieu
			holder.btnGetDirections.setOnClickListener(onClickGetDirections);
			
			return convertView;
		}
	}

	public class ViewHolder {
		public View rowWrapper;
		public ImageView icnChecked;
		public TextView position;
		public TextView name;
		public TextView distanceFromPrevious;
		public View distanceWrapper;
		public ImageView btnGetDirections;
	}
}
