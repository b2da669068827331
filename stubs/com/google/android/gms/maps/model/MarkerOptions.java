/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): the
 * settings of a marker to add (position, title, snippet, icon), with the SDK's chained setters.
 */
package com.google.android.gms.maps.model;

/** Settings of a new marker. */
public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
