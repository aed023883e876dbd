/*
 * Runs one HTTP request off the UI thread and hands the response body to a CallBack on the UI
 * thread. doInBackground reads the verb, path, payload and mode from its arguments and dispatches
 * to one of the request builders. It returns the body only for a 200 status, and an empty string
 * otherwise. Each task owns an Apache HttpClient, set up in the constructor with timeouts and, on
 * some mobile networks, the system proxy. The client is shut down when the task finishes or is
 * cancelled.
 */
package com.velratro.driveto.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.util.Log;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.util.Tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetWorkAsyncTask extends AsyncTask<Object, Integer, String> {
	/**
	 * Accepted values for params[0] (the request method) in doInBackground.
	 */
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String PUT = "PUT";
	/**
	 * Accepted values for params[3]: NORMAL sends form or query-string parameters, and REST sends
	 * JSON bodies or path segments with ?format=json appended.
	 */
	public static final String NORMAL = "NORMAL";
	public static final String REST = "REST";
	/**
	 * Read from the driveto.server system property; method names are appended with no separator,
	 * so the base has to end with a slash.
	 */
	public static final String SERVERURL = System.getProperty("driveto.server", "http://rest-host.example/");
	/**
	 * Milliseconds, used both as the connect timeout and as the socket read timeout.
	 */
	public static final int TIMEOUT = 20000;
	public static boolean isCallDriver=false;
	private DefaultHttpClient httpClient;
	private CallBack callback;

	public NetWorkAsyncTask(CallBack callback) {
		this.callback = callback;
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(myParams, TIMEOUT);
		// Routes through the system default proxy only when needSetProxy finds that the active
		// mobile network needs it.
		if (needSetProxy()) {
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			HttpHost httpHost = new HttpHost(host, port);
			myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
		}
		httpClient = new DefaultHttpClient(myParams);
	}

	protected void onPreExecute() {
		super.onPreExecute();

	}

	/**
	 * params[0] is POST, GET or PUT; params[1] is the path appended to SERVERURL; params[2] is the
	 * payload; params[3] is NORMAL or REST. Fewer than four arguments throw
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		String requestMethod = params[0].toString();
		String methodName = params[1].toString();
		String httpMode = params[3].toString();
		HttpResponse response = null;
		if (httpMode.equals(REST)) {
			if (requestMethod.equals(POST)) {
				// REST POST and PUT take a HashMap that is sent as JSON, while REST GET takes a
				// List of path segments; a payload of the wrong type fails the cast with
				// ClassCastException.
				HashMap<String, String> param = (HashMap<String, String>) params[2];
				response = restPost(methodName, param);
			} else if (requestMethod.equals(GET)) {
				List<String> param = (List<String>) params[2];
				response = restGet(methodName, param);
			} else if (requestMethod.equals(PUT)) {
				HashMap<String, String> param = (HashMap<String, String>) params[2];
				response = restPut(methodName, param);
			}
		} else if (httpMode.equals(NORMAL)) {
			// NORMAL mode has no PUT branch, so a PUT here leaves response null and the result
			// empty.
			HashMap<String, String> param = (HashMap<String, String>) params[2];
			if (requestMethod.equals(POST)) {
				response = webPost(methodName, param);
			} else if (requestMethod.equals(GET)) {
				response = webGet(methodName, param);
			}
		}

		// With no response, a status other than 200 or an unreadable body, result stays "", so the
		// callback gets an empty string rather than null.
		if (response != null
				&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)// statusCode==200
		{
			try {
				result = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The client is shut down before the callback runs, so its connections cannot be reused;
		// AsyncTask calls this method only when the task was not cancelled.
		httpClient.getConnectionManager().shutdown();
		callback.onFinished(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After a cancel, onPostExecute does not run, so the CallBack is never notified; only the
		// client is released.
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Builds a form-encoded UTF-8 POST to SERVERURL + methodName from the map entries; if the
	 * request fails it logs the exception and returns null.
	 */
	public HttpResponse webPost(String methodName, Map<String, String> params) {
		HttpResponse response = null;

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Entry<String, String> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpPost httpPost = new HttpPost(NetWorkAsyncTask.SERVERURL
				+ methodName);
		httpPost.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,"
						+ "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// ConnectException, ConnectTimeoutException and ClientProtocolException are all
		// IOException subclasses. They must be caught before IOException to compile and to get
		// their own log lines.
		try {
			HttpEntity entity = new UrlEncodedFormEntity(pairs, "utf-8");
			System.out.println(EntityUtils.toString(entity));
			httpPost.setEntity(entity);
			response = httpClient.execute(httpPost);
		} catch (ConnectException e) {
			Log.e("NetTask:", "ConnectException：" + e.getMessage());
		} catch (ConnectTimeoutException e) {
			Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());
		} catch (IOException e) {
			Log.e("NetTask:", "IOException：" + e.getMessage());
		}
		return response;
	}

	/**
	 * Works like webPost, but Tools.mapToJson turns the map into JSON, which is sent as
	 * application/json to the path with ?format=json appended.
	 */
	@SuppressWarnings("deprecation")
	public HttpResponse restPost(String methodName, Map<String, String> params) {
		HttpResponse response = null;

		JSONObject jsonObject = Tools.mapToJson(params);
		HttpPost httpPost = new HttpPost(NetWorkAsyncTask.SERVERURL
				+ methodName + "?format=json");
		httpPost.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,"
						+ "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		httpPost.setHeader("Content-Type", "application/json");
		try {
			StringEntity entity = new StringEntity(jsonObject.toString(),
					"utf-8");
			System.out.println(EntityUtils.toString(entity));
			httpPost.setEntity(entity);
			response = httpClient.execute(httpPost);
		} catch (ConnectException e) {
			Log.e("NetTask:", "ConnectException：" + e.getMessage());
		} catch (ConnectTimeoutException e) {
			Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());
		} catch (IOException e) {
			Log.e("NetTask:", "IOException：" + e.getMessage());
		}
		return response;
	}

	/**
	 * Sends the map as a JSON body in a PUT, built the same way as in restPost.
	 */
	public HttpResponse restPut(String methodName, Map<String, String> params) {
		HttpResponse response = null;

		JSONObject jsonObject = Tools.mapToJson(params);
		HttpPut httpPut = new HttpPut(NetWorkAsyncTask.SERVERURL + methodName
				+ "?format=json");
		httpPut.setHeader(
				"Accept",
				"text/html,application/xml,application/xhtml+xml,"
						+ "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		httpPut.setHeader("Content-Type", "application/json");
		try {
			StringEntity entity = new StringEntity(jsonObject.toString(),
					"utf-8");
			System.out.println(EntityUtils.toString(entity));
			httpPut.setEntity(entity);
			response = httpClient.execute(httpPut);
		} catch (ConnectException e) {
			Log.e("NetTask:", "ConnectException：" + e.getMessage());
		} catch (ConnectTimeoutException e) {
			Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());
		} catch (IOException e) {
			Log.e("NetTask:", "IOException：" + e.getMessage());
		}
		return response;
	}

	/**
	 * Adds each entry as a query parameter, with "?" before the first and "&" before the rest. A
	 * null or empty value adds only the key. For example, {a="x y", b=""} becomes SERVERURL +
	 * methodName + "?a=x+y&b", in the map's iteration order.
	 */
	public HttpResponse webGet(String methodName, Map<String, String> params) {
		HttpResponse response = null;
		String getUrl = NetWorkAsyncTask.SERVERURL + methodName;
		int i = 0;
		for (Entry<String, String> param : params.entrySet()) {
			if (i == 0)
				getUrl += "?";
			else
				getUrl += "&";
			try {
				if (param.getValue() != null && !"".equals(param.getValue()))
					getUrl += param.getKey() + "="
							+ URLEncoder.encode(param.getValue(), "UTF-8");
				else
					getUrl += param.getKey();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			i++;
		}
		HttpGet httpGet = new HttpGet(getUrl);
		Log.e("WebGetURL: ", getUrl);
		try {
			response = httpClient.execute(httpGet);
		} catch (ConnectException e) {
			Log.e("NetTask:", "ConnectException：" + e.getMessage());
		} catch (ConnectTimeoutException e) {
			Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());
		} catch (IOException e) {
			Log.e("NetTask:", "IOException：" + e.getMessage());
		}
		return response;
	}

	/**
	 * URL-encodes each list item and adds it as a path segment, then appends ?format=json. For
	 * example, ["7","a b"] gives SERVERURL + methodName + "/7/a+b?format=json", and an empty list
	 * requests only the method path.
	 */
	public HttpResponse restGet(String methodName, List<String> params) {
		HttpResponse response = null;
		String getUrl = NetWorkAsyncTask.SERVERURL + methodName;
		for (String param : params) {
			try {
				param = URLEncoder.encode(param, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			getUrl += "/" + param;
		}
		HttpGet httpGet = new HttpGet(getUrl + "?format=json");
		// The logged URL does not include the ?format=json suffix.
		Log.e("WebGetURL: ", getUrl);
		try {
			response = httpClient.execute(httpGet);
		} catch (ConnectException e) {
			Log.e("NetTask:", "ConnectException：" + e.getMessage());
		} catch (ConnectTimeoutException e) {
			Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());
		} catch (IOException e) {
			Log.e("NetTask:", "IOException：" + e.getMessage());
		}
		return response;
	}

	/**
	 * Returns true only for an active non-WIFI network that is either a CDMA subtype with a
	 * default proxy host and port set, or another subtype whose extra info contains "wap"; with no
	 * active network it returns false.
	 */
	public static boolean needSetProxy() {
		ConnectivityManager connectivityManager = (ConnectivityManager) DriveToApplication.app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean needsetProxy = false;
		if (mobNetInfo != null && !"WIFI".equals(mobNetInfo.getTypeName())) {
			// Lowercasing the subtype name makes the "cdma" match case-insensitive.
			if (mobNetInfo.getSubtypeName().toLowerCase().contains("cdma")) {
				String host = Proxy.getDefaultHost();
				int port = Proxy.getDefaultPort();
				needsetProxy = !(host == null || port == -1);
			} else {
				needsetProxy = mobNetInfo.getExtraInfo() != null && mobNetInfo.getExtraInfo().contains("wap");
			}
		} else {
			needsetProxy = false;
		}
		return needsetProxy;
	}
}
