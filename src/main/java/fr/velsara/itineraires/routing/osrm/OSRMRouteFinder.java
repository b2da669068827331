/*
 * Computes the road route between two places: their coordinates go as a two-point waypoint list to
 * an osmdroid road manager, and the resulting road's length and duration are copied, with both
 * place ids, into a new route record.
 */
package fr.velsara.itineraires.routing.osrm;

import fr.velsara.itineraires.models.data.GeoPlace;
import fr.velsara.itineraires.models.data.GeoPlacesRoute;
import fr.velsara.itineraires.routing.RouteFinder;

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

/** RouteFinder utilisant OSRMRoadManagerWithoutDirections pour le calcul des Routes.*/
public class OSRMRouteFinder implements RouteFinder {

    /** Retourne la route entre deux GeoPlaces en utilisant les fonctionnalités d'osmdroid. */
    @Override
    public GeoPlacesRoute getRoute(GeoPlace from, GeoPlace to) {
        // A new road manager is built on each call, so no state is kept between requests.
        RoadManager rm = new OSRMRoadManagerWithoutDirections();
        ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        // GeoPoint takes latitude first, while GeoPlace stores longitude as x and latitude as y.
        GeoPoint startPoint = new GeoPoint(from.getLatitude(), from.getLongitude());
        waypoints.add(startPoint);
        GeoPoint endPoint = new GeoPoint(to.getLatitude(), to.getLongitude());
        waypoints.add(endPoint);
        // The waypoint order sets the direction, so the road runs from 'from' to 'to'.
        Road road = rm.getRoad(waypoints);
        GeoPlacesRoute route = new GeoPlacesRoute();
        route.setFromId(from.getId());
        route.setToId(to.getId());

        // In osmdroid's Road, length is in kilometres and duration in seconds, the units
        // JourneyUtils formats.
        route.setDistance(road.mLength);
        route.setDuration(road.mDuration);
        return route;
    }
}
