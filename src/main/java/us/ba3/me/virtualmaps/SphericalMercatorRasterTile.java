package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import us.ba3.me.BitmapSimple;

/**
 * Tuile raster en projection sphérique de Mercator : coordonnées slippy,
 * limites, et image associée (bitmap, fichier ou nom d'image en cache).
 */
public class SphericalMercatorRasterTile {
	// Coordonnées slippy de la tuile.
	public int slippyX;
	public int slippyY;
	public int slippyZ;
	// Limites de la tuile.
	public double minX;
	public double minY;
	public double maxX;
	public double maxY;
	// Nom du fichier image de la tuile.
	public String fileName;
	// Image de la tuile.
	public BitmapSimple image;
	// Nom de l'image en cache.
	public String cachedImageName;
	// Vrai si la texture doit être compressée.
	public boolean compressTexture;

	public SphericalMercatorRasterTile() {
	}

	
	/**
	 * Construction de l'objet à partir d'un autre
	 * @param src La tuile à copier.
	 */
	public SphericalMercatorRasterTile(SphericalMercatorRasterTile src) {
		// cachedImageName and compressTexture are not copied, and image is shared by reference
		// with the source tile.
		slippyX    = src.slippyX;
		slippyY    = src.slippyY;
		slippyZ    = src.slippyZ;
		minX       = src.minX;
		minY       = src.minY;
		maxX       = src.maxX;
		maxY       = src.maxY;
		fileName   = src.fileName;
		image      = src.image;
	}






	/** La balise TAG des logs (utile pour les filtrer)*/
	static String TAG = "SperhicalMercatorRasterTile";





	/**
	 * Définit les données de l'image avec le bitmap donné
	 * Encapsule le bitmap dans un BitmapSimple.
	 * DOES NOT RECYCLE the original.
	 *
	 * @param  bitmap  The bitmap data to set
	 * @param compressTexture  vrai si la texture doit être compressée
	 */
	public void setImage(Bitmap bitmap, boolean compressTexture)
	{
		this.image = new BitmapSimple(bitmap);
		this.compressTexture = compressTexture;
		// The two setImage overloads exclude each other. This one clears the cache name, and the
		// other clears the bitmap.
		cachedImageName = "";
	}



	
	/**
	 * Définit les données de l'image depuis le cache.
	 * @param cachedImageName  Le nom de l'image dans le cache
	 **/
	public void setImage(String cachedImageName) {
		// Also resets compressTexture, because a cached image carries no compression choice.
		this.cachedImageName = cachedImageName;
		this.image = null;
		this.compressTexture = false;
	}



	/**
	 * Charge le contenu d'un fichier image dans cette tuile
	 * @param filePath chemin du fichier image
	 * @param compressTexture vrai si la texture doit être compressée
	 * @return true si le chargement a réussi, false sinon
	 */
	public boolean setImageFile(String filePath , boolean compressTexture)
	{
		boolean result = true;
		String exceptionMessage = "";
		try 
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes to full 32-bit ARGB, immutable, and favours quality over decoding speed.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = false;
			options.inMutable = false;
			options.inPreferQualityOverSpeed = true;
			// An unreadable file makes decodeFile return null. The calls below then throw, at the
			// latest on recycle(), and the catch returns false.
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			this.setImage(bitmap ,compressTexture);
			bitmap.recycle();
			System.gc();
		} 
		catch (Exception ex) 
		{
			// The message may itself be null, and is then appended as "null".
			try{exceptionMessage = ex.getLocalizedMessage();}catch(Exception ex2){}
			Log.w(TAG , "Exception loading image:" +  filePath+" "+exceptionMessage);
			result = false;
		}
	
		return result;
	}
	


}
