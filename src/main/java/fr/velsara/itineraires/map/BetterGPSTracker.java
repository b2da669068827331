package fr.velsara.itineraires.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import fr.velsara.commons.log.L;

/**
 * Bound and started service that listens to the phone's location providers (GPS and network)
 * through the LocationManager and hands each kept position to one listener.
 * The "gps_update_delay" extra of the starting or binding intent sets the delay in ms between
 * updates.
 */
public class BetterGPSTracker extends Service implements LocationListener {
	public static final String EXTRA_UPDATE_DELAY = "gps_update_delay";
	private static final long DEFAULT_UPDATE_DELAY = 5000;
	/**
	 * A fix this much newer than the last kept one replaces it even when it is less accurate
	 * (two minutes).
	 */
	private static final long SIGNIFICANT_AGE = 1000 * 60 * 2;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final IBinder binder = new GPSTrackerBinder();
	private LocationManager locationManager;
	private LocationUpdateListener listener;
	private long updateDelay = DEFAULT_UPDATE_DELAY;
	private boolean active = false;
	private boolean filterLocations = true;
	private Location lastLocation;

	/** Receives the positions kept by the tracker. */
	public interface LocationUpdateListener {
		/** Called when the listener is set, with the tracker's context. */
		void onAttach(Context context);

		void onLocationUpdate(Location location);
	}

	/** Binder handed to bound clients, which get the service itself from it. */
	public class GPSTrackerBinder extends Binder {
		public BetterGPSTracker getService() {
			return BetterGPSTracker.this;
		}
	}

	// --------------- Service lifecycle ------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		readUpdateDelay(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		readUpdateDelay(intent);
		return binder;
	}

	@Override
	public void onDestroy() {
		deactivate();
		super.onDestroy();
	}

	private void readUpdateDelay(Intent intent) {
		if (intent != null && intent.hasExtra(EXTRA_UPDATE_DELAY)) {
			setUpdateDelay(intent.getLongExtra(EXTRA_UPDATE_DELAY, updateDelay));
		}
	}

	// --------------- Public API ------------------------------------

	/** Starts listening to the location providers. */
	public void activate() {
		if (!active) {
			active = true;
			registerUpdates();
		}
	}

	/** Stops listening to the location providers. */
	public void deactivate() {
		active = false;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Forgets the last kept position, so the next fix is taken whatever its accuracy, and registers
	 * again with the providers when active.
	 */
	public void requestNewLocationUpdates() {
		lastLocation = null;
		if (active) {
			registerUpdates();
		}
	}

	/** Sets the delay in ms between updates; applied at once when active. */
	public void setUpdateDelay(long updateDelay) {
		this.updateDelay = updateDelay;
		if (active) {
			registerUpdates();
		}
	}

	/** When true (default), a fix less accurate than the last kept one, and not much newer, is dropped. */
	public void setFilterLocations(boolean filterLocations) {
		this.filterLocations = filterLocations;
	}

	/** Sets the listener that gets the positions; null stops delivering them. */
	public void setLocationUpdateListener(LocationUpdateListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onAttach(this);
		}
	}

	public void removeLocationUpdateListener() {
		listener = null;
	}

	// --------------- Location providers ------------------------------------

	private void registerUpdates() {
		locationManager.removeUpdates(this);
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, updateDelay, 0, this);
			}
		}
		L.main("BetterGPSTracker: updates every " + updateDelay + " ms");
	}

	private boolean isBetterLocation(Location location) {
		if (lastLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - lastLocation.getTime();
		if (timeDelta > SIGNIFICANT_AGE) {
			return true;
		}
		if (timeDelta < 0) {
			return false;
		}
		return location.getAccuracy() <= lastLocation.getAccuracy();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (filterLocations && !isBetterLocation(location)) {
			return;
		}
		lastLocation = location;
		if (listener != null) {
			listener.onLocationUpdate(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
