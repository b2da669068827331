/*
 * Builds paths and URIs under the app's private files directory and reads a file there as UTF-8
 * text.
 */
package fr.velsara.commons.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StorageUtils {
	
	public static Uri getFileUri(Context context, String filename) {
		// Parsing a bare path gives a Uri without a scheme.
		return Uri.parse(context.getFilesDir().getPath() + "/" + filename);
	}
	
	public static String getFilePath(Context context, String filename) {
		return context.getFilesDir().getPath() + "/" + filename;
	}
	
	public static String getFileContent(Context context, String filename) {
		FileInputStream is = null;
		BufferedReader reader = null;
		String json = "";
		
		try {
			is = context.openFileInput(filename);
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));            
            StringBuilder sb = new StringBuilder();
            
            String line = null;
            
            // readLine drops line terminators and none are added back, so a file holding "a\nb"
            // yields "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable file gives null rather than an empty string; the finally
			// block still closes both streams.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

}
