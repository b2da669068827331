package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import us.ba3.me.util.FileDownloader;

/**
 * Provide cached access to a tiled map server over the internet.
 */
public class InternetTileProvider implements TileProvider {

    private static String TAG = "InternetTileProvider";

    /** Url de la source. Le fichier récupéré sera le tilesUrl suivi d'un "/${zoom}/${x}/${y}.${tileFileExtension}" */
    public String tilesUrl;
    /** Identifiant court (sans espace) de la source. Par exemple, "orcPaper". */
	public String shortName;

    /** Extension du fichier, ex: "png" */
	public String tileFileExtension;

    /** Dossier où seront stockées les tuiles. */
    public File cacheFolder;

    /**
     * Crée un InternetTileProvider.
     * @param cacheFolder  Dossier parent du dossier où seront stockées les tuiles.
     * @param urlOfMapServer  Url de la source. Le fichier récupéré sera le tilesUrl suivi d'un "/${zoom}/${x}/${y}.${tileFileExtension}
     * @param shortName  Identifiant court (sans espace) de la source. Par exemple, "orcPaper".
     * @param tileFileExtension  Extension du fichier, ex: "png"
     */
	public InternetTileProvider(File cacheFolder, String urlOfMapServer , String shortName , String tileFileExtension)
	{
		this.tilesUrl = urlOfMapServer;
		this.shortName = shortName;
		this.tileFileExtension = tileFileExtension;

		try
		{
            // Each source gets its own subfolder named after shortName, so tiles from different
            // servers never overwrite each other.
            this.cacheFolder = new File(cacheFolder , this.shortName);
			// Make the folder if it does not exist:
			this.cacheFolder.mkdirs();
		}
		catch(Exception e)
		{
			Log.w("InternetTileProvider" , e.getMessage());
		}
	}

    /** @return l'url de la tuile spécifiée. */
    public String getTileURL(int x, int y , int z)
	{
		// The URL is ordered z/x/y while the cached file name is ordered x_y_z. Each format must
		// stay stable, or existing cached tiles are no longer found.
		return tilesUrl + "/" + z + "/" + x + "/" + y + "." + tileFileExtension;
	}

    /** @return le nom du fichier de la tuile spécifiée. */
    public String getTileFileName(int x, int y , int z)
	{
		return x + "_" + y + "_" + z + "." + tileFileExtension;
	}

    /** @return vrai si fileName existe dans le cache (cacheFolder). */
    public boolean existsInCache(String fileName)
	{
		File f = new File(cacheFolder , fileName);
		// A directory or an unreadable file with the same name counts as absent.
		return (f.isFile() && f.canRead());
	}

    /** @return  vrai si le téléchargement a réussi. */
    public boolean downloadFile(String urlToDownload, String saveAs) {
        boolean downloadWorked = true;
        try {
            // Any exception during the download becomes a false result instead of propagating.
            FileDownloader.downloadFile(urlToDownload, saveAs);
        }
        catch(Exception ex) {
            Log.w(TAG, "Failed to download " + urlToDownload + " " + ex.getMessage());
            downloadWorked = false;
        }
        return downloadWorked;
    }

	/**
	 *  Tries to decode the bitmap but discards the result (garbage collected) to prove it will load
	 */
	public boolean bitmapWillDecode(String fullFileName)
	{
	  boolean success = false;
	  try
      {
        File f = new File(fullFileName);
        FileInputStream is = new FileInputStream(f);
        Bitmap b = BitmapFactory.decodeStream(is);
		is.close();
        // Succeeds only if the full decode returns a bitmap.
        success = (b != null);
      }
      catch(Exception ex)
      {
        Log.w("Bitmapfactory failed" , ex.getMessage());
      }
	  return success;
	}

	/**
	   Tries to read the bitmap without decoding it
	  */
	public boolean bitmapFileHasNonZeroBounds(String fullFileName)
	{
	  boolean success = true;
	  try
      {
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      // Only the header is parsed and no pixels are allocated. For an unparsable file the
	      // width and height are left at 0 or -1.
	      options.inJustDecodeBounds = true;
	      BitmapFactory.decodeFile(fullFileName, options);
	      success = ( options.outWidth > 0 && options.outHeight > 0);
      }
      catch(Exception ex)
      {
        Log.w("Bitmapfactory failed" , ex.getMessage());
        success = false;
      }
	  return success;
	}

    /**
     * Récupère les tuiles depuis le cache si elles y sont
     * ou les télécharge et les stocke en cache.
     * @param tileRequest Les paramètres de la tuile à télécharger
     */
    @Override
	public void requestTile(TileProviderRequest tileRequest)
	{
		if(tileRequest.sphericalMercatorRasterTiles != null)
		{
			for(int i = 0 ; i < tileRequest.sphericalMercatorRasterTiles.length ; i++)
			{
				String fileName = getTileFileName(tileRequest.sphericalMercatorRasterTiles[i].slippyX, tileRequest.sphericalMercatorRasterTiles[i].slippyY , tileRequest.sphericalMercatorRasterTiles[i].slippyZ);
				String fullFileName = cacheFolder.getAbsolutePath() + File.separator +fileName;

				// A cached file whose header does not give positive dimensions is treated as
				// missing, so a truncated download is fetched again and overwritten.
				if(!existsInCache(fileName) || !bitmapFileHasNonZeroBounds(fullFileName))
				{
                    // La tuile n'est pas en cache, on la télécharge.
					String urlToDownload = getTileURL(tileRequest.sphericalMercatorRasterTiles[i].slippyX, tileRequest.sphericalMercatorRasterTiles[i].slippyY , tileRequest.sphericalMercatorRasterTiles[i].slippyZ);
					if(downloadFile(urlToDownload , fullFileName))
					{
						tileRequest.sphericalMercatorRasterTiles[i].fileName = fullFileName;
					}
					else
					{
						// A single failed tile marks the whole request as not available and stops.
						// Tiles handled before it keep their fileName.
						tileRequest.responseType = TileProviderResponse.kTileResponseNotAvailable;
						return;
					}
				}
				else
				{
					tileRequest.sphericalMercatorRasterTiles[i].fileName = fullFileName;
				}

				// Set inside the loop, so a null or empty tile array leaves responseType
				// unchanged.
				tileRequest.responseType = TileProviderResponse.kTileResponseRenderFilename;
			}
		}
    }


}
