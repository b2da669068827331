package fr.velsara.commons.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsUtils {

	/** Lit un entier dans les préférences par défaut de l'application, defaultValue s'il n'y est pas. */
	public static int getIntPref(Context context, String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}

}
