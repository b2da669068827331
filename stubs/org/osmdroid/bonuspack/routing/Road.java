/*
 * Stand-in for OSMBonusPack's org.osmdroid.bonuspack.routing.Road (library not served). Only the
 * fields the app reads: mLength, mDuration, mNodes, mRouteHigh.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/** A road: its length, duration, turn-by-turn nodes and shape. */
public class Road {

	/** Length in km. */
	public double mLength;
	/** Duration in seconds. */
	public double mDuration;
	/** Turn-by-turn instructions. */
	public ArrayList<RoadNode> mNodes = new ArrayList<RoadNode>();
	/** Shape of the road. */
	public ArrayList<GeoPoint> mRouteHigh = new ArrayList<GeoPoint>();
}
