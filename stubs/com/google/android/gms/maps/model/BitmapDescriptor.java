/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps.model, not served): the
 * image of a marker. It keeps the bitmap it was made from (getBitmap is the stand-in's own).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image. */
public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The bitmap this image was made from (stand-in only). */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
