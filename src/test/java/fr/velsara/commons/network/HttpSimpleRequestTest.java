/*
 * Sends HttpSimpleRequest calls to a LocalServer and checks both what the server recorded and what
 * reached the listener. It covers GET parameters encoded into the query string, POST parameters
 * sent as a form body, JSON mode turning an object body into a JSONObject and anything else into
 * text, and a 404 answer delivered to no listener. Each run waits on the main looper until the
 * request's task has finished, and the listener notes whether every call came on the main thread.
 */
package fr.velsara.commons.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpSimpleRequestTest {

	private final LocalServer server;
	/** What reached the listener: "json|..." or "text|...", with the key, code and thread. */
	private final List<String> results = new ArrayList<>();
	/**
	 * Starts true and is ANDed at each callback, so a single call off the main thread leaves it
	 * false for good.
	 */
	private boolean onUiThread = true;

	private final HttpSimpleRequest.HttpSimpleRequestListener listener = new HttpSimpleRequest.HttpSimpleRequestListener() {
		@Override
		public void onRequestJSONResult(int requestKey, int resultCode, JSONObject object) {
			onUiThread &= Looper.myLooper() == Looper.getMainLooper();
			results.add("json|" + requestKey + "|" + resultCode + "|" + object.optString("a"));
		}

		@Override
		public void onRequestResult(int requestKey, int resultCode, String contents) {
			onUiThread &= Looper.myLooper() == Looper.getMainLooper();
			results.add("text|" + requestKey + "|" + resultCode + "|" + contents);
		}
	};

	public HttpSimpleRequestTest() throws Exception {
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void run(HttpSimpleRequest request) throws InterruptedException {
		request.execute();
		LocalServer.idleUntil(() -> request.requestTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void getWithParamsHandsTheBodyToTheListenerOnTheUiThread() throws Exception {
		server.body = "hello".getBytes("UTF-8");
		run(new HttpSimpleRequest(7, server.url("/q"), HttpSimpleRequest.GET, listener)
				.addParam("town", "Saint-Étienne").addParam("n", "2"));

		// The request body after the bar is empty for a GET; É goes out as its UTF-8 bytes C3 89,
		// percent-encoded.
		assertEquals("GET /q?town=Saint-%C3%89tienne&n=2|", server.requests.get(0));
		assertEquals("[text|7|200|hello]", results.toString());
		assertTrue(onUiThread);
	}

	@Test
	public void jsonModeParsesObjectsAndPassesOtherBodiesAsText() throws Exception {
		server.body = "{\"a\":\"b\"}".getBytes("UTF-8");
		run(new HttpSimpleRequest(1, server.url("/j"), HttpSimpleRequest.GET, listener).setJsonMode(true));
		server.body = "not json".getBytes("UTF-8");
		run(new HttpSimpleRequest(2, server.url("/j"), HttpSimpleRequest.GET, listener).setJsonMode(true));

		assertEquals("[json|1|200|b, text|2|200|not json]", results.toString());
	}

	@Test
	public void postSendsItsFormAndANon200AnswerReachesNoListener() throws Exception {
		server.body = "ok".getBytes("UTF-8");
		run(new HttpSimpleRequest(3, server.url("/p"), HttpSimpleRequest.POST, listener).addParam("name", "a b"));
		// Form encoding turns the space into a plus sign.
		assertEquals("POST /p|name=a+b", server.requests.get(0));
		assertEquals("[text|3|200|ok]", results.toString());

		server.status = 404;
		server.body = "missing".getBytes("UTF-8");
		HttpSimpleRequest failing = new HttpSimpleRequest(4, server.url("/p"), HttpSimpleRequest.GET, listener);
		run(failing);
		assertEquals(2, server.requests.size());
		assertEquals(1, results.size());
		// The task's own result is null for the non-200 answer, while the server still counted a
		// second request.
		assertNull(failing.requestTask.get());
	}
}
