/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps, not served): a camera move
 * made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a new target, with a new zoom or the current one, or bounds to fit. */
public final class CameraUpdate {

	/** New target, or null when the bounds give it. */
	final LatLng target;
	/** New zoom, or NaN to keep the current one. */
	final float zoom;
	/** Bounds to fit in the map, or null. */
	final LatLngBounds bounds;
	/** Space left between the bounds and the map's edges, in pixels. */
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
