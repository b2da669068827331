/*
 * Sends one HTTP GET or POST with form-encoded parameters on an AsyncTask background thread and
 * hands the body of a 200 response to a listener, tagged with requestKey. The chainable addParam
 * and setJsonMode calls must come before execute, which starts a RequestTask that reads the outer
 * fields url, method, params, jsonMode and requestKey. doInBackground stores the status in
 * resultCode and returns the body or null; onPostExecute then passes the body on as a JSON object
 * or as raw text.
 */
package fr.velsara.commons.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSimpleRequest {
	
	/**
	 * May be null; onPostExecute then only logs.
	 */
	protected HttpSimpleRequestListener listener;
	/**
	 * Null until execute runs, so a cancel before execute does nothing.
	 */
	protected RequestTask requestTask = null;
	
	protected String url;
	/**
	 * Compared only against POST; any other value produces a GET.
	 */
	protected int method;
	/**
	 * The first constructor makes this an empty list; the second may pass null, in which case no
	 * parameters are sent and addParam cannot be used.
	 */
	protected List<NameValuePair> params;
	protected boolean jsonMode = false;
	/**
	 * Returned unchanged to the listener so one listener can tell several requests apart.
	 */
	protected int requestKey;
	
	public final static int GET = 1;
	public final static int POST = 2;

	public interface HttpSimpleRequestListener {
		public void onRequestJSONResult(int requestKey, int resultCode, JSONObject object);
		public void onRequestResult(int requestKey, int resultCode, String contents);
	}
	
	public HttpSimpleRequest(int requestKey, String url, int method, HttpSimpleRequestListener listener) {
		this.requestKey = requestKey;
		this.url = url;
		this.method = method;
		this.listener = listener;
		this.params = new ArrayList<NameValuePair>();
	}
	
	public HttpSimpleRequest(int requestKey, String url, List<NameValuePair> params, int method, HttpSimpleRequestListener listener) {
		this.requestKey = requestKey;
		this.url = url;
		this.params = params;
		this.method = method;
		this.listener = listener;
	}
	
	public HttpSimpleRequest addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
		return this;
	}
	
	public HttpSimpleRequest setJsonMode(boolean json) {
		jsonMode = json;
		return this;
	}
	
	// called to ask for execution
	public HttpSimpleRequest execute() {

		// Each call builds a fresh task, because an AsyncTask instance runs only once; a second
		// execute leaves the earlier task running, and cancel no longer reaches it.
		requestTask = new RequestTask();
		requestTask.execute(url);

		return this;
	}
	
	public void cancel() {
		if(requestTask != null)
			requestTask.cancel(true);
	}
	
	// request handling inner class
	protected class RequestTask extends AsyncTask<String, Integer, String>{
		
		/**
		 * Stays 0 if the request fails before a status line arrives.
		 */
		protected int resultCode = 0;

		@Override
		protected void onPreExecute() {
			Log.i("HttpSimpleRequest", "onPreExecute");
			super.onPreExecute();
		}
		
		@Override
	    protected String doInBackground(String... uri) {
			
			Log.i("HttpSimpleRequest", "doInBackground start");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpUriRequest request = null;
			HttpResponse response;
			String responseString = null;
			
			ByteArrayOutputStream out = null;
			try {
				try {
					
					// post
					if(method == POST) {
						request = new HttpPost(uri[0]);
						if(params != null) {
							Log.i("Main", "params != null");
							Log.i("Main", params.toString());
							((HttpPost)request).setEntity(new UrlEncodedFormEntity(params));
						}
					}
					// get
					else {
						if(params == null) {
							request = new HttpGet(uri[0]);
						} else {
							// An empty list still appends '?' with nothing after it.
							request = new HttpGet(uri[0]+"?"+URLEncodedUtils.format(params, "utf-8"));
						}
					}
						
					response = httpclient.execute(request);
						
					StatusLine statusLine = response.getStatusLine();
					resultCode = statusLine.getStatusCode();
					
					// Any other status becomes an IOException caught below, leaving responseString
					// null, so the listener only ever sees resultCode 200.
					if(resultCode == 200){
						out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						responseString = out.toString();	
						Log.i("Update",""+httpclient.getCookieStore().getCookies());
					} else{
						//Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					if(request != null) {
						Log.i("Main", "IOError : "+request.getURI().toString());
					}
					e.printStackTrace();
				}
			} finally {
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Log.i("HttpSimpleRequest", "doInBackground end");
			return responseString;
		}
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Null stands for every failure path in doInBackground, and none of them reach the
	    	// listener.
	    	if (result == null) {
	    		Log.i("HttpSimpleRequest", "result is null");
	    	} else if(listener != null) {
	    		if(jsonMode) {
		            try {
		            	JSONObject jsonResult = new JSONObject(result);
		                listener.onRequestJSONResult(requestKey, resultCode, jsonResult);
		            } catch (JSONException e) {
		            	listener.onRequestResult(requestKey, resultCode, result);
		            }
	    		} else {
	            	listener.onRequestResult(requestKey, resultCode, result);
	    		}
	        } else {
	        	Log.i("HttpSimpleRequest", "no listener provided...");
	        }
	    }
	}
}
