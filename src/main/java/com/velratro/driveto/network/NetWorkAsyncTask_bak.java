/*
 * Sends a form POST or a query-string GET to a fixed base URL off the UI thread and passes the
 * body to a CallBack. doInBackground picks the verb from its first argument and sends the HashMap
 * in its third argument. It returns the body for a 200 status and null otherwise. The constructor
 * sets 20-second timeouts and, when needSetProxy says so, the system default proxy.
 */
package com.velratro.driveto.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.util.Log;

import com.velratro.driveto.DriveToApplication;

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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetWorkAsyncTask_bak extends AsyncTask<Object, Integer, String>
{
	public static final String SERVERURL = "http://legacy-host.example/interface2/";
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    public static final int TIMEOUT = 20000;
	private DefaultHttpClient httpClient;
	private CallBack callback;
	public static boolean isCallDriver=false;
	
	public NetWorkAsyncTask_bak(CallBack callback)
	{
		this.callback = callback;
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, TIMEOUT);  
		HttpConnectionParams.setSoTimeout(myParams, TIMEOUT); 
		// The proxy is set on the params before the client is built from them, so the client uses
		// it for every request.
		if(needSetProxy())
		{
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			HttpHost httpHost = new HttpHost(host, port);
			myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
		}
		httpClient=new DefaultHttpClient(myParams);
	}
	
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	/**
	 * params[0] selects "POST" or "GET" and params[1] is the path after SERVERURL; at least three
	 * arguments are needed. Any other method string leaves response null.
	 */
	@Override
	protected String doInBackground(Object... params)
	{
		 // Stays null, not empty, when the request fails, the status is not 200 or the body cannot
		 // be read, so the callback must handle null.
		 String result =null;
		 String requestMethod = params[0].toString();
		 String methodName = params[1].toString();
		 
		 @SuppressWarnings("unchecked")
		 HashMap<String, String> param = (HashMap<String, String>) params[2];
		 
		 HttpResponse response = null;
		 if(requestMethod.equals("POST"))
		 {
			 response = webPost(methodName, param); 
		 }					
		 else if(requestMethod.equals("GET"))
		 {
			 response = webGet(methodName, param); 
		 }
		 
		 if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)// statusCode==200
		 {
			 try
			 {
				 result = EntityUtils.toString(response.getEntity());
			 }
			 catch (ParseException e)
			 {
				  e.printStackTrace();
			 }
			 catch (IOException e)
			 {
			  e.printStackTrace();
			 }
		 }
		 return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// Runs on the UI thread with the body or null; AsyncTask skips this method after a cancel.
		callback.onFinished(result);
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// On cancel, only the client's connections are released; the callback is not called.
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Form-encodes the entries as UTF-8 and POSTs them to SERVERURL + methodName; on a network
	 * failure it logs and returns null.
	 */
	public HttpResponse webPost(String methodName, Map<String, String> params)
	{  
	    HttpResponse response = null;
		 	   
	    HttpPost httpPost; 
		List <NameValuePair> pairs = new ArrayList<NameValuePair>(); 
		for(Entry<String, String> param : params.entrySet())
		{
		   pairs.add(new BasicNameValuePair(param.getKey(), param.getValue())); 
		}
		httpPost = new HttpPost(NetWorkAsyncTask_bak.SERVERURL+methodName); 
		
		httpPost.setHeader("Accept","text/html,application/xml,application/xhtml+xml," +
										   "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		
		httpPost.setHeader("Content-Type","application/x-www-form-urlencoded"); 
	
		// The three specific exceptions are IOException subclasses, so they must be caught before
		// IOException.
		try 
		{			
			HttpEntity entity=new UrlEncodedFormEntity(pairs,"utf-8"); 
			System.out.println(EntityUtils.toString(entity));   
            httpPost.setEntity(entity); 
			response = httpClient.execute(httpPost); 		
		} 
		catch (ConnectException e)
	    {	
	    	Log.e("NetTask:", "ConnectException：" + e.getMessage());	    	
	    }
	    catch (ConnectTimeoutException e)
	    {	
	    	Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());	    	
	    }
	    catch (ClientProtocolException e)
	    {	
	    	Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());	    	
	    }
	    catch (IOException e)
	    {	
	    	e.printStackTrace();
	    	Log.e("NetTask:", "IOException：" + e.getMessage());
	    } 
		return response; 		
	}
	
	/**
	 * Puts "?" before the first entry and "&" before the rest, adding a bare key when the value is
	 * null or empty. For example, {id="5"} becomes SERVERURL + methodName + "?id=5".
	 */
	public HttpResponse webGet(String methodName, Map<String, String> params)
	{  
        HttpResponse response = null;
	    String getUrl = NetWorkAsyncTask_bak.SERVERURL+methodName;
	    int i = 0;
		for(Entry<String, String> param : params.entrySet())
		{
			if(i == 0)
				getUrl += "?";
			else
				getUrl += "&";
			     try
		         {
		    	     if(param.getValue() != null && !"".equals(param.getValue()))
		    	         getUrl += param.getKey() + "="+URLEncoder.encode(param.getValue(), "UTF-8");
		    	     else
		    	    	 getUrl += param.getKey();
		         }
		         catch (UnsupportedEncodingException e)
		         {
			         e.printStackTrace();
		         }
			i++;
		}
		HttpGet httpGet = new HttpGet(getUrl);
		Log.e("WebGetURL: ", getUrl);
		try
		{
			response = httpClient.execute(httpGet);			
		}
		catch (ConnectException e)
		{	
			Log.e("NetTask:", "ConnectException：" + e.getMessage());	    	
		}
		catch (ConnectTimeoutException e)
		{	
		   	Log.e("NetTask:", "ConnectTimeoutException：" + e.getMessage());	    	
		}
		catch (ClientProtocolException e)
		{	
		    Log.e("NetTask:", "ClientProtocolException：" + e.getMessage());	    	
		}
		catch (IOException e)
		{	
			e.printStackTrace();
			Log.e("NetTask:", "IOException：" + e.getMessage());
	    } 
		return response; 	   		
	}
	
	/**
	 * True only for an active non-WIFI network that is a CDMA subtype with a default proxy host
	 * and port, or another subtype whose extra info contains "wap".
	 */
	public static boolean needSetProxy()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) DriveToApplication.app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean needsetProxy = false;
		if (mobNetInfo != null && !"WIFI".equals(mobNetInfo.getTypeName()))
		{
			if (mobNetInfo.getSubtypeName().toLowerCase().contains("cdma"))
			{
				String host = Proxy.getDefaultHost();
				int port = Proxy.getDefaultPort();
				needsetProxy = !(host == null || port == -1);
			} else
			{
				needsetProxy = mobNetInfo.getExtraInfo() != null && mobNetInfo.getExtraInfo().contains("wap");
			}
		} else
		{
			needsetProxy = false;
		}
		return needsetProxy;
	}
}
