/*
 * Sends a GET or POST on an AsyncTask, reads the whole body into memory while reporting progress,
 * and hands the text or parsed JSON to an HttpProgressRequestListener on the UI thread. execute
 * starts a ProgressRequestTask, whose doInBackground builds the request from the shared url,
 * method and params fields. It calls publishProgress once with no values when the response
 * arrives, then with the downloaded and total sizes after each read. onProgressUpdate turns these
 * into onDownloadStart or onDownloadProgress. resultCode is written on the worker thread and read
 * in onPostExecute.
 */
package fr.velsara.commons.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpProgressRequest extends HttpSimpleRequest {

	/**
	 * The listener must be an HttpProgressRequestListener because onProgressUpdate casts it to
	 * that type.
	 */
	public HttpProgressRequest(int requestKey, String url,
			List<NameValuePair> params, int method,
			HttpProgressRequestListener listener) {
		super(requestKey, url, params, method, listener);
	}
	
	public HttpProgressRequest(int requestKey, String url, int method,
			HttpProgressRequestListener listener) {
		super(requestKey, url, method, listener);
	}

	@Override
	public HttpSimpleRequest execute() {
		// Only the URL is passed to the task; the method and params are read from fields. Returns
		// this so calls can be chained.
		requestTask = new ProgressRequestTask();
		requestTask.execute(new String[] { url });
		return this;
	}

	protected class ProgressRequestTask extends RequestTask {

		@Override
		protected String doInBackground(String... postUrl) {
		
			Log.i("HttpSimpleRequest", "doInBackground start");

			DefaultHttpClient httpclient = new DefaultHttpClient();
			String responseString = null;
			HttpUriRequest request = null;
			HttpResponse response = null;
			StatusLine statusLine = null;
			int totalSize, downloadedSize;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream stream = null;

				try {
					// Any method other than POST is sent as a GET.
					if (method == POST) {
						HttpPost postRequest = new HttpPost(postUrl[0]);
						request = postRequest;
						if (params != null)
							postRequest
									.setEntity(new UrlEncodedFormEntity(params));
					} else {// if it is a GET request
						// Params are form-encoded in UTF-8 and appended as a query string.
						if (params == null)
							request = new HttpGet(postUrl[0]);
						else
							request = new HttpGet(
									postUrl[0]
											+ "?"
											+ URLEncodedUtils.format(params,
													"utf-8"));
					}

					response = httpclient.execute(request);
					// the listener is called on the UI thread, by onProgressUpdate
					publishProgress();
					statusLine = response.getStatusLine();
					resultCode = statusLine.getStatusCode();
					if (resultCode == 200) {
						Header sizeHeader = response.getFirstHeader("file-size");
						try {
							// A header of "2048" gives 2048. A missing header parses "", which
							// throws, so listeners then receive -1 as the total.
							totalSize = Integer.parseInt(sizeHeader != null ? sizeHeader.getValue() : "");
						} catch (NumberFormatException e) {
							// no file-size header, or not a number: the total size is unknown
							totalSize = -1;
						}
						downloadedSize = 0;

						stream = response.getEntity().getContent();
						// A 1 MiB buffer with one progress update per read, and a read may fill
						// less than the whole buffer.
						byte[] buf = new byte[1024 * 1024];
						int numBytesRead;
						do {
							numBytesRead = stream.read(buf);
							if (numBytesRead > 0) {
								out.write(buf, 0, numBytesRead);
								downloadedSize += numBytesRead;
								publishProgress(downloadedSize, totalSize);
							}
						} while (numBytesRead > 0);
						// The body is decoded as UTF-8 only once it has been fully read.
						responseString = out.toString("UTF-8");
						stream.close();
						httpclient.getConnectionManager().shutdown();
					} else {
						// Closes the connection.
						response.getEntity().getContent().close();
						// Because a non-200 status is thrown as an IOException, responseString
						// stays null and the listener is never called.
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					if (request != null)
						Log.i("Main", "IOError : " + request.getURI().toString());
					e.printStackTrace();
				} finally {
					try{
						if(out != null) out.close();
						if(stream != null) stream.close();
					}catch(IOException e){ e.printStackTrace(); }
				}

			Log.i("HttpSimpleRequest", "doInBackground end");
			return responseString;
		}

		/** On the UI thread: no values for the start, else the downloaded and total sizes. */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// No values is the start signal sent right after the response arrived.
			if (values.length == 0)
				((HttpProgressRequestListener) listener).onDownloadStart();
			else
				((HttpProgressRequestListener) listener).onDownloadProgress(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("HttpSimpleRequest", "onPostExecute, jsonMode ? " + jsonMode);
			// A null result comes from any failure or non-200 status, and the listener is not told
			// about it.
			if (result == null) {
				Log.i("HttpSimpleRequest", "result is null");
				return;
			}
			// the result is passed to the listener, if any
			if (listener != null) {
				// In jsonMode, a body that fails to parse as JSON is delivered as plain text
				// instead.
				if (jsonMode) {
					try {
						JSONObject jObj = new JSONObject(result);
						listener
								.onRequestJSONResult(requestKey,
										resultCode, jObj);
					} catch (JSONException e) { // not a json response...
						listener.onRequestResult(requestKey,
								resultCode, result);
					}
				} else {
						listener.onRequestResult(
								requestKey, resultCode,
								result);
				}
			} else {
				Log.i("HttpSimpleRequest", "no listener provided...");
			}
		}
	}

	public interface HttpProgressRequestListener extends
			HttpSimpleRequestListener {
		/**
		 * totalCount is -1 when the server sent no usable size.
		 */
		public void onDownloadProgress(int currentCount, int totalCount);
		public void onDownloadStart();
	}

}
