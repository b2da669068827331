/*
 * Stand-in for OSMBonusPack's org.osmdroid.bonuspack.routing.RoadNode (library not served). Only
 * the fields the app reads: mInstructions, mLength.
 */
package org.osmdroid.bonuspack.routing;

/** One turn-by-turn step of a road. */
public class RoadNode {

	/** Instruction text of this step. */
	public String mInstructions;
	/** Length in km until the next step. */
	public double mLength;
}
