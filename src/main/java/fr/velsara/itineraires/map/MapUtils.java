package fr.velsara.itineraires.map;

/**
 * Conversions for the map engine's camera.
 */
public class MapUtils {

	/** Earth radius of the spherical Mercator projection, in metres */
	public static final double EARTH_RADIUS = 6378137;

	/** Horizontal field of view of the map engine's camera, in degrees */
	public static final double CAMERA_FIELD_OF_VIEW = 60;

	/**
	 * Camera altitude, in metres, for a slippy map zoom level: the altitude from which the view is
	 * one tile of that level wide. For example, level 0 shows the whole world across the view and
	 * level 18 about 153 m.
	 */
	public static double getAltitudeForZoom(double zoom) {
		double groundWidth = 2 * Math.PI * EARTH_RADIUS / Math.pow(2, zoom);
		return groundWidth / 2 / Math.tan(Math.toRadians(CAMERA_FIELD_OF_VIEW / 2));
	}
}
