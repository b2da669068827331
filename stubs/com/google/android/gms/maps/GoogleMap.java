/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps, not served). Nothing is
 * drawn: the map keeps its markers, polylines and camera, so that what a screen put on it can be
 * read back (getMarkers and getPolylines are the stand-in's own, getCameraPosition is the SDK's).
 * Fitting bounds computes the zoom from the map view's size with the Web Mercator projection
 * (256 dp wide world at zoom 0).
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A map: markers, polylines and a camera. */
public final class GoogleMap {

	static final float MIN_ZOOM = 2;
	static final float MAX_ZOOM = 21;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private View view;

	GoogleMap() {
	}

	/** The view that shows this map, whose size fitting bounds needs. */
	void setView(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** The markers on the map, in the order they were added (stand-in only). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The polylines on the map, in the order they were added (stand-in only). */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
	}

	/** The stand-in has no position of the phone to show. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			cameraPosition = new CameraPosition(update.bounds.getCenter(), zoomToFit(update.bounds, update.padding));
		} else {
			float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
			cameraPosition = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		}
	}

	/** Greatest zoom at which the bounds fit the view less the padding; the current zoom when the view has no size yet. */
	private float zoomToFit(LatLngBounds bounds, int padding) {
		if (view == null || view.getWidth() <= 2 * padding || view.getHeight() <= 2 * padding) {
			return cameraPosition.zoom;
		}
		float worldAtZoom0 = 256 * view.getResources().getDisplayMetrics().density;
		double east = bounds.northeast.longitude;
		if (east < bounds.southwest.longitude) {
			east += 360;
		}
		double widthFraction = (east - bounds.southwest.longitude) / 360;
		double heightFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = MAX_ZOOM;
		if (widthFraction > 0) {
			zoom = Math.min(zoom, log2((view.getWidth() - 2 * padding) / (worldAtZoom0 * widthFraction)));
		}
		if (heightFraction > 0) {
			zoom = Math.min(zoom, log2((view.getHeight() - 2 * padding) / (worldAtZoom0 * heightFraction)));
		}
		return (float) Math.max(MIN_ZOOM, zoom);
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
