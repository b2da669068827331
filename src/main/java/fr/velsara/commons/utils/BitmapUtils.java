package fr.velsara.commons.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

	/** Image vide (1 pixel transparent), pour un marqueur pas encore dessiné. */
	public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

}
