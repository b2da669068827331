/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): a
 * latitude/longitude rectangle given by its south-west and north-east corners.
 */
package com.google.android.gms.maps.model;

/** A rectangle of latitudes and longitudes. */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude
					+ " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** The middle of the rectangle; a rectangle across the 180th meridian goes east from the south-west corner. */
	public LatLng getCenter() {
		double east = northeast.longitude;
		if (east < southwest.longitude) {
			east += 360;
		}
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
	}
}
