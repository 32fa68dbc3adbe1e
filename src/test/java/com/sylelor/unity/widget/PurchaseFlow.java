/*
 * Purchase-flow tests that run once for each subclass: the dialog and the layout. Each test builds
 * the widget through create and starts a purchase with fixed session values. It then drives the
 * page by calling its godgame JavaScript interface with JSON commands. Results are read as the
 * last URL the page loaded, the alerts shown, the messages sent to Unity and the activities
 * started. The billing side is the StandInStore that Host binds. launch puts one product, gold, on
 * sale. Tests add owned purchases, or bind a store with overridden answers, before the widget is
 * created. page must be set by open or create before next, js or loaded is used.
 */
package com.sylelor.unity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.StandInStore;
import com.google.android.gcm.GCMRegistrar;
import com.sylelor.Host;
import com.sylelor.unity.helpers.Utility;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The purchase flow as a game's script starts it and the page's godgame interface
 * drives it, on PurchaseDialog and on PurchaseLayout alike.
 */
public abstract class PurchaseFlow {
	/**
	 * The base purchase page; the purchase URL is this prefix followed by the query the widget
	 * builds.
	 */
	static final String SHOP = "https://shop.example/bill.php?";
	static final String CALLBACK = "https://shop.example/callback.php?";
	static final String FAIL = "https://shop.example/fail.php";
	/**
	 * The payment command; %s is the product id. The payload A100 is made only of letters and
	 * digits, so it passes the payload check.
	 */
	static final String PAY = "{\"cmd\":\"android_payment\",\"ret_url\":\"" + CALLBACK + "\",\"fail_url\":\"" + FAIL
			+ "\",\"productId\":\"%s\",\"payload\":\"A100\"}";
	/**
	 * The package expected in the purchase URL and in links back to the app.
	 */
	static final String PACKAGE = "com.sylelor.android.bollywoodtambola";

	protected Activity game;
	protected StandInStore store;
	protected WebView page;

	/** Creates the dialog or the layout on the game's activity, binding the store; gives its page. */
	abstract WebView create();

	/**
	 * base and callback may be empty; drt 0 and drt 1 give different drt parameters, as
	 * startPurchaseLoadsThePurchasePage shows.
	 */
	abstract void startPurchase(String base, String callback, int drt);

	/** The shop's address that the default purchase page and the links back to the app load. */
	abstract String shop();

	@Before
	public void launch() throws Exception {
		game = Host.game();
		store = Host.store();
		// Every test starts with gold on sale; any other id, such as none, is answered as
		// unavailable.
		store.addProduct("gold", "Gold", "$1");
	}

	String loaded() {
		// Null until the page has loaded anything, which the pending-purchase tests rely on.
		return shadowOf(page).getLastLoadedUrl();
	}

	/** Runs the action, then waits for the page it loads. */
	String next(Runnable action) {
		// Loading a marker first lets the wait below see the action's load, even when that load
		// repeats the previous URL.
		page.loadUrl("about:mark");
		action.run();
		Host.idleUntil(() -> !"about:mark".equals(loaded()));
		return loaded();
	}

	String open() {
		page = create();
		return next(() -> startPurchase(SHOP, CALLBACK, 0));
	}

	void js(String json) {
		// Calls the interface method as the page's script would, with the command as a JSON
		// string.
		Host.js(page, "godgame", "runOnAndroidJavaScript", json);
	}

