/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): the
 * settings of a polyline to add (points and colour; the width is taken and dropped), with the
 * SDK's chained setters.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings of a new polyline. */
public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private int color = 0xff000000;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	/** Nothing is drawn, so the width is not kept. */
	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}
}
