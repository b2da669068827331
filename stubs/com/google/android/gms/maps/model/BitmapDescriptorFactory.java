/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): makes
 * marker images; only fromBitmap, the one the app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes BitmapDescriptor objects. */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** An image made from the bitmap. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
