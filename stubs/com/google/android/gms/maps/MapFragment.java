/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps, not served): a framework
 * fragment, usable from a layout as <fragment android:name="com.google.android.gms.maps.MapFragment">,
 * whose view stands for the map and whose getMapAsync hands its GoogleMap on the main thread.
 * Nothing is drawn: the GoogleMap keeps what it is given so that it can be read back.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment holding one map. */
public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		map.setView(view);
		return view;
	}

	/** Hands the map to the callback later on the main thread, as the real SDK does. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
