/*
 * Stand-in for the us.ba3.me map renderer (not served): a copy of a bitmap's pixels, so the
 * original can be recycled once it is wrapped.
 */
package us.ba3.me;

import android.graphics.Bitmap;

public class BitmapSimple {

	public int width;
	public int height;
	/** ARGB pixels, row by row */
	public int[] pixels;

	public BitmapSimple(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}
}
