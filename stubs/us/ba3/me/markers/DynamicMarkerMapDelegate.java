/*
 * Stand-in for the us.ba3.me map renderer (not served): told of a tap on a marker of a
 * DynamicMarkerMapInfo layer. screenPoint is the tap in the view, markerPoint the tap in the
 * marker image.
 */
package us.ba3.me.markers;

import android.graphics.PointF;

public interface DynamicMarkerMapDelegate {

	void tapOnMarker(String mapName, String markerName, PointF screenPoint, PointF markerPoint);
}
