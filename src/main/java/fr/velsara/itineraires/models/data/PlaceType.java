package fr.velsara.itineraires.models.data;

import java.util.List;

/**
 * Un type de point géographique : un libellé et une couleur (utilisée sur la carte).
 */
public class PlaceType {

	private int id;
	private String label;
	private int color;

	/** Les points géographiques de ce type ; null tant qu'ils n'ont pas été chargés. */
	private List<GeoPlace> geoPlaces;

	/** Retourne la définition des colonnes de la table placetype utilisées pour créer la table. **/
	public static String getFieldDefinitions() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"label TEXT, " +
				"color INTEGER";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public List<GeoPlace> getGeoPlaces() {
		return geoPlaces;
	}

	public void setGeoPlaces(List<GeoPlace> geoPlaces) {
		this.geoPlaces = geoPlaces;
	}
}
