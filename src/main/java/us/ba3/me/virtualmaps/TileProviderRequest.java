/*
 * Carries one tile request between the map and a tile provider: bounds and tiles go in, and the
 * response type plus a file name or image come out, along with an opaque native handle. A new
 * request starts with responseType Unknown. The copy constructor gives the copy its own tile
 * objects while sharing the image.
 */
package us.ba3.me.virtualmaps;

import us.ba3.me.BitmapSimple;
import us.ba3.me.CoordinateBounds;

public class TileProviderRequest {
	public CoordinateBounds bounds;
	public boolean compressTexture;
	public boolean isOpaque;

	public TileProviderResponse responseType;
	public String fileName;
	public String cachedImageName;
	private long nativeHandle;
	public BitmapSimple image;
	public SphericalMercatorRasterTile[] sphericalMercatorRasterTiles;
	
	public TileProviderRequest()
	{
		compressTexture = false;
		responseType = TileProviderResponse.kTileResponseUnknown;	
	}
	
	
	public TileProviderRequest(TileProviderRequest other)
	{
		responseType = other.responseType;
		fileName = other.fileName;
		cachedImageName = other.cachedImageName;
		nativeHandle = other.nativeHandle;
		isOpaque = other.isOpaque;
		
		// The image reference is shared between the two requests, not duplicated.
		image = other.image;
		
		// An empty source array leaves this copy's array null; otherwise each tile is a new object
		// built by its own copy constructor.
		if (other.sphericalMercatorRasterTiles.length > 0) {
			sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[other.sphericalMercatorRasterTiles.length];
			for (int i=0; i < other.sphericalMercatorRasterTiles.length; i++) {
				sphericalMercatorRasterTiles[i] = new SphericalMercatorRasterTile(other.sphericalMercatorRasterTiles[i]);
			}
		}
	}

	public long getNativeHandle() {
		return nativeHandle;
	}


	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	

}
