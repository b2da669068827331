/*
 * Stand-in for the us.ba3.me map renderer (not served): a layer of raster tiles, in spherical
 * Mercator slippy levels 0 to maxLevel, asked of its tile provider.
 */
package us.ba3.me.virtualmaps;

import us.ba3.me.MapInfo;

public class VirtualMapInfo extends MapInfo {

	public int maxLevel = 18;
	private TileProvider tileProvider;

	public void setTileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}
}
