/*
 * Shows step-by-step directions from the user's current position to a place loaded from the
 * database by the "placeId" intent extra. onCreate binds and starts the GPS tracker service, and
 * the lifecycle callbacks drive the tracker once it is bound; until then they only record in
 * gpsShouldBeActive what onServiceConnected should do. Location updates pass an accuracy test, and
 * the first accepted fix starts a background OSRM route request. Its nodes go into roadNodes,
 * which the list adapter reads, and the list is refreshed on the UI thread.
 */
package fr.velsara.itineraires;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.itineraires.map.BetterGPSTracker;
import fr.velsara.itineraires.models.Model;
import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.utils.JourneyUtils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.bonuspack.routing.RoadNode;
import org.osmdroid.util.GeoPoint;

public class DirectionsActivity extends Activity {
	/**
	 * Accuracy limit in meters, compared strictly with Location.getAccuracy(), which reports
	 * meters.
	 */
	public static final long LOCATION_MAX_ACCURACY = 50;
	public static final long LOCATION_MAX_AGE = 10000; 
	/**
	 * Inaccurate fixes are refused while the refusal count is at most this value. With 10, the
	 * twelfth inaccurate fix since the last reset is accepted anyway, and the counter is then
	 * reset.
	 */
	private static final int MAX_NUM_REFUSED_LOCATIONS = 10; 
	private static final int REQUEST_GPS_SETTINGS = 0;
	private static long GPS_UPDATE_DELAY = 50;
	/**
	 * 1000 * 60 * 5 = 300000, five minutes in milliseconds, applied once a first fix has been
	 * accepted.
	 */
	private static long GPS_UPDATE_DELAY_AFTER_FIRST_LOCATION = 1000 * 60 * 5;
	
