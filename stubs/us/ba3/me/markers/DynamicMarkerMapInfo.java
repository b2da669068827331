/*
 * Stand-in for the us.ba3.me map renderer (not served): a layer of DynamicMarkers. Taps on its
 * markers go to the delegate while hit testing is on.
 */
package us.ba3.me.markers;

import us.ba3.me.MapInfo;

public class DynamicMarkerMapInfo extends MapInfo {

	public DynamicMarkerMapDelegate delegate;
	public boolean hitTestingEnabled = true;
}
