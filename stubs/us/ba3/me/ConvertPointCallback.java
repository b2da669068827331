/*
 * Stand-in for the us.ba3.me map renderer (not served): answer of MapView.getLocationForPoint.
 */
package us.ba3.me;

public interface ConvertPointCallback {

	void convertComplete(Location location);
}
