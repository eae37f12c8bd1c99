/*
 * Runs an in-app payment flow and tracks its orders until the server confirms them. payPurchase
 * gathers caller and device data and posts to the main-thread handler. The handler then shows a
 * WebView, asks the order server for a pay id, stores the order in a history file and posts a
 * signed form to the payment page. A polling loop asks the server for the status of stored orders
 * every mRequestInterval milliseconds, reports results to the delegate, and confirms closed
 * orders, removing each one once its confirmation succeeds. The expected call order is the
 * constructor, initPurchase, setDelegate, and then payPurchase.
 */
package com.zennobex.android.dcpurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCPurchase {
	
	/**
	 * The history file lives in the app's private files directory. load reads it, and save
	 * rewrites the whole file each time.
	 */
	private final String kHistory_File_Name = "dcpurchasehistory.dat";

	private String mRequestOrderURL		= "http://pay.example/pay/getPayid";
	
	private String mGetOrdersStatusURL  = "http://pay.example/pay/queryOrdersStatus";
	
	private String mConfirmOrderURL     = "http://pay.example/pay/payComplete";
	
	private String mWebServiceURL		= "http://passport.example/m/pay.do?m=toPay";
	
	/**
	 * Appended as the last field of the string whose MD5 becomes the sign parameter in
	 * doWebServcie.
	 */
	private String mKey					= "YOUR_SIGN_KEY"; 
	
    private Activity mMainActivity		= null;
	private ViewGroup mMainLayout		= null;
	
	/**
	 * Sends all three kinds of server request. The object passed as the last argument of request
	 * comes back to the listener as stub.mUserData.
	 */
	JSONHttpRequest		mJSONHttpRequest	= null;
	/**
	 * Delay between polling rounds. setReuqestInterval takes seconds, so passing 30 gives 30000
	 * here.
	 */
	private int			mRequestInterval	= 20000; //milliseconds
	/**
	 * Copied into each order's mRequestCount. It caps how many polling rounds that order can still
	 * join.
	 */
	private int         mTryRequestCount    = 10; //请求次数
	
	/**
	 * Set by payPurchase and read by doRequestOrder, doWebServcie and the pay-id listener.
	 * doRequestOrder needs it to be non-null.
	 */
	private PayInfo	mCurOrder = null;
	
	// work state
	private final int	STATE_READY			= 0;
	private final int	STATE_REQUESTORDER	= 1;
	private final int	STATE_WEBBROWSER	= 2;
	
	public final int	DIALOG_FIRST		= 1;
	public final int	DIALOG_RETRY		= 1;
	public final int	DIALOG_CANCEL		= 2;
	public final int	DIALOG_LAST			= 2;
	
	/**
	 * Tells retry which step to repeat. STATE_REQUESTORDER asks for a new pay id, and
	 * STATE_WEBBROWSER posts the payment form again.
	 */
	private int			mState				= STATE_READY;
	
	// webview
	private WebView		mWebView				= null;
	private ProgressDialog	mProgressDialog		= null;
	/**
	 * Stays true when the user cancels the spinner with back, because onCancel does not clear it.
	 * This lets the No button of the cancel dialog reopen the spinner. Only hideProgressDialog
	 * clears it.
	 */
	private boolean			mShowProgressDialog	= false;
	/**
	 * Set only by show. The back-key handling in onKeyDown and onKeyUp is active only after show
	 * has run.
	 */
	private boolean			mShowPurchaseUI		= false;
	
	/**
	 * Reply to the pay-id request. doWebServcie requires its payId and time fields.
	 */
	private JSONObject			mOrderRespondJSON	= null;
	
	/**
	 * onKeyDown sets this flag and onKeyUp consumes it. An up event whose down was not seen
	 * therefore cancels nothing.
	 */
	private boolean			mBackPressed		= false;
	
	/**
	 * In onPurchaseDone, result is 1, -1, -2, or the order's stored mResult (0 by default) while
	 * the order is still processing. serverstatus is the raw status code received from the server.
	 */
	public interface DCPurchaseDelegate
    {
        public void onPurchaseCancel();
        public void onPurchaseDone(int result, int serverstatus, String orderid, String gameid, String areaid, String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl, String channelid, String userdata);
    }
	
	/**
	 * Stub of the pay-id request in flight, or null. A reply whose stub does not match this field
	 * is ignored.
	 */
	private JSONHttpRequestStub mRequestOrder			= null;
	private DCPurchaseDelegate 	mDelegate				= null;

	/**
	 * Message codes for mHandler. They let the timer thread and JavaScript calls run UI work on
	 * the thread that built the handler.
	 */
	private final int kShow					= 0;
	private final int kDismiss				= 1;
	private final int kRequestOrderInfo		= 2;

	private Handler	mHandler				= null;
	
	/**
	 * mOrderList maps a server pay id to its order and is persisted. mRequestStatusList holds the
	 * orders that are inside a status query in flight, so no order is queried twice at the same
	 * time.
	 */
	private Hashtable<String, PayInfo>				mOrderList = new Hashtable<String, PayInfo>();
	private Hashtable<String, PayInfo>				mRequestStatusList = new Hashtable<String, PayInfo>();
	
	/**
	 * Exposed to the page's JavaScript as "purchase". Each method only posts kDismiss, because
	 * JavaScript bridge calls arrive on a WebView background thread rather than the UI thread.
	 */
	private Object mJSInterface		= new Object() {
        public void onSuccess()
        {
		    DCPurchase.this.mHandler.sendEmptyMessage(kDismiss);
        }

        public void onFail()
        {
		    DCPurchase.this.mHandler.sendEmptyMessage(kDismiss);
        }
		
		public void closePage()
        {
		    DCPurchase.this.mHandler.sendEmptyMessage(kDismiss);
        }
	};
	
	/**
	 * Created here so that the first requestOrderInfo call has a timer to cancel.
	 */
	private Timer mRequestScheduleTimer = null;
	
	/**
	 * Must run on a thread that has a Looper, because new Handler() binds to the current thread's
	 * looper.
	 */
	public DCPurchase(Activity activity, ViewGroup layout)
	{
		mMainActivity = activity;
		mMainLayout = layout;
		
		mJSONHttpRequest = new JSONHttpRequest(mMainActivity);
		
		mWebView = new WebView(mMainActivity);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebChromeClient(new WebChromeClient() {} );
		// Shows the spinner when the page navigates and hides it once the page finishes loading or
		// fails to load.
		mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				DCPurchase.this.hideProgressDialog();
		    }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				DCPurchase.this.hideProgressDialog();
            }

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
                DCPurchase.this.showProgressDialog();
                // The base method returns false, so the WebView still loads the new URL itself.
                return super.shouldOverrideUrlLoading(view, url);
			}
		});
		        
		mWebView.addJavascriptInterface(mJSInterface, "purchase");
		
		mHandler = new Handler() {
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case kShow:
					{
						DCPurchase.this.show();
						
						break;
					}
					
					case kDismiss:
					{
						DCPurchase.this.dismiss();
						
						break;
					}
					
					case kRequestOrderInfo:
					{
						DCPurchase.this.requestOrderInfo();
						
						break;
					}
					
					default:
						break;
				}
			}
		};
		
		mRequestScheduleTimer = new Timer();
		
	}
    
    /**
     * Builds a spinner only when none exists, so repeated calls show a single dialog. Cancelling
     * it with back goes through onUserCancel, which asks the user to confirm.
     */
    private void showProgressDialog()
    {
        if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(mMainActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("正在连接，请稍候。。。");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cleared first so that a later showProgressDialog builds a fresh dialog
					// instead of finding this dismissed one.
					DCPurchase.this.mProgressDialog = null;
					DCPurchase.this.onUserCancel();
				}
			});
			
			mProgressDialog.show();
			
			mShowProgressDialog = true;
		}
    }
    
    private void hideProgressDialog()
    {
        if (mProgressDialog != null)
		{
			mShowProgressDialog = false;
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    }
    
    private void onError()
    {
        showDialog(DIALOG_RETRY);
    }
    
    private void onUserCancel()
    {
        showDialog(DIALOG_CANCEL);
    }
    
	/**
	 * Runs on the handler thread through kShow. The WebView must not already have a parent, since
	 * addView rejects a child that has one, and dismiss never removes it.
	 */
	private void show()
	{
		mShowPurchaseUI = true;
		
		// non-fullscreen
		mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mMainLayout.addView(mWebView);
		
		mWebView.bringToFront();
		mWebView.requestFocus();
		
		// clear history
		mWebView.clearView();
		mWebView.clearHistory();

		// Reset before doRequestOrder sets the state to STATE_REQUESTORDER, so a retry always
		// starts from the order request.
		mState = STATE_READY;

		// request order
		doRequestOrder();
	}
	
	/**
	 * Only finishes the host activity. The WebView stays attached until freePurchase destroys it.
	 */
	private void dismiss()
	{	
		Log.i("DCPurchase", "dismiss-----1");
		mMainActivity.finish();
	}
	
	private void showDialog(int id)
	{	
		switch (id)
		{
			case DIALOG_RETRY:
			{
				Dialog dlg = new AlertDialog.Builder(mMainActivity)
					.setMessage("网络错误！")
					.setCancelable(false)  //back key event will be disabled when dialog is showing
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							// retry runs before the dialog closes. It may open a new spinner at
							// once.
							DCPurchase.this.retry();
							dialog.cancel();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();

							DCPurchase.this.mDelegate.onPurchaseCancel();
							DCPurchase.this.dismiss();
						}
					}).create();
				
				dlg.show();
				
				break;
			}
			
			case DIALOG_CANCEL:
			{
				Dialog dlg = new AlertDialog.Builder(mMainActivity)
					.setTitle("取消购买")
					.setMessage("您确定要取消购买吗？")
					.setCancelable(false)  //back key event will be disabled when dialog is showing
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							
							DCPurchase.this.dismiss();
							DCPurchase.this.mDelegate.onPurchaseCancel();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							
							// Reopens the spinner only if it was visible when the user backed out
							// of it.
							if (DCPurchase.this.mShowProgressDialog)
							{
								DCPurchase.this.showProgressDialog();
							}
						}
					}).create();
				
				dlg.show();
				
				break;
			}
			
			default:
				break;
		}	
	}
	
	void doRequestOrder()
	{
		// Cleared so that a reply to an earlier request cannot feed doWebServcie.
		mOrderRespondJSON = null;
		
		// Cancels any earlier pay-id request. Its listener then receives OnJSONRequestCancel and
		// the reply is dropped.
		if (mRequestOrder != null)
		{
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		
		mState = STATE_REQUESTORDER;
		
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		
		paramPairs.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		paramPairs.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		paramPairs.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		paramPairs.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		paramPairs.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		paramPairs.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		// Double.toString formats 6 as "6.0". The payment form and the signature use "%.2f", which
		// gives "6.00".
		paramPairs.add(new BasicNameValuePair("payprice", mCurOrder.mPayPrice.toString()));
		paramPairs.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
		paramPairs.add(new BasicNameValuePair("cburl", mCurOrder.mCBURL));
		paramPairs.add(new BasicNameValuePair("channel", mCurOrder.mChannelID));
		paramPairs.add(new BasicNameValuePair("device_type", mCurOrder.mDeviceType));
		paramPairs.add(new BasicNameValuePair("device_id", mCurOrder.mDeviceID));
		paramPairs.add(new BasicNameValuePair("gversion", mCurOrder.mGVersion));
		paramPairs.add(new BasicNameValuePair("osversion", mCurOrder.mOSVersion));
		paramPairs.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		
		mRequestOrder = mJSONHttpRequest.request(mRequestOrderURL, paramPairs, mRequestOrderListener, mCurOrder);
		
		showProgressDialog();
	}
	
	/**
	 * On any missing pay-id or time field it shows the retry dialog and sets the state to
	 * STATE_REQUESTORDER, so Retry asks for a new pay id instead of posting again.
	 */
	void doWebServcie()
	{
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		
		String payId = null;
		
		String payTime = null;
		
		try
		{
			if (mOrderRespondJSON == null)
			{
				throw new Exception("order error!");
			}
			
			if (!mOrderRespondJSON.has("payId"))
			{
				throw new Exception("order error!");
			}
			
			payId = mOrderRespondJSON.getString("payId");
			
			if (!mOrderRespondJSON.has("time"))
			{
				throw new Exception("order error!");
			}
			
			payTime = mOrderRespondJSON.getString("time");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			onError();
			
			mState = STATE_REQUESTORDER;
			
			return;
		}
		
		paramPairs.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		paramPairs.add(new BasicNameValuePair("payId", payId));
		paramPairs.add(new BasicNameValuePair("paytime", payTime));
		paramPairs.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		paramPairs.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		paramPairs.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		paramPairs.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		paramPairs.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		paramPairs.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		paramPairs.add(new BasicNameValuePair("payprice", String.format("%.2f", mCurOrder.mPayPrice)));
		paramPairs.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
		
		// Fields are joined with no separators. For example, payId "P1", game "g", imei "i", price
		// 6, time "t" and memo "m" give "P1gi6.00tm" followed by mKey.
		String signstr = String.format("%s%s%s%.2f%s%s%s", payId, mCurOrder.mGameID,
																		mCurOrder.mIMEI,
																		mCurOrder.mPayPrice,
																		payTime,
																		mCurOrder.mPayMemo,
																		mKey);
		
		// Set before the post so that a later retry re-sends the form even if this attempt fails.
		mState = STATE_WEBBROWSER;
	    
		try {
			// UTF-8 is always supported by Java, so this catch does not run in practice.
			paramPairs.add(new BasicNameValuePair("sign", toMd5(signstr.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		
		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramPairs, "UTF-8");
			
			Log.i("PurchaseTest", "web params:" + new String(EntityUtils.toByteArray(entity), "UTF-8"));
			
			// The URL-encoded form body is sent as a POST request that loads in the WebView.
			mWebView.postUrl(mWebServiceURL, EntityUtils.toByteArray(entity));
			
			showProgressDialog();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			onError();
			
			mState = STATE_REQUESTORDER;
			
			return;
		}		
	}
	
	/**
	 * Does nothing in STATE_READY.
	 */
	void retry()
	{
		switch (mState)
		{
			case STATE_REQUESTORDER:
				doRequestOrder();
				break;
			
			case STATE_WEBBROWSER:
				doWebServcie();
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Called by the host activity. It consumes back key presses only while the purchase UI is
	 * shown and lets every other key pass through.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		
		if (mShowPurchaseUI && KeyEvent.KEYCODE_BACK == keyCode)
		{
			mBackPressed = true;
		}
		else
		{
			bRet = false;
		}
		
		return bRet;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		
		// A back key up that follows a seen down cancels the purchase and closes the activity.
		if (mShowPurchaseUI && KeyEvent.KEYCODE_BACK == keyCode && mBackPressed)
		{
			mBackPressed = false;
			
			mDelegate.onPurchaseCancel();
			dismiss();
			
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Called from the host activity's onResume. Exceptions from the WebView call are only logged.
	 */
	public void onResume()
	{
		try
		{
			WebView.enablePlatformNotifications();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onPause()
	{
		try
		{
			WebView.disablePlatformNotifications();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Must run before setDelegate, so that stored orders are present when they are reported and
	 * polled.
	 */
	public void initPurchase()
	{
		load();
	}
	
	public void freePurchase()
	{
		mWebView.destroy();
	}
	
	/**
	 * For every stored order it resets the polling budget. It confirms orders that are finished or
	 * closed (-2) again, and reports known successes or failures again. It then starts a polling
	 * round. A null delegate only clears the field.
	 */
	public void setDelegate(DCPurchaseDelegate delegate)
	{
		mDelegate = delegate;
		
		if (mDelegate != null)
		{
		    synchronized (mOrderList)
		    {
		        Enumeration<PayInfo> enumeration = mOrderList.elements();
    		    if (enumeration != null)
    		    {
    		        while (enumeration.hasMoreElements())
    		        {
    		            PayInfo payinfo = enumeration.nextElement();
    		            // Orders read from disk start at -1 (unlimited), because mRequestCount is
    		            // not saved.
    		            payinfo.mRequestCount = mTryRequestCount;
    		            if (payinfo.mFinished || -2 == payinfo.mResult)
            			{
            				finishPurchase(payinfo.mOrderID);
            			}
            			else if (1 == payinfo.mResult || -1 == payinfo.mResult)
            			{
            			    mDelegate.onPurchaseDone(payinfo.mResult, payinfo.mServerStatus, payinfo.mOrderID, payinfo.mGameID, payinfo.mAreaID, payinfo.mServerID, payinfo.mAccountID, payinfo.mRoleID, String.format("%.2f", payinfo.mPayPrice), payinfo.mPayMemo, payinfo.mCBURL, payinfo.mChannelID, payinfo.mUserData);
            			}
    		        }
    		    }
		    }
			
			// Starts the polling cycle. The status listener then keeps it going through
			// scheduleNextRequest.
			requestOrderInfo();
		}
	}
	
	public void setReuqestInterval(int interval)
	{
		mRequestInterval = interval * 1000; 
	}
	
	public void setRetryCount(int count)
	{
		mTryRequestCount = count;
	}
	
	/**
	 * Runs on the caller's thread and posts kShow for the UI work. A price that is not numeric
	 * makes Double.valueOf throw before anything is shown.
	 */
	public void payPurchase(String gameid, String areaid, String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl, String channel, String userdata, String paytype)
	{
		mCurOrder = new PayInfo();
		
		mCurOrder.mGameID = gameid;
		mCurOrder.mAreaID = areaid;
		mCurOrder.mServerID = serverid;
		mCurOrder.mAccountID = accountid;
		mCurOrder.mRoleID = roleid;
		mCurOrder.mPayPrice = Double.valueOf(payprice);
		mCurOrder.mPayMemo = paymemo;
		mCurOrder.mCBURL = cburl;
		mCurOrder.mChannelID = channel;
		mCurOrder.mUserData = userdata;
		mCurOrder.mPayType = paytype;
		mCurOrder.mRequestCount = mTryRequestCount;
		
		
		String imei = null;
		// The package of the activity class is used to look up versionName. If that lookup fails,
		// mGVersion becomes "0".
		String packagename = mMainActivity.getClass().getPackage().getName();
		
		TelephonyManager tel = (TelephonyManager)(mMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
		// The device id comes from telephony first, then from the Wi-Fi MAC address, and otherwise
		// from a fixed literal.
		if (tel != null)
		{
			imei = tel.getDeviceId();
		}

		if (imei == null)
		{
			WifiManager wm = (WifiManager) mMainActivity.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) 
			{
				imei = wm.getConnectionInfo().getMacAddress();
			}
		}
		
		if (imei != null)
		{
			mCurOrder.mIMEI = imei;
		}
		else
		{
			mCurOrder.mIMEI = "1234567890";
		}
		
		mCurOrder.mDeviceType = "ANDK";
		mCurOrder.mDeviceID = Build.MODEL;
		mCurOrder.mOSVersion = Build.VERSION.SDK;
		
		try
		{
			mCurOrder.mGVersion = mMainActivity.getPackageManager().getPackageInfo(packagename, 0).versionName;
        }
		catch (Exception e)
		{
			mCurOrder.mGVersion = "0";
			e.printStackTrace();
        }
		
		
		mHandler.sendEmptyMessage(kShow);
	}
	
	/**
	 * Ignores unknown ids. It marks the order finished and saves before sending the confirmation,
	 * so a restart still confirms it through setDelegate. The order leaves the history only when
	 * the confirmation succeeds.
	 */
	public void finishPurchase(String orderid)
	{
		PayInfo payinfo = mOrderList.get(orderid);
		if (payinfo != null)
		{
			payinfo.mFinished = true;
			save();
			
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			
			paramPairs.add(new BasicNameValuePair("payId", orderid));
			
			mJSONHttpRequest.request(mConfirmOrderURL, paramPairs, mConfirmOrderListener, payinfo);
		}
	}
	
	/**
	 * Reads a count, then for each order reads the fields in exactly the order save writes them,
	 * so both methods must change together. With no file on first run the exception is logged and
	 * the list stays empty. Orders read before a failure are kept.
	 */
	private void load() {
    	try {
    		DataInputStream dis = new DataInputStream(new FileInputStream(new File(mMainActivity.getFilesDir(), kHistory_File_Name)));
    		int n = dis.readInt();
    		
    		Log.i("PurchaseTest", String.format("load count = %d", n));
    		
    		for (int i = 0; i < n; i++) {
    			PayInfo payinfo = new PayInfo();
    			
    			payinfo.mResult = dis.readInt();
    			payinfo.mServerStatus = dis.readInt();
    			payinfo.mOrderID = dis.readUTF();
    			payinfo.mGameID = dis.readUTF();
    			payinfo.mAreaID = dis.readUTF();
    			payinfo.mServerID = dis.readUTF();
    			payinfo.mIMEI = dis.readUTF();
    			payinfo.mAccountID = dis.readUTF();
    			payinfo.mRoleID = dis.readUTF();
    			payinfo.mPayPrice = dis.readDouble();
    			payinfo.mPayMemo = dis.readUTF();
    			payinfo.mCBURL = dis.readUTF();
    			payinfo.mChannelID = dis.readUTF();
    			payinfo.mDeviceType = dis.readUTF();
    			payinfo.mDeviceID = dis.readUTF();
    			payinfo.mGVersion = dis.readUTF();
    			payinfo.mOSVersion = dis.readUTF();
    			payinfo.mUserData = dis.readUTF();
    			payinfo.mFinished = dis.readBoolean();
    			
    			mOrderList.put(payinfo.mOrderID, payinfo);
    		}
    		
    		dis.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Writes the order count and then one record per order. Each record holds two ints, the
	 * strings, the price as a double and the finished flag, in the order load expects.
	 */
	private void save() {
    	try {
    		DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mMainActivity.getFilesDir(), kHistory_File_Name)));
    		dos.writeInt(mOrderList.size());
    		
    		Log.i("PurchaseTest", String.format("save count = %d", mOrderList.size()));
    		
    		Enumeration<PayInfo> enumeration = mOrderList.elements();
    		if (enumeration != null) {
    			while (enumeration.hasMoreElements()) {
    				PayInfo payinfo = enumeration.nextElement();
    				dos.writeInt(payinfo.mResult);
	    			dos.writeInt(payinfo.mServerStatus);
	    			dos.writeUTF(payinfo.mOrderID);
	    			dos.writeUTF(payinfo.mGameID);
	    			dos.writeUTF(payinfo.mAreaID);
	    			dos.writeUTF(payinfo.mServerID);
	    			dos.writeUTF(payinfo.mIMEI);
	    			dos.writeUTF(payinfo.mAccountID);
	    			dos.writeUTF(payinfo.mRoleID);
	    			dos.writeDouble(payinfo.mPayPrice);
	    			dos.writeUTF(payinfo.mPayMemo);
	    			dos.writeUTF(payinfo.mCBURL);
	    			dos.writeUTF(payinfo.mChannelID);
	    			dos.writeUTF(payinfo.mDeviceType);
	    			dos.writeUTF(payinfo.mDeviceID);
	    			dos.writeUTF(payinfo.mGVersion);
	    			dos.writeUTF(payinfo.mOSVersion);
	    			dos.writeUTF(payinfo.mUserData);
	    			dos.writeBoolean(payinfo.mFinished);
    			}
    		}
    		
    		dos.flush();
    		dos.close();
    	}  catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
        
        public void OnJSONRequestDone(JSONHttpRequestStub stub)
        {
        	// Only the current request is handled. Replies to cancelled or replaced requests are
        	// dropped.
        	if (mRequestOrder == stub)
        	{
        		mRequestOrder = null;
        		mOrderRespondJSON = stub.mJSONObject;
        		
        		if (mOrderRespondJSON == null || !mOrderRespondJSON.has("payId"))
        		{
					onError();
					return;
				}
        		
        		// request web
				try {
					// The order is stored under its pay id and saved before the page opens, so
					// polling covers it even if the app stops mid-payment. It also gets an
					// immediate status query.
					mCurOrder.mOrderID = mOrderRespondJSON.getString("payId");
					mOrderList.put(mCurOrder.mOrderID, mCurOrder);
					save();
					requestOrderInfo(mCurOrder);
				} catch (JSONException e) {
					e.printStackTrace();
					onError();
					return;
				}
				
				doWebServcie();
        	}
        }

        // Hides the spinner and offers Retry. mState is still STATE_REQUESTORDER, so Retry
        // requests the pay id again.
        public void OnJSONRequestError(JSONHttpRequestStub stub, int error)
        {
        	mRequestOrder = null;
			
			hideProgressDialog();
			
			onError();
        }

        public void OnJSONRequestCancel(JSONHttpRequestStub stub)
        {
            mRequestOrder = null;
			
			hideProgressDialog();
        }
    };
	
	/**
	 * A successful confirmation removes the order from the history. An error sends the
	 * confirmation again at once, with no delay. A cancel leaves the order finished on disk, so
	 * setDelegate confirms it on the next run.
	 */
	private JSONHttpRequestListener mConfirmOrderListener = new JSONHttpRequestListener()
	{
        public void OnJSONRequestDone(JSONHttpRequestStub stub)
        {
        	if (stub.mUserData != null)
        	{
        		PayInfo payinfo = (PayInfo)(stub.mUserData);
        		synchronized (mOrderList)
        		{
            		mOrderList.remove(payinfo.mOrderID);
            		save();
        		}
        	}
        }

        public void OnJSONRequestError(JSONHttpRequestStub stub, int error)
        {
        	if (stub.mUserData != null)
        	{
        		PayInfo payinfo = (PayInfo)(stub.mUserData);
        		finishPurchase(payinfo.mOrderID);
        	}
        }

        public void OnJSONRequestCancel(JSONHttpRequestStub stub)
        {
            
        }
    };
	
	/**
	 * Queries a single order unless a query for it is already in flight. It is wrapped in a Vector
	 * so the status listener treats it like a batch.
	 */
	private void requestOrderInfo(PayInfo payinfo)
	{
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		
		synchronized (mRequestStatusList)
		{
			if (mRequestStatusList.get(payinfo.mOrderID) != null)
			{
				return;
			}
			
			mRequestStatusList.put(payinfo.mOrderID, payinfo);
			
			requestlist.add(payinfo);
		}
		
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		
		paramPairs.add(new BasicNameValuePair("payIds", payinfo.mOrderID));
		
		mJSONHttpRequest.request(mGetOrdersStatusURL, paramPairs, mGetOrdersStatusListener, requestlist);
	}
	
	/**
	 * Builds one polling batch. It skips finished orders and orders whose budget is used up, and
	 * decrements every other order's budget. Only orders in progress or in verify error are
	 * queried. For example, with a budget of 10 an order joins at most 10 rounds. An empty batch
	 * schedules nothing, so polling pauses until a status reply or setDelegate restarts it.
	 */
	private void requestOrderInfo()
    {
		// Cancels any pending timer, so a round started directly and one started by the timer do
		// not both run.
		mRequestScheduleTimer.cancel();
		mRequestScheduleTimer = null;
		
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		
		synchronized (mOrderList)
	    {
	        Enumeration<PayInfo> enu = mOrderList.elements();
    		if (enu != null)
    		{
    		    while (enu.hasMoreElements())
    		    {
    		        PayInfo payinfo = enu.nextElement();
    		        if (payinfo.mFinished || (-1 != payinfo.mRequestCount && payinfo.mRequestCount <= 0))
    		        {
    		            continue;
    		        }
    		        
                    // A count of -1 means unlimited and is never decremented.
                    if (-1 != payinfo.mRequestCount)
                        --payinfo.mRequestCount;
                    
                    Log.i("PurchaseTest", String.format("[%s]count: %s", payinfo.mOrderID, payinfo.mRequestCount));
    		        
    		        if (payinfo.mServerStatus == PayInfo.STATUS_PROGRESSING || PayInfo.STATUS_VERIFYERROR == payinfo.mServerStatus)
        			{
                        synchronized (mRequestStatusList)
                        {
                            if (mRequestStatusList.get(payinfo.mOrderID) == null)
                    		{
                    			mRequestStatusList.put(payinfo.mOrderID, payinfo);
                    			requestlist.add(payinfo);
                    		}
                        }
        			}
    		    }
    		}
	    }
		
		if (requestlist.isEmpty())
		{
			return;
		}
		
		// Ids are joined with commas, so orders A, B and C give "A,B,C".
		String orders = "";
		Log.i("PurchaseTest", String.format("length of requestlist = %d", requestlist.size()));
		for (int i = 0; i < requestlist.size(); ++i)
		{
			String orderid = requestlist.elementAt(i).mOrderID;
			Log.i("PurchaseTest", "order = " + orderid);
			orders += orderid;
			
			if (i != requestlist.size() - 1)
				orders += ",";
		}
		
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		
		paramPairs.add(new BasicNameValuePair("payIds", orders));
		
		mJSONHttpRequest.request(mGetOrdersStatusURL, paramPairs, mGetOrdersStatusListener, requestlist);
    }
	
	/**
	 * Schedules a single run after mRequestInterval milliseconds. A new Timer is needed each time
	 * because a cancelled Timer cannot schedule tasks. The task only posts a message, so
	 * requestOrderInfo runs on the handler thread.
	 */
	private void scheduleNextRequest()
	{
		if (mRequestScheduleTimer != null)
		{
			mRequestScheduleTimer.cancel();
		}
		
		mRequestScheduleTimer = new Timer();	
			mRequestScheduleTimer.schedule(new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(kRequestOrderInfo);
				}
			}, mRequestInterval);
	}
	
	/**
	 * Maps each reported status to a result. Statuses 2, -2 and -4 become -2 and are confirmed, 1
	 * becomes 1, and -1 becomes -1. For -3 and 0 the stored result is kept. Only unfinished orders
	 * are reported. Ids that are not in the history are ignored.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
        public void OnJSONRequestDone(JSONHttpRequestStub stub)
        {
        	try
        	{
        		if (stub.mJSONArray != null)
        		{
        			JSONArray jsarray = stub.mJSONArray;
        			
        			synchronized (mOrderList)
        			{
                		for (int i = 0; i < jsarray.length(); ++i)
                		{
                			JSONObject item = jsarray.getJSONObject(i);
                			
                			if (!item.has("payId") || !item.has("status"))
                			{
                				continue;
                			}
                			
                			String orderid = item.getString("payId");
                			PayInfo payinfo = mOrderList.get(orderid);
                			if (payinfo != null)
                			{
                				payinfo.mServerStatus = item.getInt("status");
                				switch (payinfo.mServerStatus)
                				{
                				case PayInfo.STATUS_ALREADYCONFIRM:
                				case PayInfo.STATUS_TIMEOUT:
                				case PayInfo.STATUS_INVALIDORDER:
                				    payinfo.mResult = -2;
                    				if (!payinfo.mFinished && null != mDelegate)
                    				{
                    					mDelegate.onPurchaseDone(payinfo.mResult, payinfo.mServerStatus, payinfo.mOrderID, payinfo.mGameID, payinfo.mAreaID, payinfo.mServerID, payinfo.mAccountID, payinfo.mRoleID, String.format("%.2f", payinfo.mPayPrice), payinfo.mPayMemo, payinfo.mCBURL, payinfo.mChannelID, payinfo.mUserData);
                    				}
                                    finishPurchase(payinfo.mOrderID);
                					break;
                					
                				// Successes and failures are not confirmed here. They stay in the
                				// history and setDelegate reports them again until finishPurchase
                				// is called for them.
                				case PayInfo.STATUS_SUCCESSFUL:
                				    payinfo.mResult = 1;
                					if (!payinfo.mFinished && null != mDelegate)
                    				{
                    					mDelegate.onPurchaseDone(payinfo.mResult, payinfo.mServerStatus, payinfo.mOrderID, payinfo.mGameID, payinfo.mAreaID, payinfo.mServerID, payinfo.mAccountID, payinfo.mRoleID, String.format("%.2f", payinfo.mPayPrice), payinfo.mPayMemo, payinfo.mCBURL, payinfo.mChannelID, payinfo.mUserData);
                    				}
                					break;
                					
                				case PayInfo.STATUS_FAILED:
                				    payinfo.mResult = -1;
                					if (!payinfo.mFinished && null != mDelegate)
                    				{
                    					mDelegate.onPurchaseDone(payinfo.mResult, payinfo.mServerStatus, payinfo.mOrderID, payinfo.mGameID, payinfo.mAreaID, payinfo.mServerID, payinfo.mAccountID, payinfo.mRoleID, String.format("%.2f", payinfo.mPayPrice), payinfo.mPayMemo, payinfo.mCBURL, payinfo.mChannelID, payinfo.mUserData);
                    				}
                					break;
                					
                				case PayInfo.STATUS_VERIFYERROR:	
                				case PayInfo.STATUS_PROGRESSING:
                				    if (!payinfo.mFinished && null != mDelegate)
                    				{
                    					mDelegate.onPurchaseDone(payinfo.mResult, payinfo.mServerStatus, payinfo.mOrderID, payinfo.mGameID, payinfo.mAreaID, payinfo.mServerID, payinfo.mAccountID, payinfo.mRoleID, String.format("%.2f", payinfo.mPayPrice), payinfo.mPayMemo, payinfo.mCBURL, payinfo.mChannelID, payinfo.mUserData);
                    				}
                                    break;
                					
                				default:
                					break;
                				}
                			}
                		}
                		// Saved once after all items are applied, and still inside the mOrderList
                		// lock.
                		save();
        			}
        		}
        	} 
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	
        	// Runs even after a parse error, so the batch leaves the in-flight set and the next
        	// round is always scheduled.
        	Vector<PayInfo> requestlist = (Vector<PayInfo>)(stub.mUserData);
			if (requestlist != null)
			{
				int n = requestlist.size();
				synchronized (mRequestStatusList)
				{
					for (int i = 0; i < n; ++i)
            		{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
            		}
				}
			}
        	
        	scheduleNextRequest();
        }

        // On error or cancel the batch is released in the same way, and polling goes on at the
        // normal interval.
        public void OnJSONRequestError(JSONHttpRequestStub stub, int error)
        {
        	Vector<PayInfo> requestlist = (Vector<PayInfo>)(stub.mUserData);
			if (requestlist != null)
			{
				int n = requestlist.size();
				synchronized (mRequestStatusList)
				{
					for (int i = 0; i < n; ++i)
            		{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
            		}
				}
			}
        	
        	scheduleNextRequest();
        }

        public void OnJSONRequestCancel(JSONHttpRequestStub stub)
        {
        	Vector<PayInfo> requestlist = (Vector<PayInfo>)(stub.mUserData);
			if (requestlist != null)
			{
				int n = requestlist.size();
				synchronized (mRequestStatusList)
				{
					for (int i = 0; i < n; ++i)
            		{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
            		}
				}
			}
			
			scheduleNextRequest();
        }
    };
    
    /**
     * Returns the MD5 digest as 32 lowercase hex characters. Any failure is rethrown unchecked.
     */
    private String toMd5(byte[] bytes){
    	
    	    try {
                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                algorithm.reset();
                algorithm.update(bytes);
                return toHexString(algorithm.digest());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    
    private String toHexString(byte[] bytes) {
        final StringBuilder hexString = new StringBuilder();
        for (byte aByte : bytes) {
            String temp = Integer.toHexString(0xFF & aByte);
            // Pads single-digit values, so the byte 0x0A becomes "0a" and every byte gives two
            // characters.
            if(1 == temp.length()) hexString.append("0");
            hexString.append(temp);
        }
        return hexString.toString();
    }
    
    /**
     * One order: the data the caller gave, device details, the server status, the result reported
     * to the delegate, and the polling state.
     */
    private static class PayInfo
	{
    	/**
    	 * Raw values of the "status" field in the server's status replies.
    	 */
    	public static final int STATUS_PROGRESSING		= 0;
    	public static final int STATUS_SUCCESSFUL		= 1;
    	public static final int STATUS_ALREADYCONFIRM	= 2;
    	public static final int STATUS_FAILED			= -1;
    	public static final int STATUS_TIMEOUT			= -2;
    	public static final int STATUS_VERIFYERROR		= -3;
    	public static final int STATUS_INVALIDORDER		= -4;
    	
    	/**
    	 * Stays 0 until a final status arrives. It then becomes 1, -1 or -2, as reported to the
    	 * delegate.
    	 */
    	public int 		mResult				= 0;
    	public int 		mServerStatus		= 0;
    	public String 	mOrderID			= "";
    	public String 	mGameID				= "";
    	public String 	mAreaID				= "";
    	public String 	mServerID			= "";
    	public String 	mIMEI				= "";
        public String 	mAccountID			= "";
        public String 	mRoleID				= "";
        public Double 	mPayPrice			= 0.0;
        public String 	mPayMemo			= "";
        public String 	mCBURL				= "";
        public String 	mChannelID			= "";
        public String 	mDeviceType			= "";
        public String 	mDeviceID			= "";
        public String 	mGVersion			= "";
        public String 	mOSVersion			= "";
        public String 	mUserData			= "";
        public String	mPayType			= "";
        /**
         * Set once a confirmation has been requested. Finished orders are skipped by polling and
         * are never reported again.
         */
        public boolean	mFinished			= false;
        /**
         * Rounds of polling left for this order, or -1 for no limit. It is not saved to disk.
         */
        public int		mRequestCount		= -1;
	}
}
