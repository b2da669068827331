package fr.velsara.commons.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

	/** Convertit des dp en pixels selon la densité de l'écran, arrondi au plus proche. */
	public static int convertDpsToPixels(Context context, int dps) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}

	/** Dimensions de l'écran en pixels : { largeur, hauteur }. */
	public static int[] getScreenDimensions(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

}
