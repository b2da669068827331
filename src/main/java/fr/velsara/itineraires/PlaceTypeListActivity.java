/*
 * Shows the stored place types and starts AddEditPlaceTypeActivity to add or edit one.
 * loadPlaceTypes reads the types from a Model into the placeTypes field, and CustomAdapter reads
 * that field on every call, so refreshing only means replacing the field and notifying the
 * adapter. The "action" extra tells the editor ADD or EDIT; an edit also passes the type id in the
 * "id" extra, taken from the clicked row's view ID.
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
import fr.velsara.itineraires.models.data.PlaceType;

import java.util.List;

/**
 * Lists every stored place type. Tapping a row opens the editor for that type, and the list is
 * reloaded whenever the editor returns RESULT_OK.
 */
public class PlaceTypeListActivity extends Activity {
	private ListView listView;
	private List<PlaceType> placeTypes;
	private static final int REQUEST_ADD_PLACETYPE = 1;
	private static final int REQUEST_EDIT_PLACETYPE = 2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_placetype_list);

		// Must run before setAdapter, because the adapter's getCount reads placeTypes, which stays
		// null until this fills it.
		loadPlaceTypes();

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new CustomAdapter(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes lead to a reload; a cancelled editor leaves the list as it was.
		if ((requestCode == REQUEST_EDIT_PLACETYPE || requestCode == REQUEST_ADD_PLACETYPE) && resultCode == RESULT_OK) {
			// The reload puts a new list object in the field, and the adapter reads the field at
			// each call, so notifyDataSetChanged is enough to redraw.
			loadPlaceTypes();
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Each call opens its own Model, takes the list and closes the base again, so no connection is
	 * held between reloads.
	 */
	private void loadPlaceTypes() {
		Model model = new Model(this);
		model.openDB();
		placeTypes = model.getPlaceTypeList();
		model.closeDB();
	}

	public void clickAddPlaceType(View addView) {
		Intent i = new Intent(this, AddEditPlaceTypeActivity.class);
		i.putExtra("action", AddEditPlaceTypeActivity.ADD);
		startActivityForResult(i, REQUEST_ADD_PLACETYPE);
	}

	/* The item view ID is the place type ID, so the click gives the type to edit */
	private View.OnClickListener onClickPlaceType = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(PlaceTypeListActivity.this, AddEditPlaceTypeActivity.class);
			i.putExtra("action", AddEditPlaceTypeActivity.EDIT);
			i.putExtra("id", v.getId());
			startActivityForResult(i, REQUEST_EDIT_PLACETYPE);
		}
	};

	public class ViewHolder {
		public TextView label;
		public View color;
	}

	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public CustomAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return placeTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return placeTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The stored type id, not the row position.
			return placeTypes.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Only a newly inflated row gets the click listener and holder; a recycled row keeps
			// both, so only its label, color and ID are refreshed below.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_placetype, null);
				convertView.setOnClickListener(onClickPlaceType);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.label);
				holder.color = convertView.findViewById(R.id.color);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PlaceType placeType = placeTypes.get(position);
			// The row ID carries the place type ID that onClickPlaceType reads.
			convertView.setId(placeType.getId());
			holder.label.setText(placeType.getLabel());
			holder.color.setBackgroundColor(placeType.getColor());

			return convertView;
		}
	}
}
