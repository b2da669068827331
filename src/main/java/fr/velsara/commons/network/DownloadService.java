/*
 * Downloads a URL into an app-private file on the service's worker thread and reports progress,
 * errors and completion to a ResultReceiver passed in the intent. onHandleIntent opens the
 * connection and takes the expected size from the "fileSize" extra or from the File-Size header.
 * It then copies the body in chunks through openFileOutput, and, if a Checksum header was sent,
 * compares it with the MD5 of the written file through checksumSuccess and fileToMD5. The static
 * active flag is set in onCreate and cleared in onDestroy, and both the copy loop and the final
 * check read it. The static downloadSpeed is updated by measureDownloadSpeed as chunks arrive.
 */
package fr.velsara.commons.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class DownloadService extends IntentService {

	private URLConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
	
	/**
	 * DOWNLOAD_PROGRESS carries a Bundle with progress, downloaded and totalBytes, while both
	 * error codes are sent with a null Bundle.
	 */
	public static final int DOWNLOAD_PROGRESS = 8344;
	public static final int HTTP_UNKNOWN_ERROR = 8345;
	public static final int FILE_INTEGRITY_ERROR = 8346;
	/** Restarts after an integrity error before giving up on the file. */
	private static final int MAX_INTEGRITY_RETRIES = 3;
	/**
	 * Static, so onDestroy clearing it ends the copy loop after the current read, and the
	 * completion or checksum step is then skipped.
	 */
	public static boolean active = false;
	/**
	 * Smoothed bytes per second, where -1 means no measurement has been taken yet.
	 */
	public static float downloadSpeed = -1.0F;
	
	/**
	 * measureDownloadSpeed runs on reads 0, 50, 100 and so on, so the 15th call, and the first
	 * baseline, comes at about read 700.
	 */
	private static final int NUM_IGNORED_FIRST_MEASURES = 15;
	/**
	 * A value of 0 means no baseline has been recorded yet.
	 */
	private int lastMeasureDownloaded = 0;
	private long lastMeasureTime = 0;
	private int numSpeedMeasures = 0;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	public void onCreate() {
		DownloadService.active = true;
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		DownloadService.active = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i("Update", "DownloadService / onHandleIntent");
		
		// Set here as well, so each handled intent starts with the copy loop enabled.
		DownloadService.active = true;

		String checksum = null;
		
		String dataUrl = intent.getStringExtra("url");        
        String outputFileUrl = intent.getStringExtra("output");
        
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // -1 means the size was not supplied, and the File-Size header is then required.
        int fileLength = intent.getIntExtra("fileSize", -1);
	
		try {

            URL url = new URL(dataUrl);

            connection = url.openConnection();
            connection.setRequestProperty("connection", "close");
            connection.connect();
                		
			// if the file size was not provided, it is read from the File-Size header
			// (getHeaderField ignores the case of the name, the map of getHeaderFields may not)
			if (fileLength == -1) {
				if (connection.getHeaderField("File-Size") != null) {
					// A non-numeric header gives the default 0, which makes progress infinite, so
					// no progress messages are sent during the loop.
					fileLength = connection.getHeaderFieldInt("File-Size", 0);
				} else {
					// if header File-Size not found, aborts
					receiver.send(HTTP_UNKNOWN_ERROR, null);
					return;
				}
			}
			
			// if a checksum header is present, it is read to compare it later
			if (connection.getHeaderField("Checksum") != null)
				checksum = connection.getHeaderField("Checksum");
            
            // download the file
            input = new BufferedInputStream(url.openStream());
            // MODE_PRIVATE creates or truncates the file in getFilesDir(), the directory that
            // checksumSuccess later reads from.
            output = openFileOutput(outputFileUrl, MODE_PRIVATE);

            byte data[] = new byte[1024];
            int total = 0;
            int count;
            int readCount = 0;
            
            Bundle resultData = new Bundle();


            Log.i("Update", "fileLength = " + fileLength);
            
            // The loop ends at end of stream or as soon as active is cleared.
            while ((count = input.read(data)) != -1 && DownloadService.active) {
                total += count;
                // The cast applies to total before the multiply, so the math is done in float and
                // total*100 cannot overflow an int. For example, 51200 of 102400 bytes gives 50.0.
                float progress = (float) total*100/fileLength;
                // The 100% message is held back until after the checksum step, so the receiver
                // sees completion only for a verified or unchecked file.
                if (progress < 100) {
	                resultData.putFloat("progress", progress);
	                resultData.putInt("downloaded", total);
	                resultData.putInt("totalBytes", fileLength);
	                // The same Bundle is overwritten and sent again on every chunk.
	                receiver.send(DOWNLOAD_PROGRESS, resultData);
	                
	                // Post-increment, so a measurement is taken on read 0 and then on every 50th
	                // read.
	                if (readCount++ % 50 == 0) {
	                	measureDownloadSpeed(total);
	                }
                }
                output.write(data, 0, count);
            }
            Log.i("Update", "DownloadService / after while");
           
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // network failure or bad URL: the file is missing or partial
            receiver.send(HTTP_UNKNOWN_ERROR, null);
            return;
        }
		finally {
            try {
                if (output != null ) {
                    output.close();
                    output = null;
                }  
            }
            catch (IOException e) { e.printStackTrace(); }
            try {
                if (input != null ) {
                    input.close();
                    input = null;
                }
            }
            catch (IOException e) { e.printStackTrace(); }
            if (connection != null ) {
                // The cast requires an http or https URL.
                final HttpURLConnection connectionToDisconnect = (HttpURLConnection) connection;
                // The disconnect runs on a new thread, so the worker does not wait for it.
                new Thread(new Runnable() {
                	@Override
                	public void run() {
                		connectionToDisconnect.disconnect();
                	}
                }).start();
                connection = null;
            }
        }
		
		// This step is skipped if the service was destroyed during the copy, and nothing more is
		// sent in that case.
		if (DownloadService.active) {
			if (checksum == null || checksumSuccess(outputFileUrl, checksum) == true) {
				Log.i("Update", "DownloadService / end");
				this.stopSelf();
				Bundle resultData = new Bundle();
				resultData.putFloat("progress", 100);
				resultData.putInt("downloaded", fileLength);
				resultData.putInt("totalBytes", fileLength);
				receiver.send(DOWNLOAD_PROGRESS, resultData);
			} else {
					Log.i("Update", "DownloadService / IntegrityError");
					receiver.send(FILE_INTEGRITY_ERROR, null);
					// if an integrity error occured, restarts download, a few times at most
					int retries = intent.getIntExtra("integrityRetries", 0);
					if (retries < MAX_INTEGRITY_RETRIES) {
						Toast.makeText(this, "Une erreur a survenu lors du téléchargement du fichier. Le téléchargement va recommencer...", Toast.LENGTH_LONG).show();
						intent.putExtra("integrityRetries", retries + 1);
						// The whole download is repeated, recursively on the same worker thread,
						// with the updated intent.
						this.onHandleIntent(intent);
					}
			}
		}
	}
	
	/**
	 * Requires an exact, case-sensitive match with the lowercase hex digest, and a null from
	 * fileToMD5 gives false.
	 */
	private boolean checksumSuccess(String filename, String checksum) {
		String fileChecksum = fileToMD5(getFilesDir() + File.separator + filename);
		return checksum.equals(fileChecksum);
	}

	/**
	 * Each byte becomes two lowercase hex digits. Adding 0x100 forces three digits and substring
	 * drops the leading 1: for example, 0x0a becomes 0x10a, then "10a", then "0a".
	 */
	private static String convertHashToString(byte[] md5Bytes) {
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++) {
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		return returnVal;
	}

	/**
	 * Feeds the file to the MD5 digest in 1024-byte blocks and returns null on any exception, such
	 * as a missing file.
	 */
	public static String fileToMD5(String filename) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while (numRead != -1) {
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					digest.update(buffer, 0, numRead);
			}
			byte[] md5Bytes = digest.digest();
			return convertHashToString(md5Bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Keeps an exponential moving average. The first call after the ignored ones only records a
	 * baseline, and each later call compares against the previous call.
	 */
	private void measureDownloadSpeed(int downloaded) {
		numSpeedMeasures++;
		
		if (numSpeedMeasures >= NUM_IGNORED_FIRST_MEASURES) {
			if (lastMeasureDownloaded == 0) {
				lastMeasureDownloaded = downloaded;
				lastMeasureTime = SystemClock.elapsedRealtime();
			}
			else {
				long now = SystemClock.elapsedRealtime();
				long elapsedTime = now - lastMeasureTime;
				int downloadedDiff = downloaded - lastMeasureDownloaded;
				// Bytes per millisecond times 1000. For example, 51200 bytes over 500 ms gives
				// 102400 B/s, and each sample then moves the average 0.5% toward itself.
				float currentDownloadSpeed = (downloadedDiff/(float)elapsedTime)*1000;
				
				// smoothed average of the measured speeds
				if (downloadSpeed > -1)
					downloadSpeed -= 0.005*(downloadSpeed-currentDownloadSpeed);
				else
					downloadSpeed = currentDownloadSpeed;
				
				lastMeasureTime = now;
				lastMeasureDownloaded = downloaded;
			}
		}
	}
}
