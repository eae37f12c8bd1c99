/*
 * Drives DCPurchase end to end under Robolectric. Each Game builds a fresh Activity with a
 * RelativeLayout and a DCPurchase, then pays. The tests watch three sides at once: the dialogs and
 * WebView on screen, the reports the Heard delegate collects, and the requests PayService counts.
 * Requests reach PayService because setUp turns Wi-Fi off and points the http proxy properties at
 * it, and proxyTo can switch that target mid-test to a closed port so that requests fail. Replies
 * arrive on the main looper, so every wait pumps it with idle() between short sleeps.
 */
package com.zennobex.android.dcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import payservice.PayService;

/** Each purchase is a new Activity with its own DCPurchase, as a game runs it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class DCPurchaseTest {
	/**
	 * This is the tail of every report for the order Game.pay() makes. The price passed as "6" is
	 * reported as 6.00, so a paid report reads "1,1,<payId>" followed by this.
	 */
	private static final String FIELDS = ",1001,1,2,acc,role,6.00,memo,cb,ch,userdata";

	private PayService mService;

	/** What the game's delegate heard: each onPurchaseDone as "result,status,orderid,fields...". */
	private static class Heard implements DCPurchase.DCPurchaseDelegate {
		/**
		 * Holds one string per onPurchaseDone call, in arrival order. Tests compare whole strings
		 * and count them to prove that no extra report came.
		 */
		final List<String> done = new ArrayList<String>();
		int cancels;

		public void onPurchaseCancel() {
			cancels++;
		}

		public void onPurchaseDone(int result, int serverstatus, String orderid, String gameid, String areaid,
				String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl,
				String channelid, String userdata) {
			done.add(String.join(",", String.valueOf(result), String.valueOf(serverstatus), orderid, gameid, areaid,
					serverid, accountid, roleid, payprice, paymemo, cburl, channelid, userdata));
		}

		/** The payId of the first order reported. */
		String orderId() {
			// Returns field 2 of the first report, e.g. "<payId>" from "0,0,<payId>,1001,...". It
			// throws IndexOutOfBoundsException if nothing has been reported yet.
			return done.get(0).split(",")[2];
		}
	}

	/** A purchase Activity: its layout, its DCPurchase and its delegate. */
	private static class Game {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RelativeLayout layout = new RelativeLayout(activity);
		final DCPurchase purchase;
		final Heard heard = new Heard();

		Game(boolean load) {
			activity.setContentView(layout);
			purchase = new DCPurchase(activity, layout);
			purchase.setReuqestInterval(1);
			// setDelegate comes after initPurchase, yet savedOrdersComeBackInANewPurchase expects
			// a saved paid order to be in heard.done already when this constructor returns,
			// without the looper being pumped.
			if (load) purchase.initPurchase();
			purchase.setDelegate(heard);
		}

		Game pay() {
			purchase.payPurchase("1001", "1", "2", "acc", "role", "6", "memo", "cb", "ch", "userdata", "1");
			// Runs what payPurchase posted to the main looper, so the first test finds the page
			// and the progress dialog right after pay() returns.
			idle();
			return this;
		}

		WebView webView() {
			// Assumes the purchase's WebView is the layout's first child; the first test asserts
			// it is the only one after pay().
			return (WebView) layout.getChildAt(0);
		}

		ShadowRecordingWebView shadowWebView() {
			return (ShadowRecordingWebView) Shadow.extract(webView());
		}
	}

	@Before
	public void setUp() throws Exception {
		mService = PayService.start();
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		proxyTo(mService.port());
	}

	@After
	public void tearDown() {
		mService.stop();
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static int closedPort() throws Exception {
		// Port 0 asks the system for a free port. The socket closes when the try ends, so nothing
		// listens there and requests sent to it fail as a network error.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void idle() {
		// Runs only tasks already due on the main looper; network replies come later, which is why
		// the wait helpers loop.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the purchases run for a while, for checking that something does not happen. */
	private static void runFor(int millis) throws InterruptedException {
		// Runs millis / 10 rounds of one idle and a 10 ms sleep, e.g. runFor(1500) is 150 rounds,
		// at least 1.5 s. Below 10 ms no round runs.
		for (int i = 0; i < millis / 10; i++) {
			idle();
			Thread.sleep(10);
		}
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Runs up to 1000 rounds of runFor(10), roughly 10 s, and stops as soon as the condition
		// holds. The condition is checked once more for the assertion, so a late success still
		// passes.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			runFor(10);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	private static Game payAndAwaitOrder() throws InterruptedException {
		Game game = new Game(false).pay();
		// Returns once the first onPurchaseDone has arrived, which for a new order is the unpaid
		// "0,0" report that orderId() then reads.
		await("the order's first status", () -> !game.heard.done.isEmpty());
		return game;
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void click(int button) {
		((AlertDialog) latestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void payPurchaseShowsPageAndProgressAndPostsOrder() throws Exception {
		Game game = new Game(false).pay();
		assertEquals(1, game.layout.getChildCount());
		assertTrue(latestDialog() instanceof ProgressDialog && latestDialog().isShowing());
		await("the order", () -> mService.orders().size() == 1);
		Map<String, String> order = mService.orders().values().iterator().next();
		assertEquals("1001", order.get("gameid"));
		// payPurchase was given "6"; the getPayid form carries it as 6.0, while the pay page and
		// the reports use 6.00.
		assertEquals("6.0", order.get("payprice"));
		assertEquals("acc", order.get("accountid"));
		assertEquals("ANDK", order.get("device_type"));
	}

	@Test
	public void orderReplyOpensPayPageWithSignedOrder() throws Exception {
		Game game = new Game(false).pay();
		ShadowRecordingWebView web = game.shadowWebView();
		await("the pay page", () -> web.mPostedUrl != null);
		// The pay page is posted, not loaded, and the recording shadow keeps its URL and body
		// instead of fetching them.
		assertEquals("http://passport.example/m/pay.do?m=toPay", web.mPostedUrl);
		Map<String, String> form = new HashMap<String, String>();
		// Splits the posted body into a form map: pairs on &, key and value on the first =, values
		// URL-decoded. A pair without = would throw ArrayIndexOutOfBoundsException.
		for (String pair : new String(web.mPostedData, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		assertTrue(mService.orders().containsKey(form.get("payId")));
		assertEquals("6.00", form.get("payprice"));
		// The sign is the MD5 of payId, gameid, imei, price, paytime, memo and the sign key
		// string, joined without separators and written as 32 lowercase hex digits. %032x restores
		// the leading zeros that BigInteger drops, so a digest starting 0x0f still gives 32
		// characters.
		String signed = form.get("payId") + "1001" + form.get("imei") + "6.00" + form.get("paytime") + "memo"
				+ "YOUR_SIGN_KEY";
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), form.get("sign"));
		// The progress dialog stays up while the page loads.
		assertTrue(latestDialog() instanceof ProgressDialog && latestDialog().isShowing());
	}

	@Test
	public void networkErrorOffersRetryAndCancel() throws Exception {
		// The proxy points at a closed port before paying, so the getPayid request fails.
		proxyTo(closedPort());
		Game game = new Game(false).pay();
		await("the error dialog", () -> !(latestDialog() instanceof ProgressDialog));
		Dialog first = latestDialog();
		assertEquals("网络错误！", shadowOf((AlertDialog) first).getMessage().toString());

		// Retry sends the order again. The proxy still points at the closed port, so a new error
		// dialog appears and the purchase stays open.
		click(AlertDialog.BUTTON_POSITIVE);
		await("a second error dialog", () -> latestDialog() != first && !(latestDialog() instanceof ProgressDialog));
		assertEquals("网络错误！", shadowOf((AlertDialog) latestDialog()).getMessage().toString());
		assertFalse(game.activity.isFinishing());

		// Cancel on the error dialog both tells the delegate once and finishes the Activity.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, game.heard.cancels);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void cancellingProgressAsksBeforeCancelling() throws Exception {
		Game game = new Game(false).pay();
		await("the pay page", () -> game.shadowWebView().mPostedUrl != null);
		Dialog progress = latestDialog();
		// Cancelling the progress dialog opens a confirmation dialog rather than cancelling the
		// purchase at once.
		progress.cancel();
		idle();
		assertEquals("取消购买", shadowOf((AlertDialog) latestDialog()).getTitle().toString());

		// The negative button keeps the purchase going: a new ProgressDialog is shown rather than
		// the old one reshown, and the delegate hears nothing.
		click(AlertDialog.BUTTON_NEGATIVE);
		Dialog again = latestDialog();
		assertTrue(again instanceof ProgressDialog && again.isShowing());
		assertNotSame(progress, again);
		assertEquals(0, game.heard.cancels);

		again.cancel();
		idle();
		// The positive button on the second confirmation cancels the purchase.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, game.heard.cancels);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void backKeyCancelsOnlyWhilePurchaseShows() throws Exception {
		Game game = new Game(false);
		// Before pay, back is left to the caller (false). After pay, only KEYCODE_BACK is
		// consumed: both its down and its up return true, and the pair gives one cancel.
		assertFalse(game.purchase.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		game.pay();
		assertFalse(game.purchase.onKeyDown(KeyEvent.KEYCODE_MENU, null));
		assertFalse(game.purchase.onKeyUp(KeyEvent.KEYCODE_MENU, null));
		assertEquals(0, game.heard.cancels);

		assertTrue(game.purchase.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(game.purchase.onKeyUp(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, game.heard.cancels);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void pageCallsFinishTheActivity() throws Exception {
		for (String call : new String[] {"onSuccess", "onFail", "closePage"}) {
			Game game = new Game(false).pay();
			// The page's JavaScript bridge is registered under the name "purchase", and
			// setAccessible lets the reflective call work even if the bridge class is not public.
			// Each call needs its own Game because each one finishes its Activity.
			Object page = game.shadowWebView().getJavascriptInterface("purchase");
			Method method = page.getClass().getMethod(call);
			method.setAccessible(true);
			method.invoke(page);
			idle();
			assertTrue(call, game.activity.isFinishing());
		}
	}

	@Test
	public void orderIsPolledAndReportedWithItsFields() throws Exception {
		Game game = payAndAwaitOrder();
		String id = game.heard.orderId();
		// An unpaid order is reported straight away as result 0, status 0. After setStatus(id, 1),
		// a later poll reports result 1, status 1.
		assertEquals("0,0," + id + FIELDS, game.heard.done.get(0));

		mService.setStatus(id, 1);
		await("the paid report", () -> game.heard.done.contains("1,1," + id + FIELDS));
	}

	@Test
	public void statusesGiveTheirResultsAndClosedOrdersAreConfirmed() throws Exception {
		// Status -1 gives result -1 and gets no payComplete. Statuses 2, -2 and -4 give result -2
		// and one payComplete each, e.g. status 2 is reported as "-2,2,<payId>,...". All four
		// orders run at once, one Game each.
		int[] statuses = {-1, 2, -2, -4};
		Game[] games = new Game[statuses.length];
		for (int i = 0; i < statuses.length; i++) {
			games[i] = payAndAwaitOrder();
			mService.setStatus(games[i].heard.orderId(), statuses[i]);
		}
		for (int i = 0; i < statuses.length; i++) {
			Heard heard = games[i].heard;
			String id = heard.orderId();
			String expected = (statuses[i] == -1 ? "-1," : "-2,") + statuses[i] + "," + id + FIELDS;
			await("status " + statuses[i], () -> heard.done.contains(expected));
			int confirmations = statuses[i] == -1 ? 0 : 1;
			await("confirmation of status " + statuses[i], () -> mService.confirmations(id) == confirmations);
		}
		// After 1.5 s more, each order must still have exactly two reports, the first "0,0" one
		// and its final one, so these statuses end its reporting.
		runFor(1500);
		for (Game game : games) {
			assertEquals(game.heard.done.toString(), 2, game.heard.done.size());
		}
	}

	@Test
	public void openOrdersArePolledUntilRetryCountRunsOut() throws Exception {
		Game game = new Game(false);
		// This is set before pay so that it applies to the order this purchase makes.
		game.purchase.setRetryCount(2);
		game.pay();
		await("the order's first status", () -> !game.heard.done.isEmpty());
		String id = game.heard.orderId();
		mService.setStatus(id, -3);
		// Status -3 is reported with result 0, like an unpaid order, and polling goes on.
		await("the verify error report", () -> game.heard.done.contains("0,-3," + id + FIELDS));
		// With retry count 2 the order is queried three times in all, and 2.5 s more brings no
		// fourth query.
		await("the last poll", () -> mService.statusQueries(id) == 3);
		runFor(2500);
		assertEquals(3, mService.statusQueries(id));
	}

	@Test
	public void finishPurchaseConfirmsOnceAndStopsPolling() throws Exception {
		Game game = payAndAwaitOrder();
		String id = game.heard.orderId();
		// finishPurchase sends one payComplete for the order, and the polls counted after 500 ms
		// must not grow later.
		game.purchase.finishPurchase(id);
		await("the confirmation", () -> mService.confirmations(id) == 1);
		runFor(500);
		int polls = mService.statusQueries(id);

		// the confirmed order has left the list: nothing is sent for it again
		game.purchase.finishPurchase(id);
		runFor(2500);
		assertEquals(1, mService.confirmations(id));
		assertEquals(polls, mService.statusQueries(id));
	}

	@Test
	public void failedConfirmationIsSentAgain() throws Exception {
		Game game = payAndAwaitOrder();
		String id = game.heard.orderId();
		// The first confirmation goes to a closed port and fails. Once the proxy points back at
		// PayService a later attempt must arrive, so a failed payComplete is kept and sent again.
		proxyTo(closedPort());
		game.purchase.finishPurchase(id);
		runFor(500);
		proxyTo(mService.port());
		await("the confirmation", () -> mService.confirmations(id) >= 1);
	}

	@Test
	public void savedOrdersComeBackInANewPurchase() throws Exception {
		// Game(true) calls initPurchase, which loads the orders kept by earlier purchases in this
		// test.
		Game first = new Game(true).pay();
		await("the order's first status", () -> !first.heard.done.isEmpty());
		String paid = first.heard.orderId();
		mService.setStatus(paid, 1);
		await("the paid report", () -> first.heard.done.contains("1,1," + paid + FIELDS));

		// a paid order is replayed; the game then confirms it just before it is stopped
		Game second = new Game(true);
		assertEquals(List.of("1,1," + paid + FIELDS), second.heard.done);
		second.pay();
		await("the second order's status", () -> second.heard.done.size() == 2);
		String open = second.heard.done.get(1).split(",")[2];
		// The second purchase's request object is closed before finishPurchase, and the
		// confirmation checked below is expected to come from the third Game. That Game starts
		// with no reports, since the finished order is not replayed, and it only polls the open
		// order.
		second.purchase.mJSONHttpRequest.close();
		second.purchase.finishPurchase(paid);

		// the finished order is confirmed, the open one polled
		int polls = mService.statusQueries(open);
		Game third = new Game(true);
		assertTrue(third.heard.done.isEmpty());
		await("the confirmation", () -> mService.confirmations(paid) == 1);
		await("the open order's status", () -> third.heard.done.contains("0,0," + open + FIELDS));
		// More status queries than before the third Game started shows that it polled the saved
		// open order.
		assertTrue(mService.statusQueries(open) > polls);

		// the confirmed order does not come back
		Game fourth = new Game(true);
		await("the open order's status", () -> fourth.heard.done.contains("0,0," + open + FIELDS));
		assertEquals(1, mService.confirmations(paid));
		assertFalse(fourth.heard.done.toString().contains(paid));
	}

	@Test
	public void lifecycleSwitchesNotificationsAndDestroysWebView() throws Exception {
		Game game = new Game(false).pay();
		game.purchase.onResume();
		// assertEquals with true compares against the shadow's static Boolean, which is null until
		// either switch is called.
		assertEquals(true, ShadowRecordingWebView.sNotificationsOn);
		game.purchase.onPause();
		assertEquals(false, ShadowRecordingWebView.sNotificationsOn);
		game.purchase.freePurchase();
		assertTrue(game.shadowWebView().wasDestroyCalled());
	}
}
