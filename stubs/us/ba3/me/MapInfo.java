/*
 * Stand-in for the us.ba3.me map renderer (not served): what every map layer given to
 * MapView.addMapUsingMapInfo has, its name and its drawing order (higher on top).
 */
package us.ba3.me;

public class MapInfo {

	public String name;
	public int zOrder;
}
