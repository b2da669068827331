/*
 * Stand-in for the us.ba3.me map renderer (not served): a marker image placed so that its
 * anchorPoint (pixels from the image's top left corner) sits on location.
 */
package us.ba3.me.markers;

import android.graphics.Bitmap;
import android.graphics.PointF;

import us.ba3.me.Location;

public class DynamicMarker {

	public String name;
	public Location location;
	public PointF anchorPoint;
	public Bitmap image;
	public boolean compressTexture;

	public void setImage(Bitmap image, boolean compressTexture) {
		this.image = image;
		this.compressTexture = compressTexture;
	}
}
