/*
 * Drives DownloadService.onHandleIntent on the test thread against a LocalServer serving 5000
 * bytes that count from 0 to 255 and wrap, and records every result the service sends to its
 * ResultReceiver. Tests set the File-Size and Checksum headers to check a good download, a
 * checksum mismatch that makes the service download again, and the cases that end with an unknown
 * error. DownloadService.active is static and the receiver may clear it, so tearDown sets it back
 * for the next test.
 */
package fr.velsara.commons.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final LocalServer server;
	private final DownloadService service;
	/** Result codes, with the progress for DOWNLOAD_PROGRESS ("p12.5"). */
	private final List<String> received = new ArrayList<>();

	public DownloadServiceTest() throws Exception {
		server = new LocalServer();
		server.body = new byte[5000];
		for (int i = 0; i < server.body.length; i++) server.body[i] = (byte) i;
		service = Robolectric.buildService(DownloadService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
		// The receiver of the checksum test sets this static flag to false; without the reset a
		// later test would begin with the service stopped.
		DownloadService.active = false;
	}

	/** Runs the download on this thread; the receiver stops the service at the first progress after a fourth integrity error. */
	private void download() {
		Intent intent = new Intent(service, DownloadService.class);
		intent.putExtra("url", server.url("/data.bin"));
		intent.putExtra("output", "data.bin");
		intent.putExtra("receiver", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == DownloadService.DOWNLOAD_PROGRESS) {
					received.add("p" + resultData.getFloat("progress"));
					// Guard against endless restarts: once more than three integrity errors are
					// counted, the next progress stops the service, so the test ends and fails on
					// its counts instead of hanging.
					if (Collections.frequency(received, "integrity") > 3) DownloadService.active = false;
				} else {
					received.add(resultCode == DownloadService.FILE_INTEGRITY_ERROR ? "integrity"
							: resultCode == DownloadService.HTTP_UNKNOWN_ERROR ? "unknown" : "" + resultCode);
				}
			}
		});
		service.onHandleIntent(intent);
	}

	@Test
	public void fileIsWrittenWithProgressUpTo100() throws Exception {
		server.headers.put("File-Size", "5000");
		File tmp = File.createTempFile("expected", ".bin");
		Files.write(tmp.toPath(), server.body);
		// The header carries the MD5 of exactly the bytes served, so the integrity check passes.
		server.headers.put("Checksum", DownloadService.fileToMD5(tmp.getPath()));
		tmp.delete();

		download();

		assertArrayEquals(server.body, Files.readAllBytes(new File(service.getFilesDir(), "data.bin").toPath()));
		assertEquals("p100.0", received.get(received.size() - 1));
		float last = 0;
		for (String r : received) {
			// Every entry must parse as a number after its first letter, so this loop also proves
			// that the success path sends only progress results and no error code.
			float p = Float.parseFloat(r.substring(1));
			assertTrue(p > last);
			last = p;
		}
		assertTrue(received.size() > 2);
	}

	@Test
	public void wrongChecksumIsReportedAndTheDownloadStartsAgainThreeTimes() {
		server.headers.put("File-Size", "5000");
		server.headers.put("Checksum", "0123456789abcdef0123456789abcdef");

		download();

		int firstError = received.indexOf("integrity");
		assertTrue(firstError > 0);
		assertTrue(received.get(firstError + 1).startsWith("p"));
		// four downloads of two requests each, then it gives up: the last result is the fourth error
		assertEquals(4, Collections.frequency(received, "integrity"));
		assertEquals(8, server.requests.size());
		assertEquals("integrity", received.get(received.size() - 1));
		assertTrue(!received.contains("p100.0"));
	}

	@Test
	public void noFileSizeHeaderAndNoSizeGivenOrNoServerEndsWithUnknownError() {
		download();
		// With no File-Size header and no size extra, the service sends one unknown error and no
		// progress at all.
		assertEquals("[unknown]", received.toString());

		received.clear();
		server.headers.put("File-Size", "5000");
		server.stop();
		download();
		assertEquals("[unknown]", received.toString());
	}
}
