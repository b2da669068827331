/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): a
 * polyline on a GoogleMap, whose colour can be changed after it is added.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points on a map. */
public final class Polyline {

	private final List<LatLng> points;
	private int color;

	/** A polyline made from options. */
	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
