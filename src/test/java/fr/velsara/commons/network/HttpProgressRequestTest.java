/*
 * Runs an HttpProgressRequest GET with key 5 against a LocalServer and records each listener call
 * as text, tagging calls made away from the main looper's thread. The first test serves 3 MiB with
 * a file-size header and checks for a start, strictly rising counts whose total is that size, and
 * a final result with code 200 and the full length. The second test serves seven bytes without the
 * header and expects the total -1.
 */
package fr.velsara.commons.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HttpProgressRequestTest {

	/** The listener's calls for a GET to the server, each marked if it came off the UI thread. */
	private static List<String> get(LocalServer server) throws Exception {
		// The list is thread-safe because the listener may be called from the request's worker
		// thread while the test reads it.
		List<String> calls = new CopyOnWriteArrayList<>();
		try {
			HttpProgressRequest request = new HttpProgressRequest(5, server.url("/f"), HttpSimpleRequest.GET,
					new HttpProgressRequest.HttpProgressRequestListener() {
						@Override
						public void onDownloadStart() {
							calls.add("start" + thread());
						}

						@Override
						public void onDownloadProgress(int currentCount, int totalCount) {
							calls.add(currentCount + "/" + totalCount + thread());
						}

						@Override
						public void onRequestJSONResult(int requestKey, int resultCode, JSONObject object) {
							calls.add("json");
						}

						@Override
						public void onRequestResult(int requestKey, int resultCode, String contents) {
							calls.add("result " + requestKey + " " + resultCode + " " + contents.length());
						}
					});
			request.execute();
			// idleUntil runs the main looper's queued messages, which is where calls posted to the
			// UI thread are delivered, until the task reports FINISHED.
			LocalServer.idleUntil(() -> request.requestTask.getStatus() == AsyncTask.Status.FINISHED);
		} finally {
			server.stop();
		}
		return calls;
	}

	private static String thread() {
		return Looper.getMainLooper().isCurrentThread() ? "" : " off the UI thread";
	}

	@Test
	public void progressGoesUpToTheFileSizeHeaderThenTheResultComes() throws Exception {
		LocalServer server = new LocalServer();
		byte[] body = new byte[3 * 1024 * 1024];
		Arrays.fill(body, (byte) 'x');
		server.body = body;
		server.headers.put("file-size", String.valueOf(body.length));
		List<String> calls = get(server);

		assertEquals("start", calls.get(0));
		assertTrue(calls.size() > 3);
		int last = 0;
		for (String progress : calls.subList(1, calls.size() - 1)) {
			String[] counts = progress.split("/");
			// An off-thread tag would be appended to the total, so this equality also proves that
			// progress arrives on the UI thread.
			assertEquals(String.valueOf(body.length), counts[1]);
			assertTrue(Integer.parseInt(counts[0]) > last);
			last = Integer.parseInt(counts[0]);
		}
		assertEquals(body.length, last);
		assertEquals("result 5 200 " + body.length, calls.get(calls.size() - 1));
	}

	@Test
	public void withoutFileSizeHeaderTheTotalIsUnknown() throws Exception {
		LocalServer server = new LocalServer();
		server.body = "bonjour".getBytes("UTF-8");

		assertEquals("[start, 7/-1, result 5 200 7]", get(server).toString());
	}
}
