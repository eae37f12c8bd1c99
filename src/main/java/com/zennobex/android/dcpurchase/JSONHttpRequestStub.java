package com.zennobex.android.dcpurchase;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHttpRequestStub {
	public String mURL = "";		// the url of the job
	public List<NameValuePair> mParams = null;	// the optional paremeters pass to the server
												// if the mParams is null,it will use HTTP GET, otherwise use HTTP POST
	
	public Object mUserData = null;		// user may have some data need to bind with the job
	public JSONHttpRequestListener mListener = null;
	/**
	 * At most one is set, and only after a 200 response whose body is a JSON object or array.
	 */
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
}
