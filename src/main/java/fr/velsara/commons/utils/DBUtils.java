package fr.velsara.commons.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fr.velsara.commons.log.L;

/**
 * Sauvegarde et restauration d'une base de l'application. La copie est faite sur le stockage
 * externe, hors du dossier des bases, pour survivre à l'effacement des données de l'application.
 */
public class DBUtils {

	/** Copie la base dbName vers le fichier backupName du stockage externe. */
	public static boolean backupDB(Context context, String dbName, String backupName) {
		return copyFile(context.getDatabasePath(dbName), getBackupFile(backupName));
	}

	/** Remplace la base dbName par la sauvegarde backupName ; la base doit être fermée. */
	public static boolean restoreDB(Context context, String dbName, String backupName) {
		return copyFile(getBackupFile(backupName), context.getDatabasePath(dbName));
	}

	/** Le fichier de sauvegarde, à la racine du stockage externe. */
	public static File getBackupFile(String backupName) {
		return new File(Environment.getExternalStorageDirectory(), backupName);
	}

	private static boolean copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			to.getParentFile().mkdirs();
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			L.main("copie de " + from + " vers " + to);
			return true;
		} catch (IOException e) {
			L.error("copie de " + from + " vers " + to + " impossible : " + e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
