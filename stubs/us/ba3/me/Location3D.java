/*
 * Stand-in for the us.ba3.me map renderer (not served): a camera position, in degrees, with its
 * altitude in metres above the ground.
 */
package us.ba3.me;

public class Location3D {

	public double latitude;
	public double longitude;
	public double altitude;

	public Location3D() {
	}

	public Location3D(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}
}
