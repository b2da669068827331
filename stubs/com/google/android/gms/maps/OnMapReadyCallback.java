/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps, not served): the callback
 * that MapFragment.getMapAsync calls once its GoogleMap is ready.
 */
package com.google.android.gms.maps;

/** Told when the map of a MapFragment can be used. */
public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
