/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): a
 * marker on a GoogleMap; remove() takes it off the map. getIcon is the stand-in's own.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map. */
public final class Marker {

	private final List<Marker> map;
	private final MarkerOptions options;

	/** A marker made from options, kept in the map's list of markers. */
	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	/** Takes the marker off its map; removing it again does nothing. */
	public void remove() {
		map.remove(this);
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/** The marker's image (stand-in only). */
	public BitmapDescriptor getIcon() {
		return options.icon;
	}
}