	static AlertDialog alert() {
		// Alerts may appear later, so this waits until one exists. Once any alert has been shown,
		// it returns the latest one at once.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() {
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void startPurchaseLoadsThePurchasePage() {
		// drt 0 gives an empty drt parameter, and the URL ends with a numeric rand and a trailing
		// &.
		assertTrue(Pattern.matches(Pattern.quote(SHOP + "game=7&drt=&go2Android=" + PACKAGE + "&bundleID=" + PACKAGE
				+ "&version=1.0&PSKEY=s-1&deviceName=Android&payment_version=3&payment_bits=1&machineid=u-1&lang=en&rand=") + "\\d+&", open()));
		// An empty base falls back to the shop address plus mobile/bill.php, and drt 1 gives
		// drt=-1.
		assertTrue(next(() -> startPurchase("", "", 1)).startsWith(shop() + "mobile/bill.php?game=7&drt=-1&"));
	}

	@Test
	public void paidStorePurchasePostsItsSignedDataToTheCallback() {
		// With pays set, the store's purchase screen records a new purchase and returns its data
		// and signature.
		store.setPays(true);
		open();
		String posted = next(() -> {
			js(String.format(PAY, "gold"));
			Host.purchaseScreen();
		});
		assertTrue(posted, posted.startsWith(CALLBACK + "game=7&"));
		// The signed data is the purchase's JSON, URL-encoded; the store builds every order id
		// starting with GPA.
		assertTrue(posted, posted.contains("&v3_signedData=%7B%22orderId%22%3A%22GPA."));
		assertTrue(posted, posted.contains("%22developerPayload%22%3A%22A100%22"));
		assertTrue(posted, posted.contains("&v3_signature="));
	}

	@Test
	public void cancelledOrUnavailablePurchaseGoesToTheFailUrl() {
		open();
		String cancelled = next(() -> {
			js(String.format(PAY, "gold"));
			Host.purchaseScreen();
		});
		// Without pays the screen answers cancelled, and the fail URL gets rnd, success=0 and a
		// billing error message that ends with a number.
		assertTrue(cancelled, Pattern.matches(Pattern.quote(FAIL + "?rnd=") + "\\d+&success=0&msg=Billing\\+Error%3A\\+\\d+", cancelled));
		// none is not on sale, so getBuyIntent answers 4, and the message carries (4) URL-encoded.
		assertTrue(next(() -> js(String.format(PAY, "none"))).endsWith("&success=0&msg=Billing+item+unavailable+%284%29"));
	}

	@Test
	public void unsupportedBillingGoesToTheFailUrl() {
		Host.bind(new StandInStore(Host.app()) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Every type answers 3, so billing counts as unsupported.
				return 3;
			}
		});
		open();
		assertTrue(next(() -> js(String.format(PAY, "gold"))).endsWith("&success=0&msg=Billing+service+unavailable.+%283%29"));
	}

	@Test
	public void pendingPurchaseIsSettledFirst_buyingAnOwnedProductPostsItsPurchase() throws Exception {
		// An owned purchase with a valid payload exists before the widget starts, so startPurchase
		// first asks to settle it instead of loading the page.
		String data = store.addPurchase("gold", "B7");
		page = create();
		startPurchase(SHOP, "", 0);
		assertEquals("You have an incomplete transaction which will be processed hereafter.", shadowOf(alert()).getTitle());
		// Nothing loads until the alert is confirmed.
		assertNull(loaded());
		String posted = next(PurchaseFlow::ok);
		// The callback is empty, so the purchase is posted to the base URL.
		assertTrue("empty callback: the base", posted.startsWith(SHOP + "game=7&"));
		assertTrue(posted.contains("&v3_signedData=" + Utility.URLEncode(data) + "&v3_signature="));
		// The store answers 7 for gold because gold is owned, and the test expects the owned
		// purchase's data to be posted.
		assertTrue(next(() -> js(String.format(PAY, "gold"))).contains("&v3_signedData=" + Utility.URLEncode(data)));
	}

	@Test
	public void consumePostsTheNextOwnedPurchase() throws Exception {
		String first = store.addPurchase("gold", "A1");
		String second = store.addPurchase("gold", "A2");
		page = create();
		startPurchase(SHOP, CALLBACK, 0);
		// Waits for the pending-purchase alert about first; the test then consumes first by its
		// token without confirming the alert.
		alert();
		String token = new JSONObject(first).getString("purchaseToken");
		String posted = next(() -> js("{\"cmd\":\"consume_purchase\",\"token\":\"" + token + "\"}"));
		// Once first is consumed, second is the next owned purchase, and its data is posted.
		assertTrue(posted.contains("&v3_signedData=" + Utility.URLEncode(second)));
	}

	@Test
	public void failedLookupOfOwnedItemsShowsTheErrorDialogWhoseOkReloads() throws Exception {
		StandInStore failing = Host.bind(new StandInStore(Host.app()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle response = new Bundle();
				// Code 6 with no lists, so every look-up of owned items fails.
				response.putInt("RESPONSE_CODE", 6);
				return response;
			}
		});
		failing.addProduct("gold", "Gold", "$1");
		failing.addPurchase("gold", "A1");
		// The failed look-up at start does not block the purchase page from loading.
		assertTrue("a failed first look-up loads the page", open().startsWith(SHOP));
		js(String.format(PAY, "gold"));
		// The pay command leads to another look-up, and its failing code appears in the alert.
		assertEquals("ErrorCode: 6", shadowOf(alert()).getMessage());
		assertTrue(next(PurchaseFlow::ok).startsWith(SHOP + "game=7&"));
	}

	@Test
	public void purchaseWhosePayloadIsNotALetterAndDigitsIsNotPosted() throws Exception {
		// The hyphen makes the payload fail the letters-and-digits check.
		store.addPurchase("gold", "AB-1");
		page = create();
		startPurchase(SHOP, CALLBACK, 0);
		AlertDialog pending = alert();
		ok();
		// Confirming the pending alert brings up a second alert; the wait ends when the latest
		// alert is no longer the first.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != pending);
		assertEquals("In App Billing Response", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The rejected purchase is not posted, so the page has still loaded nothing.
		assertNull(loaded());
	}

	@Test
	public void pageCommandsReachUnityAndTheMessagingApp() {
		open();
		// The spaces around 250 are trimmed from the value sent to Unity.
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 250 \"}");
		js("{\"cmd\":\"go_play\"}");
		// Messages reach Unity later, so the test waits for both before comparing the whole list.
		Host.idleUntil(() -> Host.unity().size() >= 2);
		assertEquals(Arrays.asList("Shop.OnPurchase({\"result\":\"set_money\",\"value\":\"250\"})",
				"Shop.OnPurchase({\"result\":\"go_play\"})"), Host.unity());

		js("{\"cmd\":\"smsapp\",\"body\":\"PAY 250\",\"phone\":\"5551234\"}");
		// The SMS activity starts later, so the test waits until one is queued.
		Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		Intent sms = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:5551234"), sms.getData());
		assertEquals("PAY 250", sms.getStringExtra("sms_body"));

		// From here a started activity must resolve to an app; with no messaging app, the smsapp
		// command shows an alert instead.
		shadowOf(Host.app()).checkActivities(true);
		js("{\"cmd\":\"smsapp\",\"body\":\"PAY 250\",\"phone\":\"5551234\"}");
		assertEquals("Your device does not support messaging.", shadowOf(alert()).getMessage());
	}

	@Test
	public void linkBackToTheAppLoadsTheShopPageWithTheSession() {
		open();
		// The client handles the app-scheme link itself and returns true.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PACKAGE + "://open/page/recharge.php?x=1"));
		// Only the path after open/page/ is kept: x=1 is dropped, and the session and rand are
		// appended with & rather than ?.
		assertTrue(loaded(), Pattern.matches(Pattern.quote(shop() + "recharge.php&PSKEY=s-1&rand=") + "\\d+", loaded()));
	}

	@Test
	public void requestDrtLoadsTheReturnUrlWithThePushRegistrationId() throws Exception {
		// The registration intent is delivered so that GCMRegistrar stores reg-9 before the
		// purchase opens.
		Host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-9"));
		Host.idleUntil(() -> "reg-9".equals(GCMRegistrar.getRegistrationId(Host.app())));
		open();
		// The registration id is appended directly to the return URL.
		String url = next(() -> js("{\"cmd\":\"request_drt\",\"return\":\"https://shop.example/drt.php?drt=\"}"));
		assertEquals("https://shop.example/drt.php?drt=reg-9", url);
		// A progress dialog shows while the page loads, and progress 100 dismisses it.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		Host.idleUntil(() -> !progress.isShowing());
	}

	@Test
	public void smsCodeFillsTheCallbackUrlUntilThePurchaseIsDeleted() {
		open();
		js("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"https://shop.example/otp.php?code=\"}");
		// Of the three messages, the test expects only the second's code, 482913, to be filled in.
		String filled = next(() -> Host.sms("+15550000", "Your code 12345 expires", "+15551234", "Your code 482913 is valid", "+1", "Code 777777 too"));
		assertEquals("https://shop.example/otp.php?code=482913", filled);

		js("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"https://shop.example/otp.php?code=\"}");
		// After del_purchase the pending auto-fill is dropped, so a matching SMS loads nothing.
		js("{\"cmd\":\"del_purchase\"}");
		page.loadUrl("about:mark");
		Host.sms("+15551234", "Your code 482913 is valid");
		// Lets queued work run, so that any load the SMS caused would already have happened.
		Host.idleUntil(() -> true);
		assertEquals("about:mark", loaded());
	}
}
