/*
 * Stand-in for the us.ba3.me map renderer (not served): a point on the Earth, in degrees.
 */
package us.ba3.me;

public class Location {

	public double latitude;
	public double longitude;

	public Location() {
	}

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
