/*
 * Stand-in for the us.ba3.me map renderer (not served): downloads a URL to a file over HTTP.
 */
package us.ba3.me.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Writes the body of a GET on url into destFileName. Throws when the server cannot be reached
	 * or does not answer 200; a file may then be left partly written.
	 */
	public static void downloadFile(String url, String destFileName) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(destFileName);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** @return true if the file existed and was deleted */
	public static boolean DeleteFile(String fileName) {
		return new File(fileName).delete();
	}
}
