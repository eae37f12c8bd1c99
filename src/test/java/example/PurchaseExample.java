/*
 * Shows how a game hosts DCPurchase: its Activity creates the purchase in onCreate, forwards
 * back-key and lifecycle calls to it, and prints what the delegate hears. The test starts
 * PayService, turns Wi-Fi off and points the proxy properties at it so that the purchase's
 * requests land there. It then builds the Activity and pumps the main looper for about three
 * seconds before printing the orders received.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.zennobex.android.dcpurchase.DCPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payservice.PayService;

/**
 * The example: a game's purchase Activity buying one item, run under Robolectric against the pay
 * service's stand-in in stubs/. Run it with: mvn -B test -Dtest=PurchaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

	/** The purchase Activity as a game writes it. */
	public static class GameActivity extends Activity implements DCPurchase.DCPurchaseDelegate {
		private DCPurchase mPurchase;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			RelativeLayout layout = new RelativeLayout(this);
			setContentView(layout);

			// setDelegate follows initPurchase and payPurchase follows both, the same order that
			// DCPurchaseTest's Game uses.
			mPurchase = new DCPurchase(this, layout);
			mPurchase.initPurchase();
			mPurchase.setDelegate(this);
			mPurchase.payPurchase("1001", "1", "2", "account-7", "role-9", "6", "60 gems",
					"http://game.example/callback", "channel-3", "item=gems60", "1");
		}

		public void onPurchaseCancel() {
			System.out.println("delegate: onPurchaseCancel()");
		}

		public void onPurchaseDone(int result, int serverstatus, String orderid, String gameid, String areaid,
				String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl,
				String channelid, String userdata) {
			System.out.println(String.format("delegate: onPurchaseDone(%d, %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
					result, serverstatus, orderid, gameid, areaid, serverid, accountid, roleid, payprice, paymemo,
					cburl, channelid, userdata));
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The purchase is asked first. Only keys it does not consume, which is all but back
			// while a purchase shows, go on to Activity.
			return mPurchase.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return mPurchase.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
		}

		@Override
		protected void onResume() {
			super.onResume();
			mPurchase.onResume();
		}

		@Override
		protected void onPause() {
			// The purchase is paused before super and resumed after it.
			mPurchase.onPause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			// freePurchase, which destroys the purchase's WebView, runs before the Activity itself
			// is destroyed.
			mPurchase.freePurchase();
			super.onDestroy();
		}
	}

	@Test
	public void buyOneItem() throws Exception {
		PayService service = PayService.start();
		try {
			// the requests reach the stand-in through the device's proxy setting, with Wi-Fi off
			Context app = org.robolectric.RuntimeEnvironment.getApplication();
			((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(service.port()));

			Robolectric.buildActivity(GameActivity.class).setup();
			// Runs 30 rounds of idle and a 100 ms sleep, about 3 s, for the order and first status
			// replies to arrive.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			System.out.println("pay service received: " + service.orders());
		} finally {
			// Stopped in finally so that the server stops even when the run throws.
			service.stop();
		}
	}
}
