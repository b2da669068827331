/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps, not served): the camera
 * moves MapActivity asks for (to a point, to a point and zoom, to fit bounds).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes CameraUpdate objects. */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Centres on latLng, keeping the zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, null, 0);
	}

	/** Centres on latLng at the given zoom. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}

	/** Centres on the bounds with the greatest zoom that shows them, padding pixels inside the edges. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, Float.NaN, bounds, padding);
	}
}
