/*
 * Stand-in for OSMBonusPack's org.osmdroid.bonuspack.routing.RoadManager (library not served; its
 * routing servers are not reachable). Only the members the app calls: getRoad(waypoints).
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/** Gives the road that goes through the waypoints, in their order. */
public abstract class RoadManager {

	public abstract Road getRoad(ArrayList<GeoPoint> waypoints);
}
