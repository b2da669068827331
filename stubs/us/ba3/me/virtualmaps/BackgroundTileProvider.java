/*
 * Stand-in for the us.ba3.me map renderer (not served): a tile provider that answers later, by
 * calling MapView.tileLoadComplete once the request is filled.
 */
package us.ba3.me.virtualmaps;

public interface BackgroundTileProvider extends TileProvider {
}
