package fr.velsara.itineraires.models.data;

/**
 * Trajet entre deux GeoPlaces : de la place a_id (fromId) vers la place b_id (toId), avec sa
 * distance en km, sa durée en secondes et le tracé (polyline) s'il est connu.
 */
public class GeoPlacesRoute {

	private int id;
	private int fromId;
	private int toId;
	private double distance;
	private double duration;
	private String polyline;

	/** Retourne la définition des colonnes de la table geoplaces_route utilisées pour créer la table. **/
	public static String getFieldDefinitions() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"a_id INTEGER, " +
				"b_id INTEGER, " +
				"distance REAL, " +
				"duration REAL, " +
				"polyline TEXT";
	}

	/**
	 * @return le trajet inverse (de toId vers fromId), avec la même distance, la même durée et le
	 *         même tracé. Il n'a pas encore d'id en base.
	 */
	public GeoPlacesRoute getReciprocalRoute() {
		GeoPlacesRoute r = new GeoPlacesRoute();
		r.setFromId(toId);
		r.setToId(fromId);
		r.setDistance(distance);
		r.setDuration(duration);
		r.setPolyline(polyline);
		return r;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** @return l'id de la place de départ (colonne a_id). */
	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	/** @return l'id de la place d'arrivée (colonne b_id). */
	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	/** @return la distance en km. */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/** @return la durée en secondes. */
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getPolyline() {
		return polyline;
	}

	public void setPolyline(String polyline) {
		this.polyline = polyline;
	}
}
