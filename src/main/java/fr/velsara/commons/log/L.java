package fr.velsara.commons.log;

import android.util.Log;

/**
 * Journal de l'application : un tag pour les messages courants, un pour les erreurs.
 */
public class L {

	public static final String TAG = "velsara";

	/** Message courant (n'importe quel objet, affiché par son toString) */
	public static void main(Object message) {
		Log.d(TAG, String.valueOf(message));
	}

	/** Message d'erreur */
	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
