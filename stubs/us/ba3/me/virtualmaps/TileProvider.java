/*
 * Stand-in for the us.ba3.me map renderer (not served): gives the renderer its tiles. A plain
 * provider fills the request before requestTile returns.
 */
package us.ba3.me.virtualmaps;

public interface TileProvider {

	void requestTile(TileProviderRequest request);
}
