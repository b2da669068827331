package fr.velsara.itineraires.routing.osrm;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * OSRMRoadManager dont les routes viennent sans les instructions pas à pas : seules la longueur,
 * la durée et le tracé servent au calcul des distances entre places.
 */
public class OSRMRoadManagerWithoutDirections extends OSRMRoadManager {

	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		Road road = super.getRoad(waypoints);
		road.mNodes.clear();
		return road;
	}
}
