package fr.velsara.itineraires.tsp;

/**
 * Un lieu à visiter dans une tournée : un nom et une position (x = longitude, y = latitude).
 * La distance entre deux Places est ici la distance euclidienne ; GeoPlace la remplace par la
 * distance routière.
 */
public class Place {

	protected String name;
	protected double x;
	protected double y;

	public Place() {
	}

	/**
	 * @param name le nom du lieu
	 * @param x    la longitude
	 * @param y    la latitude
	 */
	public Place(String name, double x, double y) {
		this.name = name;
		this.x = x;
		this.y = y;
	}

	/** @return la distance entre ce lieu et le lieu fourni. */
	public double distanceTo(Place place) {
		double dx = place.x - x;
		double dy = place.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** @return la longitude. */
	public double getX() {
		return x;
	}

	/** @return la latitude. */
	public double getY() {
		return y;
	}
}