	private int placeId;
	private ListView directionsList;
	private GeoPlace place;
	private Road currentRoad;
	/**
	 * Starts empty so the adapter reports zero rows before any route arrives. The background
	 * thread replaces it as a whole.
	 */
	private List<RoadNode> roadNodes = new ArrayList<RoadNode>();
	/**
	 * Stays null until the first fix is accepted, and updateListener uses that null to detect the
	 * first location.
	 */
	private Location lastUserLocation;
	private boolean lastUserLocationWasInaccurate = false;
	private BetterGPSTracker gpsTracker;
	private boolean gpsBound = false;
	/**
	 * Records the wanted tracker state when a lifecycle callback runs before onServiceConnected.
	 */
	private boolean gpsShouldBeActive = false;
	private int numRefusedLocations = 0;
	/**
	 * True until the first route is shown, when the progress view is hidden and the list is
	 * created.
	 */
	private boolean firstDirections = true;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directions);
		
		placeId = getIntent().getIntExtra("placeId", -1);
		
		Model model = new Model(this);
		model.openDB();
		place = model.getGeoPlace(placeId, false);
		model.closeDB();
		
		((TextView) findViewById(R.id.title)).setText("Directions de MA POSITION vers " + place.getName());
		
		setupGPSTracker();
	}

	@Override
	public void onResume() {
		// The binding is asynchronous, so the tracker may still be null here and only the intent
		// is remembered.
		if (gpsBound) {
			gpsTracker.activate();
			gpsTracker.requestNewLocationUpdates();
			gpsTracker.setLocationUpdateListener(updateListener);
		} else {
			gpsShouldBeActive = true;
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (gpsBound) {
			gpsTracker.deactivate();
			gpsTracker.setLocationUpdateListener(null);
		} else {
			// Clearing the flag stops onServiceConnected from activating a tracker for a paused
			// activity.
			gpsShouldBeActive = false;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unbind the GPS tracker: onCreate always binds it, even if the connection never completed
		unbindService(gpsTrackerConnection);
		
		super.onDestroy();
	}
	
	private void setupGPSTracker() {
		L.main("setupGPSTracker");
		Intent gpsIntent = new Intent(this, BetterGPSTracker.class);
		gpsIntent.putExtra("gps_update_delay", GPS_UPDATE_DELAY);
		bindService(gpsIntent, gpsTrackerConnection, Context.BIND_AUTO_CREATE);
		// Starting the service as well as binding it keeps it alive on its own, not only while it
		// is bound.
		startService(gpsIntent);
	}
	
	private void initListView() {
		directionsList = (ListView) findViewById(R.id.directionsList);
		directionsList.setAdapter(new DirectionsAdapter(this));
	}
	
	private void updateDirections() {
		// The network routing request runs off the UI thread. currentRoad and roadNodes are
		// written here and read on the UI thread only after runOnUiThread posts the refresh.
		Thread directionsThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				RoadManager roadManager = new OSRMRoadManager();
				ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
				// Only reached after updateListener has set lastUserLocation, so it is non-null
				// here.
				points.add(new GeoPoint(lastUserLocation.getLatitude(), lastUserLocation.getLongitude()));
				points.add(new GeoPoint(place.getLatitude(), place.getLongitude()));
				currentRoad = roadManager.getRoad(points);
				roadNodes = currentRoad.mNodes;
				
				runOnUiThread(new Runnable() {					
					@Override
					public void run() { 
						refreshDirectionsList();						
					}
				});				
			}
		});
		directionsThread.start();
	}
	
	private void askForUpdateDirections() {
		L.main("ask for updateDirections");
	}
	
	private ServiceConnection gpsTrackerConnection = new ServiceConnection() {		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			gpsTracker.removeLocationUpdateListener();
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BetterGPSTracker.GPSTrackerBinder binder = (BetterGPSTracker.GPSTrackerBinder) service;
			gpsTracker = binder.getService();
			gpsBound = true;
			// The tracker's own filtering is switched off because updateListener applies its own
			// accuracy test.
			gpsTracker.setFilterLocations(false);
			
			// Applies an onResume that happened before the binding completed.
			if (gpsShouldBeActive) {
				gpsTracker.activate();
				gpsTracker.setLocationUpdateListener(updateListener);
			}
		}
	};	
	
	private BetterGPSTracker.LocationUpdateListener updateListener = new BetterGPSTracker.LocationUpdateListener() {	
		@Override
		public void onAttach(Context context) {	
		}
		
		@Override
		public void onLocationUpdate(Location location) {
			boolean isAccurateEnough = isLocationAccurate(location);
			
			// Reset on every update, including refused ones, so it describes only the latest fix.
			lastUserLocationWasInaccurate = false;

			// A fix with accuracy 30 is accepted at once. A fix with accuracy 80 is accepted only
			// after 11 refusals, and then it triggers the warning toast.
			if (isAccurateEnough || numRefusedLocations > MAX_NUM_REFUSED_LOCATIONS) {
				boolean isFirstLocation = lastUserLocation == null;
				lastUserLocation = location;

				if (!isAccurateEnough) {
					lastUserLocationWasInaccurate = true;
					showInaccurateLocationAlert();
				}

				if (numRefusedLocations > MAX_NUM_REFUSED_LOCATIONS) {
					numRefusedLocations = 0;
				}

				// A route is requested only for the first accepted fix. Later fixes just slow the
				// tracker down.
				if (isFirstLocation) {
					L.main(lastUserLocation);
					updateDirections();
				} else {
					// Once we have the first location, we increase the delay between location updates
					gpsTracker.setUpdateDelay(GPS_UPDATE_DELAY_AFTER_FIRST_LOCATION);
					askForUpdateDirections();
				}
			} else {
				L.main("localisation pas assez précise");
				
				numRefusedLocations++;
			}
		}
		
		private void showInaccurateLocationAlert() {
			Toast.makeText(DirectionsActivity.this, "L'application n'a pas pu vous localiser avec précision (> 50 m). Pour de meilleurs résultats, veuillez activer la localisation \"haute précision\" (GPS) et vous assurer que vous vous trouvez dans un endroit où la couverture GPS est correcte.", Toast.LENGTH_LONG).show();
		}		
	};
	
	private boolean isLocationAccurate(Location location) {
		// Strict comparison, so an accuracy of exactly 50 is refused.
		return (location.getAccuracy() < LOCATION_MAX_ACCURACY);
	}
	
	private void refreshDirectionsList() {
		// The first call hides the progress view and attaches the adapter. Later calls only notify
		// the existing adapter.
		if (firstDirections) {
			firstDirections = false;
			findViewById(R.id.progressWrapper).setVisibility(View.GONE);		
			initListView();
		}
		((TextView) findViewById(R.id.totalDistance)).setText(JourneyUtils.formatTourDistance(currentRoad.mLength));
		((TextView) findViewById(R.id.totalDuration)).setText(JourneyUtils.formatTourDuration(currentRoad.mDuration));
		
		((BaseAdapter) directionsList.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Reads the outer roadNodes on every call, so after the list is replaced, notifyDataSetChanged
	 * shows the new nodes.
	 */
	private class DirectionsAdapter extends BaseAdapter {		
		private LayoutInflater layoutInflater;
		
		public DirectionsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}
						
		@Override
		public int getCount() {
			return roadNodes.size();
		}

		@Override
		public Object getItem(int position) {
			return roadNodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
			// findViewById lookups.
			if (oldView == null) {
				view = layoutInflater.inflate(R.layout.item_direction, null);
				holder = new ViewHolder();

				holder.position = (TextView) view.findViewById(R.id.position);
				holder.instruction = (TextView) view.findViewById(R.id.instruction);
				holder.distance = (TextView) view.findViewById(R.id.distance);
				view.setTag(holder);
			} else {
				view = oldView;
				holder = (ViewHolder) view.getTag();
			}
			
			RoadNode roadNode = roadNodes.get(position);
			// A single left-to-right pass, so two spaces become one but three spaces still leave
			// two.
			String instructions = roadNode.mInstructions.replace("  ", " ");
			// Integer addition happens before concatenation, so position 0 gives "1.".
			holder.position.setText(position + 1 + ".");
			holder.instruction.setText(instructions);
			// Nodes with zero length, such as the arrival node, hide the distance field. The field
			// is set back to visible otherwise, because rows are recycled.
			if (roadNode.mLength > 0) {
				holder.distance.setText(JourneyUtils.formatTourDistance(roadNode.mLength));
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.GONE);
			}
			
			return view;
		}		
	}
		
	/**
	 * Caches a row's three text views and is stored as that row's view tag.
	 */
	public class ViewHolder {
		public TextView position;
		public TextView instruction;		
		public TextView distance;		
	}
}
