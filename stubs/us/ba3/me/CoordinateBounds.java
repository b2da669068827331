/*
 * Stand-in for the us.ba3.me map renderer (not served): the south-west (min) and north-east (max)
 * corners of an area.
 */
package us.ba3.me;

public class CoordinateBounds {

	public Location min;
	public Location max;

	public CoordinateBounds() {
	}

	public CoordinateBounds(Location min, Location max) {
		this.min = min;
		this.max = max;
	}
}
