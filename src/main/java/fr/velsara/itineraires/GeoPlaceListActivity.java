/*
 * Lists every stored place by name and opens the add/edit screen, either to add a new place or to
 * edit a tapped row. When that screen returns RESULT_OK, the list is reloaded from the database.
 * loadGeoPlaces replaces the geoPlaces list that the adapter reads, so a reload must be followed
 * by notifyDataSetChanged. Each row's view ID is set to its place ID, which the shared click
 * listener passes on as "id".
 */
package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;

import java.util.ArrayList;

public class GeoPlaceListActivity extends Activity {
	private ListView listView;
	private ArrayList<GeoPlace> geoPlaces;
	private static final int REQUEST_ADD_PLACE = 1;
	private static final int REQUEST_EDIT_PLACE = 1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geoplace_list);
		
		// Load all places into memory
		loadGeoPlaces();
		
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(new CustomAdapter(this));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled add or edit, leaves the list and the database read
		// as they were.
		if((requestCode == REQUEST_EDIT_PLACE || requestCode == REQUEST_ADD_PLACE) && resultCode == RESULT_OK) {
			loadGeoPlaces();
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Assigns a new list instead of editing the old one; onCreate runs it before the adapter
	 * exists, and later calls need notifyDataSetChanged to show the change.
	 */
	private void loadGeoPlaces() {
		Model model = new Model(this);
		model.openDB();
		geoPlaces = model.getGeoPlaceList();
		model.closeDB();
	}
	
	public void clickAddPlace(View addView) {
		Intent i = new Intent(this, AddEditPlaceActivity.class);
		i.putExtra("action", AddEditPlaceActivity.ADD);
		startActivityForResult(i, REQUEST_ADD_PLACE);
	}
	
	/* The item view ID is the place ID, so the click gives the place to edit */
	private View.OnClickListener onClickGeoPlace = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
	    	int id = v.getId();
			
			Intent i = new Intent(GeoPlaceListActivity.this, AddEditPlaceActivity.class);
			i.putExtra("action", AddEditPlaceActivity.EDIT);
			i.putExtra("id", id);
			startActivityForResult(i, REQUEST_EDIT_PLACE);
	    }
	};
	
	public class ViewHolder {
		public TextView name;
	}
	
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public CustomAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return geoPlaces.size();
		}

		@Override
		public Object getItem(int position) {
			return geoPlaces.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the place's database ID rather than its position in the list.
			return geoPlaces.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			ViewHolder holder;
			
			// A recycled row already has its click listener, its hidden buttons and its holder, so
			// only the name and view ID are rebound below.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_geoplace, null);
				convertView.setOnClickListener(onClickGeoPlace);
				// The row's journey buttons have no handler on this screen
				convertView.findViewById(R.id.btnSetStartingPlace).setVisibility(View.GONE);
				convertView.findViewById(R.id.btnDelete).setVisibility(View.GONE);
				// Hold reference of different subviews for better performances
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GeoPlace geoPlace = geoPlaces.get(position);
			// Rebinding the view ID on every call keeps a recycled row pointing at the place it
			// now shows.
			convertView.setId(geoPlace.getId());
			holder.name.setText(geoPlace.getName());
			
			return convertView;
		}

	}
}
