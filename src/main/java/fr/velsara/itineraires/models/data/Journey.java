package fr.velsara.itineraires.models.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Un parcours : un nom, une description, la liste ordonnée de ses points géographiques et les
 * totaux (distance, durée) de l'itinéraire retenu.
 */
public class Journey {

	private int id;
	private String name;
	private String description;
	private double totalDistance;
	private double totalDuration;

	/** Les points géographiques du parcours, dans l'ordre de visite. Vide pour un nouveau parcours. */
	private List<GeoPlace> geoPlaces = new ArrayList<GeoPlace>();

	/** Retourne la définition des colonnes de la table journey utilisées pour créer la table. **/
	public static String getFieldDefinitions() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT, " +
				"description TEXT, " +
				"totalDistance REAL, " +
				"totalDuration REAL";
	}

	/** Retourne la définition des colonnes de la table geoplace_journey_rel (point <-> parcours). **/
	public static String getRelationFieldDefinitions() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"geoplace_id INTEGER, " +
				"journey_id INTEGER, " +
				"position INTEGER, " +
				"checked INTEGER DEFAULT 0";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** @return la distance totale de l'itinéraire retenu (0 si aucun). */
	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	/** @return la durée totale de l'itinéraire retenu (0 si aucun). */
	public double getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(double totalDuration) {
		this.totalDuration = totalDuration;
	}

	public List<GeoPlace> getGeoPlaces() {
		return geoPlaces;
	}

	public void setGeoPlaces(List<GeoPlace> geoPlaces) {
		this.geoPlaces = geoPlaces;
	}
}
