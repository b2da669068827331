/*
 * Keeps routes in one static two-level map, keyed first by the start place id and then by the end
 * place id, so every caller shares the same entries.
 */
package fr.velsara.itineraires.models;

import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;

import java.util.HashMap;
import java.util.Map;

public class RouteCache {

	public static Map<Integer, Map<Integer, GeoPlacesRoute>> routes = new HashMap<Integer, Map<Integer, GeoPlacesRoute>>();

	public static GeoPlacesRoute getRoute(GeoPlace from, GeoPlace to) {
		Map<Integer, GeoPlacesRoute> fromRoutes = routes.get(from.getId());
		// Returns null when no route from that start place, or none to that end place, is stored.
		return fromRoutes != null ? fromRoutes.get(to.getId()) : null;
	}

	public static void setRoute(GeoPlace from, GeoPlace to, GeoPlacesRoute route) {
		Map<Integer, GeoPlacesRoute> fromRoutes = routes.get(from.getId());
		// The first route from a start place creates its inner map; storing the same pair again
		// replaces the earlier route.
		if (fromRoutes == null) {
			fromRoutes = new HashMap<Integer, GeoPlacesRoute>();
			fromRoutes.put(to.getId(), route);
			routes.put(from.getId(), fromRoutes);
		} else {
			fromRoutes.put(to.getId(), route);
		}
	}
}
