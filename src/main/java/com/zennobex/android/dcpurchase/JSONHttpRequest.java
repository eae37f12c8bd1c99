package com.zennobex.android.dcpurchase;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP request management class - asynchronous GET and POST http request.
 * use the {@link #request(String, List, JSONHttpRequestListener, Object) request()}
 * to fire a http request, the request will be added a request list, the class
 * will then using a side thread to get the data from the net and decode the
 * data as JSON formated string, after the network transporting down, it
 * will call the callback, pass the result to the caller.</br>
 * 
 * <p> Method {@link #cancel(JSONHttpRequestStub) cancel()} is the way to 
 * cancel a fired net request. when cancel a net request, the request will 
 * be removed from the request list, the cancel callback is called and the
 * done / error callbacks will not be called afterwards. </p>
 */
public class JSONHttpRequest implements Runnable {
	/**
	 * the http request list
	 */
	private Vector<JSONHttpRequestStub> mRequestList = new Vector<JSONHttpRequestStub>();
	
	/**
	 * the http worker thread running flag, set <code>mRunning</code> to
	 * <code>false</code> to stop the worker thread.
	 */
	private boolean mRunning = false;
	
	/**
	 * the http client used to do the http request.
	 */
	private DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient();
	
	private Context mContext = null;
	
	/**
	 * the http worker thread constructor, the constructor will start
	 * the working thread, the worker thread will then start running to
	 * monitor the http request list, and do the request (if any), call
	 * back the client to confirm the http request is done.
	 * 
	 * @param ctx
	 * 		the Activity Context, caller needs to keep the reference to
	 * 		the JSONHttpRequest or call close() to stop the worker thread.
	 */
	public JSONHttpRequest(Context ctx)
	{
		mContext = ctx;
		mRunning = true;
		// The worker thread starts here and keeps polling the queue until close() is called.
		new Thread(this).start();
	}
	
	/**
	 * add a http request action, the method will construct a JSONHttpRequestStub
	 * class and add it to the request list, the method will return the request stub, the
	 * caller can pass it to cancel().
	 * 
	 * @param URL
	 * 		the url of the http resource
	 * 
	 * @param NameValuePairs
	 * 		use 'GET' get the JSON data if the <code>NameValuePairs</code>
	 * 		is null, use 'POST' get the JSON data if the <code>NameValuePairs</code>
	 * 		is not null.
	 * 
	 * @param listener
	 * 		the callback listener, the listener will be set to null when the
	 * 		request is cancelled.
	 * 
	 * @param userdata
	 * 		user has some check tag need to bind to the callback.
	 * 
	 * @return the JSONHttpRequestStub after the request is added, you can cancel, or wait
	 * 		for the callback to be called
	 */
	public JSONHttpRequestStub request(String URL, List<NameValuePair> NameValuePairs, 
			JSONHttpRequestListener listener, Object userdata) {
		// Returns at once; the request runs later on the worker thread, in the order it was
		// queued.
		JSONHttpRequestStub httpReq = new JSONHttpRequestStub();
		
		httpReq.mListener = listener;
		httpReq.mURL = URL;
		httpReq.mUserData = userdata;
		httpReq.mParams = NameValuePairs;
		
		synchronized(mRequestList) {
			mRequestList.add(httpReq);
		}
		
		return httpReq;
	}
	
	/**
	 * If the worker already took the request, the request still runs, but clearing the listener
	 * drops its done and error callbacks.
	 */
	public void cancel(JSONHttpRequestStub request) {
		synchronized(mRequestList) {
			mRequestList.removeElement(request);
		}
		
		if (null != request.mListener) {
			// Runs on the caller's thread, even if the request has already finished.
			request.mListener.OnJSONRequestCancel(request);
		}
		
		/*
		 * clear the callback class, make sure the callback will not be called after
		 * the cancel() is returned.
		 */
		request.mListener = null;
	}
	
	/*
	 * handle the message from the worker thread on the thread that
	 * created this object.
	 */
	private Handler handler = new Handler() {
		// A Handler built without a Looper binds to the constructing thread, so callbacks run
		// there, and that thread needs a Looper.
		public void handleMessage(Message msg) {
			JSONHttpRequestStub request = (JSONHttpRequestStub) msg.obj;
			
			// msg.what is 1 for HTTP 200, 0 for any other status, and -1 when an exception was
			// thrown.
			if( msg.what == 1 ) {
				if (null != request.mListener) {
					request.mListener.OnJSONRequestDone(request);
				}
			} else {
				if (null != request.mListener) {
					request.mListener.OnJSONRequestError(request, msg.what);
				}
			}
		}
	};
	
	public void close() {
		// The worker finishes any request in progress and still posts its result before the loop
		// exits.
		mRunning = false;
		mRequestList.clear();
	}

	public void run() {
		String URL = "";
		
		while (mRunning) {
			JSONHttpRequestStub request = null;
									
			synchronized (mRequestList) {
				if (!mRequestList.isEmpty()) {
					// The queue is first in, first out.
					request = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}
			
			if (null != request) {
				Message msg = new Message();
				
				try {
					HttpUriRequest httprequest;
					
					URL = request.mURL;
					// the host starts right after "http://"
					int host_start = 7;
					int host_end = URL.indexOf("/",host_start);				
					host_end = host_end == -1 ? URL.length() : host_end;
					String host_name = URL.substring(host_start, host_end);	
						
					String proxy = getProxy();
					if(proxy != null 
							&& proxy.length() > 0) {
						
						// Sends the request to the proxy with the original path; the real host
						// goes in X-Online-Host.
						URL = "http://"+proxy+URL.substring(host_end);
					}
					
					if(null == request.mParams) {
						httprequest = new HttpGet(URL);
					} else {
						HttpPost post;
						httprequest = post = new HttpPost(URL);
						UrlEncodedFormEntity param = new UrlEncodedFormEntity(request.mParams, HTTP.UTF_8);
						post.setEntity(param);
					}
					
					Log.i("PurchaseTest", String.format("request url : %s", URL));					
					// Stops the client from waiting for a 100-continue reply before sending a POST
					// body.
					httprequest.getParams().setBooleanParameter(HttpProtocolParams.USE_EXPECT_CONTINUE, false);
					httprequest.addHeader("Cache-Control", "no-cache");
					httprequest.addHeader("Pragma", "no-cache");
					
					if(proxy != null) {

						httprequest.addHeader("X-Online-Host", host_name );		
						httprequest.addHeader("Accept", "*/*");
					}
					
					HttpResponse response = mDefaultHttpClient.execute(httprequest);
					
					Log.i("PurchaseTest", String.format("responed code : %d", response.getStatusLine().getStatusCode()));					
					// The body is read fully before the status check, so it is consumed whatever
					// the status.
					String jsoncode = new String(
							EntityUtils.toByteArray(response.getEntity()), HTTP.UTF_8);
				    if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				    	Object jsonValue;
					    
				    	jsonValue = new JSONTokener(jsoncode).nextValue();
					    // The exact class match means a top-level string or number leaves both
					    // fields null but is still reported as done.
					    if( jsonValue.getClass().equals(JSONObject.class) ) {
					    	request.mJSONObject = (JSONObject)jsonValue;
					    } else if( jsonValue.getClass().equals(JSONArray.class) ) {
					    	request.mJSONArray = (JSONArray)jsonValue;
					    }
					    
					    msg.what = 1;
				    } else {
				    	msg.what = 0;
				    }
				} catch (Exception e) {
					// Covers network, encoding and JSON parse failures alike.
					msg.what = -1;
					
					e.printStackTrace();
				}
				
				msg.obj = request;
				handler.sendMessage(msg);
			} else {
				try {
					// Polls every 100 ms while the queue is empty.
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The loop has ended: close the client's pooled connections.
		mDefaultHttpClient.getConnectionManager().shutdown();
	}
	
    private String getProxy() {
    	
    	String ip = null;
    		
		WifiManager WifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		if(WifiMgr != null 
				&& WifiMgr.isWifiEnabled() ) {
			
			WifiInfo info = WifiMgr.getConnectionInfo();
			// With Wi-Fi enabled and connection info present, the connection is direct and no
			// proxy is used.
			if( info != null ) return null;
		}
  
		if( Proxy.getDefaultPort() > 0 ) {
			ip = Proxy.getDefaultHost();
			// Port 80 is left implicit. For host "proxyhost" on port 8080 this returns
			// "proxyhost:8080".
			if( 80 != Proxy.getDefaultPort() )
				ip += ":"+ Proxy.getDefaultPort();
		}
		
		return ip;
	}
}
