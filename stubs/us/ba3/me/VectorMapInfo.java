/*
 * Stand-in for the us.ba3.me map renderer (not served): a layer of lines added with
 * MapView.addLineToVectorMap.
 */
package us.ba3.me;

public class VectorMapInfo extends MapInfo {
}
