/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): a
 * point given by its latitude and longitude in degrees.
 */
package com.google.android.gms.maps.model;

/** A latitude and a longitude, in degrees. */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	/** The latitude is clamped to [-90, 90] and the longitude wrapped into [-180, 180), as the SDK does. */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
