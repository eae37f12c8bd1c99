/*
 * Under Robolectric, postUrl only records its URL and body for DCPurchaseTest to read. The
 * platform-notification switches set one static Boolean shared by every WebView.
 */
package com.zennobex.android.dcpurchase;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, recording what it posts and whether platform notifications are on. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
	static Boolean sNotificationsOn;
	String mPostedUrl;
	byte[] mPostedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		mPostedUrl = url;
		mPostedData = postData;
	}

	@Implementation
	protected static void enablePlatformNotifications() {
		sNotificationsOn = true;
	}

	@Implementation
	protected static void disablePlatformNotifications() {
		sNotificationsOn = false;
	}
}
