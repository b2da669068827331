/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): where
 * the camera of a GoogleMap looks, as GoogleMap.getCameraPosition gives it back.
 */
package com.google.android.gms.maps.model;

/** The camera's target and zoom. */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
