/*
 * Fetches slippy-map raster tiles for a TileProviderRequest, keeps each tile as a file in a cache
 * folder, and reports the outcome through the request's responseType. A URL is built from a
 * template by substituting {s}, {z}, {x} and {y}, and {s} rotates through a comma-separated
 * subdomain list on every call. doWork marks the request opaque unless alpha is enabled, then runs
 * doWorkFile, which hands back file paths. doWorkMemory follows the same cache-then-download path
 * but decodes each file into the tile's image. Both reuse a cached file only when useCache is set
 * and the file reads back with positive bitmap dimensions, and both stop at the first tile that
 * fails.
 */
package us.ba3.me.virtualmaps;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import us.ba3.me.util.FileDownloader;

public class TileDownloader extends TileWorker{
	private static String TAG = "TileDownloader";
	
	File cacheDir;
	String urlTemplate;
	boolean useCache;
	
	boolean enableAlpha;
	String[] subDomains;
	/**
	 * Index of the subdomain last handed out. nextSubDomain advances it before reading, so this
	 * state is shared by every URL built.
	 */
	int currentSubDomain;
	
	String fileExtension;
	public File cacheFolder;
	
	public TileDownloader(File cacheDir,String cacheFolderName,  String urlTemplate, String subDomains, boolean useCache, boolean enableAlpha)
	{
		this.cacheDir = cacheDir;
		this.urlTemplate = urlTemplate;
		this.useCache = useCache;
		this.enableAlpha = enableAlpha;
		
		// An empty list leaves subDomains null, which makes nextSubDomain substitute an empty
		// string for {s}.
		if (subDomains.length() > 0) {
			this.subDomains = subDomains.split(",");
		}
		currentSubDomain = 0;
		
		// The extension is everything after the template's last dot, so a template ending in
		// "{y}.png" gives "png" for cached file names.
		int lastDotPos = urlTemplate.lastIndexOf('.');
		if (lastDotPos > 0) { // found dot
			fileExtension = urlTemplate.substring(lastDotPos+1);
		}
		
		try
		{
			cacheFolder= new File(cacheDir, cacheFolderName);
			cacheFolder.mkdirs();
		}
		catch(Exception ex)
		{
			Log.w(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Round-robin over subDomains. The index is bumped first and wrapped to 0 past the end, so
	 * with "a,b,c" successive calls return "b", "c", "a", "b", and a single entry always returns
	 * itself.
	 */
	protected String nextSubDomain()
	{
		String result;
		
		if (subDomains == null) {
			// no subdomains
			result = "";
		} else {
			currentSubDomain++;
			if (currentSubDomain > subDomains.length -1 ) {
				currentSubDomain = 0;	
			}
			result = subDomains[currentSubDomain];
		}
		
		return result;
	}
	
	protected String urlForSMTile(SphericalMercatorRasterTile smTile)
	{
		String url = urlTemplate;
		
		// replaceAll takes regex patterns, hence the escaped braces; each placeholder may occur
		// any number of times.
		url = url.replaceAll("\\{s\\}", nextSubDomain());
		url = url.replaceAll("\\{z\\}", Integer.toString(smTile.slippyZ));
		url = url.replaceAll("\\{x\\}", Integer.toString(smTile.slippyX));
		url = url.replaceAll("\\{y\\}", Integer.toString(smTile.slippyY));
		
		return url;
	}
	
	public String getTileFileName(SphericalMercatorRasterTile smTile)
	{
		int z,x,y;
		z = smTile.slippyZ;
		x = smTile.slippyX;
		y = smTile.slippyY;
		
		// Coordinates are run together with letter separators. For example, z=3, x=5, y=2 with
		// extension png gives "z3x5y2.png", which is unique per tile within one cache folder.
		String filename = "z" + z + "x" + x + "y" + y;
		filename += "." + this.fileExtension;
		
		return filename;
	}
	
	public boolean existsInCache(String filename)
	{
		boolean result = false;
		File file = new File(cacheFolder, filename);
		result = file.isFile() && file.canRead();
		
		return result;
	}
	
	/**
	 * Wraps FileDownloader so any exception becomes a logged false return, letting callers branch
	 * on the result instead of catching.
	 */
	public boolean downloadFile(String srcUrlString,String destFileName)
	{
		boolean result = false;
		try 
		{
			Log.w(TAG, "Downloading " + srcUrlString);
			FileDownloader.downloadFile(srcUrlString, destFileName);
			result = true;
		} catch (Exception ex)
		{
			Log.w(TAG, "Failed to download " + srcUrlString + " " + ex.getMessage());
			result = false;
		}
		
		return result;
	}
	
	public boolean bitmapFileHasNonZeroBounds(String fullfileName)
	{
		boolean result = true;
		try {
			
			// inJustDecodeBounds reads only the image header, so this checks that the file decodes
			// without allocating pixels. BitmapFactory reports a width or height of -1 when it
			// cannot decode, which fails the test below.
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(fullfileName, options);

			if (options.outWidth <= 0 || options.outHeight <= 0) {
				result = false;
			}
		} catch (Exception ex) {
			Log.w("Bitmapfactory failed", ex.getMessage());
			result = false;
		}
		return result;
	}
	
	@Override
	public void doWork(TileProviderRequest request) {
		// This is set before any tile is processed, so it holds even when the request ends
		// NotAvailable.
		request.isOpaque = !this.enableAlpha;
		
		doWorkFile(request);
	}
	
	public void doWorkFile(TileProviderRequest request)
	{
		
		if (request.sphericalMercatorRasterTiles == null) {
			Log.w(TAG,"No sm tiles");
			return;
		} else {
		
			SphericalMercatorRasterTile smTile;
			for (int i = 0; i < request.sphericalMercatorRasterTiles.length; i++) {
				
				smTile = request.sphericalMercatorRasterTiles[i];
			
				String fileName = getTileFileName(smTile);
				// The cache lookup and the download target share this path, so a fresh download
				// overwrites a stale or unreadable cached copy.
				String fullFileName = cacheFolder.getAbsolutePath() + File.separator + fileName;
			
				boolean usedCachedFile = false;
				// With caching off, every tile is downloaded again even if a file already exists.
				if (useCache == true) {
					if (existsInCache(fileName) == true) {
						// We have a copy in cache.
						if (bitmapFileHasNonZeroBounds(fullFileName) == true) {
							usedCachedFile = true;
							smTile.fileName = fullFileName;
							request.responseType = TileProviderResponse.kTileResponseRenderFilename;
						}
					}
				}
			
				if (usedCachedFile == false) {
			
					String url = urlForSMTile(smTile);
					boolean result = this.downloadFile(url, fullFileName);
					// One failed tile ends the whole request. The partial file is removed, and
					// tiles already handled keep their fileName but the request is reported
					// NotAvailable.
					if (result == false) {
				
						Log.w(TAG, "Download failed from " + url);
						FileDownloader.DeleteFile(fullFileName);
						request.responseType = TileProviderResponse.kTileResponseNotAvailable;
						return;
					} else {
						smTile.fileName = fullFileName;
						// responseType is rewritten for each tile, so it reflects the last one; an
						// empty tile array leaves it unchanged.
						request.responseType = TileProviderResponse.kTileResponseRenderFilename;
					}
				}	
			}			
		}		
	}
	
	public void doWorkMemory(TileProviderRequest request)
	{
		if (request.sphericalMercatorRasterTiles == null) {
			Log.w(TAG,"No sm tiles");
			return;
		} else {
			SphericalMercatorRasterTile smTile;
			for (int i = 0; i < request.sphericalMercatorRasterTiles.length; i++) {
				
				smTile = request.sphericalMercatorRasterTiles[i];
				
				String fileName = getTileFileName(smTile);
				String fullFileName = cacheFolder.getAbsolutePath() + File.separator + fileName;
				
				boolean usedCachedFile = false;
				if (useCache == true) {
					if (existsInCache(fileName) == true) {
						// We have a copy in cache.
						if (bitmapFileHasNonZeroBounds(fullFileName) == true) {
							try
							{
								
								// A cached file that passes the bounds check but fails full
								// decoding is deleted and left to the download branch below.
								if (smTile.setImageFile(fullFileName, false) == true) {
									// Cached file loaded.
									usedCachedFile = true;
									request.responseType = TileProviderResponse.kTileResponseRenderImage;
								} else {
									Log.w(TAG, "Could not decode image: " + fullFileName + ". Deleting bad file.");
									FileDownloader.DeleteFile(fullFileName);
									usedCachedFile = false;
								}
								
							} catch (Exception ex) {
								// A decode exception ends the request as Unknown rather than
								// NotAvailable, and the cached file is kept.
								Log.w(TAG, "Exception occured trying to decompress " + fullFileName);
								request.responseType = TileProviderResponse.kTileResponseUnknown;
								return;
							}
						}
					}
				}
				
				if (usedCachedFile == false) {
					String url = urlForSMTile(smTile);
					boolean result = this.downloadFile(url, fullFileName);
					if (result == false) {
						
						Log.w(TAG, "Download failed from " + url);
						FileDownloader.DeleteFile(fullFileName);
						request.responseType = TileProviderResponse.kTileResponseNotAvailable;
						return;
					} else {
						try
						{
							// Unlike in doWorkFile, a downloaded image here must decode fully.
							// Otherwise it is deleted so a later request retries the download.
							if (smTile.setImageFile(fullFileName, false) == false) {
								Log.w(TAG, "Could not decode image: " + fullFileName + ". Deleting bad file.");
								FileDownloader.DeleteFile(fullFileName);
								request.responseType = TileProviderResponse.kTileResponseNotAvailable;
								return;
							}
							request.responseType = TileProviderResponse.kTileResponseRenderImage;
						} catch (Exception ex) {
							Log.w(TAG, "Exception occured trying to decompress read " + fullFileName);
							request.responseType = TileProviderResponse.kTileResponseUnknown;
							return;
						}
					}
				}
			}
		}
	}
}
