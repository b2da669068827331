/*
 * Stand-in for the us.ba3.me map renderer (not served): how a tile request was answered.
 */
package us.ba3.me.virtualmaps;

public enum TileProviderResponse {
	/** not answered yet, or failed */
	kTileResponseUnknown,
	/** no tile for this place: nothing is drawn there */
	kTileResponseNotAvailable,
	/** the tile is in the image file named by each tile's fileName */
	kTileResponseRenderFilename,
	/** the tile is in each tile's image */
	kTileResponseRenderImage
}
