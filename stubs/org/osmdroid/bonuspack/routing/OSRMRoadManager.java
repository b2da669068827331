/*
 * Stand-in for OSMBonusPack's org.osmdroid.bonuspack.routing.OSRMRoadManager (library not served;
 * the OSRM routing server it asks is not reachable). Instead of asking a server, the road is
 * computed from the waypoints: each leg is the great-circle line between two waypoints, the
 * length is in km, the duration in seconds at a fixed speed, the shape is the waypoints, and each
 * leg gives one RoadNode with an instruction and the leg's length.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Locale;

/** Road manager that computes straight (great-circle) roads between the waypoints. */
public class OSRMRoadManager extends RoadManager {

	/** Mean Earth radius, km. */
	static final double EARTH_RADIUS_KM = 6371.0;
	/** Fixed speed used for durations, km/h. */
	static final double SPEED_KMH = 50.0;

	private static final String[] DIRECTIONS = { "le nord", "le nord-est", "l'est", "le sud-est",
			"le sud", "le sud-ouest", "l'ouest", "le nord-ouest" };

	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		Road road = new Road();
		road.mRouteHigh = new ArrayList<GeoPoint>(waypoints);
		int legs = waypoints.size() - 1;
		for (int i = 0; i < legs; i++) {
			GeoPoint a = waypoints.get(i);
			GeoPoint b = waypoints.get(i + 1);
			double length = distanceKm(a, b);
			road.mLength += length;
			RoadNode node = new RoadNode();
			node.mLength = length;
			String target = i + 1 == legs ? "la destination" : "l'étape " + (i + 1);
			node.mInstructions = String.format(Locale.FRANCE, "Aller vers %s jusqu'à %s (%.5f, %.5f)",
					DIRECTIONS[direction(a, b)], target, b.getLatitude(), b.getLongitude());
			road.mNodes.add(node);
		}
		road.mDuration = road.mLength / SPEED_KMH * 3600;
		return road;
	}

	/** Great-circle distance in km (haversine). */
	static double distanceKm(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Index in DIRECTIONS of the initial bearing from a to b. */
	private static int direction(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		return (int) Math.round(bearing / 45) % 8;
	}
}
