/*
 * Runs an in-game purchase screen inside a WebView dialog and connects it to Google Play in-app
 * billing, SMS verification-code capture and Unity callback messages. startPurchase stores the
 * session settings and posts an init message, and each later step is a message handled on the main
 * looper by PurchaseHandlerCallback, including page JavaScript commands, billing replies and SMS
 * results. On init the dialog asks billing for owned items, then either offers to post the first
 * pending purchase to the callback URL or loads the store page built by generatePurchaseUrl. A
 * Play purchase runs from the android_payment command through a purchase intent, a proxy activity
 * and its result message, and ends by loading the callback URL with the signed purchase data. The
 * fields set in startPurchase feed the store and post-purchase URLs, so startPurchase must run
 * before any page loads.
 */
package com.sylelor.unity.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.sylelor.purchase.v3.SylelorBilling;
import com.sylelor.purchase.v3.InAppBillingProxyActivity;
import com.sylelor.unity.helpers.GSSMSReceiver;
import com.sylelor.unity.helpers.Utility;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseDialog extends UnityWebViewDialog {
	
	private final static boolean DEBUG                           = true;
	/** Unity Command Message **/ 
	private final static int SYLELOR_PURCHASE_MESSAGE_INIT               = 328206622;
	/**
	 * Message "what" codes switched on in PurchaseHandlerCallback; the values only need to differ
	 * from one another.
	 */
	private final static int SYLELOR_PURCHASE_MESSAGE_RELOAD             = 311429406;
	private final static int SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM       = 9439518;
	private final static int SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW      = 26216734;
	private final static int SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED       = 294652190;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_GET_DETAIL     = 59771166;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_START_PURCHASE = 76548382;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK     = 93325598;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED      = 42993950;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED = 261097758;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE  = 244320542;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_FINISHED       = 277874974;
	/** JavaScript Command Message **/ 
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER      = 110102814;
	/**
	 * Codes posted from GSPurchaseJSInterface so that work asked for by page JavaScript runs on
	 * the main looper.
	 */
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY    = 126880030;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP       = 143657246;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE = 160434462;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT  = 177211678;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS  = 193988894;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB   = 227543326;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY      = 210766110;
	
	/**
	 * Bundle keys that carry the page's success and failure URLs inside the IAB_FINISHED message
	 * sent back by the proxy activity.
	 */
	private final static String SYLELOR_PURCHASE_SUCCESS_URL_EXTRA       = "com.sylelor.purchase.v3.url.success";
	private final static String SYLELOR_PURCHASE_FAILED_URL_EXTRA        = "com.sylelor.purchase.v3.url.failed";
	
	/**
	 * Only senders holding this permission can deliver to the receiver registered with it, so
	 * plain apps cannot feed fake SMS broadcasts.
	 */
	private final static String SMS_BROADCAST_PERMISSION                = "android.permission.BROADCAST_SMS";
	/**
	 * Supplies the rand and rnd query values, always in the range 0 to 49999.
	 */
	private final static Random RANDOM                                  = new Random();
	/**
	 * Matches a whole SMS body holding a run of six or more digits with whitespace on both sides;
	 * because the leading part is greedy, group 1 is the last such run, with its spaces.
	 */
	private final static Pattern FET_SMS_PATTERN                        = Pattern.compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");
	/**
	 * A developer payload must be exactly one letter followed by digits, such as "a1024"; "1024"
	 * or "ab1" fail.
	 */
	private final static Pattern IAB_ORDER_PATTERN                      = Pattern.compile("\\p{Alpha}{1}([\\d]+)");
	private final static IntentFilter SMS_INTENT_FILTER                 = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	/**
	 * failedUrl gets "?" appended, so the page's failure URL must not already carry a query
	 * string.
	 */
	private final static String PURCHASE_FAILED_FORMAT                  = "%s?rnd=%d&success=0&msg=%s";
	private final static String PURCHASE_BASE_URL_DEFAULT               = "http://www.example-shop.example/mobile/bill.php?";
	/**
	 * Base is joined to "game=" with nothing between, so the base must end in "?" or "&", as the
	 * default URL does.
	 */
	private final static String PURCHASE_BASE_FORMAT                    = "%sgame=%d&drt=%s&go2Android=%s&bundleID=%s&version=%s"
		                                                                + "&PSKEY=%s&deviceName=%s&payment_version=%d&payment_bits=%d"
		                                                                + "&machineid=%s&lang=%s&rand=%d&%s";
	
	private final static String PAYPAL_APPID                            = "YOUR_PAYPAL_APP_ID";
	
	/**
	 * Prefix for the post-purchase URL that carries signed billing data; startPurchase falls back
	 * to mBaseUrl when it is empty.
	 */
	private String mBaseCallback;
	/**
	 * Prefix for the store page loaded on reload; startPurchase falls back to the default URL when
	 * it is empty.
	 */
	private String mBaseUrl;
	/**
	 * Set from GCMRegistrar only when the page sends request_drt.
	 */
	private String mDeviceReferenceToken;
	private int mGame;
	/**
	 * A value of 1 puts drt=-1 into generated URLs; any other value leaves drt empty.
	 */
	private int mNeedDrt;
	private int mPaymentBits;
	private int mPaymentVersion;
	/**
	 * Sent as PSKEY in every store, callback and redirect URL.
	 */
	private String mSession;
	private String mUUId;
	private ProgressDialog mProgressDialog;
	private String mPackageName;
	private String mVersionName;
	/**
	 * Bound to the main looper so WebView, dialog and billing calls made from messages all run on
	 * the UI thread, whatever thread posted them.
	 */
	private Handler mHandler;
	private SylelorBilling mBilling;
	/**
	 * Registered only after an auto_fill_fetsms command, and unregistered on del_purchase or
	 * dismiss.
	 */
	private GSSMSReceiver mSMSReceiver;
	
	static {
		// Maximum priority puts this filter ahead of other SMS receivers when the broadcast is
		// ordered.
		SMS_INTENT_FILTER.setPriority(Integer.MAX_VALUE);
	}
	
	/**
	 * Builds the cancelable progress dialog and the billing object, then binds the Play billing
	 * service at once, with mBilling as the connection, so billing may be ready by the time
	 * startPurchase asks for owned items.
	 */
	public PurchaseDialog(Context context) {
		super(context);
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage("Loading...");
		mPackageName = context.getPackageName();
		mVersionName = Utility.getVersion(context);
		mHandler = new Handler(Looper.getMainLooper(), new PurchaseHandlerCallback());
		
		/** setup sylelor billing **/
		mBilling = new SylelorBilling(mPackageName);
		/** setup sms receiver **/
		mSMSReceiver = new GSSMSReceiver();
		/** start billing service first **/
		context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mBilling, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Tells the Unity callback that back was pressed, as JSON {"result":"back-pressed"}; a
	 * JSONException is swallowed and nothing is sent.
	 */
	@Override
	protected void SendBackKeyMessage() {
		try {
			final JSONObject obj = new JSONObject();
			obj.putOpt("result", "back-pressed");
			SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
		} catch (final JSONException e) {}
	}
	
	/**
	 * Installs the purchase clients and exposes GSPurchaseJSInterface to page script under the
	 * name "godgame".
	 */
	@Override
	protected void setWebViewClient() {
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");
	}

	/**
	 * Left empty so outside callers cannot load pages; this class loads through mWebView directly.
	 */
	@Override
	public void loadUrl(String url) {
		// NOP
	}

	@Override
	public void loadContent(String content) {
		// NOP
	}
	
	/**
	 * Unregistering here stops SMS capture once the dialog closes.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		unregisterSMSReciever();
	}
	
	/** User Methods **/
	public void startPurchase(String base_url, String base_callback, String session, String uuid, int need_drt, int game, int payment_version, int payment_bits, String callback_object, String callback_method) {
		// Stores every argument before posting INIT, because the handler builds URLs from these
		// fields; the two fallbacks below run in order so an empty base_callback picks up the
		// defaulted base URL.
		mBaseUrl = base_url;
		mBaseCallback = base_callback;
		mSession = session;
		mUUId = uuid;
		mNeedDrt = need_drt;
		mGame = game;
		mPaymentVersion = payment_version;
		mPaymentBits = payment_bits;
		mCallbackObject = callback_object;
		mCallbackMethod = callback_method;
		
		// empty check
		if (mBaseUrl == null || mBaseUrl.length() == 0) {
			mBaseUrl = PURCHASE_BASE_URL_DEFAULT;
		}
		if (mBaseCallback == null || mBaseCallback.length() == 0) {
			mBaseCallback = mBaseUrl;
		}
		mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_INIT);
	}
	
	public void endPurchase() {
		mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM);
	}
	
	/** Private Methods **/
	
	private String iab(SylelorBilling.OwnedItem item) {
		// Returns a query fragment with the URL-encoded purchase data and signature, or null when
		// the developer payload fails IAB_ORDER_PATTERN; the captured digits are not used.
		final Matcher m = IAB_ORDER_PATTERN.matcher(item.developerPayload());
		return (m.matches() == false ? null : String.format(Locale.ENGLISH, "v3_signedData=%s&v3_signature=%s", Utility.URLEncode(item.data), Utility.URLEncode(item.signature)));
	}
	
	private void showInAppBillingErrorWebView(String failedUrl, int response) {
		final String url = String.format(Locale.ENGLISH, PURCHASE_FAILED_FORMAT, failedUrl, RANDOM.nextInt(50000), getGooglePurchaseResponse(response));
		mWebView.loadUrl(url);
	}
	
	/**
	 * The OK button carries a RELOAD message, so dismissing the error reloads the store page.
	 */
	private void showInAppBillingErrorDialog(int response) {
		final AlertDialog dialog = mAlertDialogBuilder.create();
		final Resources resources = getContext().getResources();
		dialog.setTitle("In App Billing Response");
		dialog.setMessage(String.format(Locale.ENGLISH, "ErrorCode: %d", response));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD));
		dialog.show();
	}
	
	/**
	 * Both checks must pass; a success result with a nonzero RESPONSE_CODE, or any other result,
	 * goes to the failure page with a code built from Utility.GetCurrentLineNumber() plus the
	 * billing code. Data that OwnedItem cannot parse is reported with 1000000 added instead.
	 */
	private void handleGooglePurchaseResult(int resultCode, Intent intent, String success_url, String failed_url) {
		final int iab_result_code = intent.getIntExtra("RESPONSE_CODE", -1);
		// -1 is Activity.RESULT_OK, 0 is the billing OK response
		if (resultCode == -1 && iab_result_code == 0) {
			String data = intent.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE, new SylelorBilling.OwnedItem(data, signature, null)).sendToTarget();
			} catch (JSONException e) {
				showInAppBillingErrorWebView(failed_url, Utility.GetCurrentLineNumber() + 1000000);
			}
		} else {
			showInAppBillingErrorWebView(failed_url, Utility.GetCurrentLineNumber() + iab_result_code);
		}
	}
	
	/**
	 * Codes 1, 3 and 4 get their own text; every other value uses the generic form, and the text
	 * is URL-encoded because it goes into a query parameter.
	 */
	private String getGooglePurchaseResponse(int response) {
		String message;
		switch (response) {
		case 1: // user canceled
			message = String.format(Locale.ENGLISH, "User Canceled (%d)", response);
			break;
		case 3: // billing unavailable
			message = String.format(Locale.ENGLISH, "Billing service unavailable. (%d)", response);
			break;
		case 4: // item unavailable
			message = String.format(Locale.ENGLISH, "Billing item unavailable (%d)", response);
			break;
		default:
			message = String.format(Locale.ENGLISH, "Billing Error: %d", response);
			break;
		}
		return Utility.URLEncode(message);
	}
	
	/**
	 * True when the URL's host equals the host of mBaseUrl or mBaseCallback, ignoring case; a null
	 * URL, a URL with no host or null bases give false.
	 */
	private boolean isPurchaseHost(String url) {
		final String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		for (String base : new String[] { mBaseUrl, mBaseCallback }) {
			final String baseHost = base == null ? null : Uri.parse(base).getHost();
			if (baseHost != null && baseHost.equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered, so this is safe to call from both dismiss and del_purchase.
	 */
	private void unregisterSMSReciever() {
		try {
			getContext().unregisterReceiver(mSMSReceiver);
		} catch(IllegalArgumentException e) {}
	}
	
	/** Static Functions **/
	private static String generatePurchaseUrl(String base, int game, int drt, String package_name, String version_name, String session, int payment_version, int payment_bits, String uuid, String append) {
		// The package name fills both go2Android and bundleID, deviceName is always "Android", and
		// lang comes from the system locale; with an empty append the URL ends in "&".
		return String.format(Locale.ENGLISH, PURCHASE_BASE_FORMAT, base, game, drt == 1 ? "-1" : "", package_name, package_name, version_name, session, "Android", payment_version, payment_bits, uuid, Resources.getSystem().getConfiguration().locale.getLanguage(), RANDOM.nextInt(50000), append);
	}
	
	/**
	 * Example: "Your code is 482913 thanks" yields "482913"; a code at the very start or end of
	 * the body has no surrounding whitespace and gives null.
	 */
	private static String getFetSMSVerifyCode(String sms) {
		Matcher m = FET_SMS_PATTERN.matcher(sms);
		String code = null;
		if (m.matches()) {
			code = m.group(1);
		}
		return code == null ? null : code.trim();
	}
	
	/**
	 * Logs under the class's simple name as tag.
	 */
	private static void Log(int priority, String msg) {
		android.util.Log.println(priority, PurchaseDialog.class.getSimpleName(), msg);
	}
	
	/** Class & Interface Definitions **/
	private final static class AndroidPaymentParam {
		/**
		 * Carries one android_payment request through the handler, first as msg.obj and later as
		 * the billing PurchaseRequest's obj.
		 */
		public String successUrl;
		public String failUrl;
		public String productId;
		public String payload;
		public AndroidPaymentParam(String successUrl, String failUrl, String productId, String payload) {
			this.successUrl = successUrl;
			this.failUrl = failUrl;
			this.productId = productId;
			this.payload = payload;
		}
	}
	
	/**
	 * Methods are called by WebView script on a thread other than the main one, so each command
	 * only parses JSON and posts a message, except consume_purchase, which calls billing directly.
	 */
	private final class GSPurchaseJSInterface {
		
		/**
		 * Takes a JSON string with a "cmd" key; unknown commands are ignored, and malformed JSON
		 * or a missing key ends in a swallowed JSONException, so nothing happens.
		 */
		public void runOnAndroidJavaScript(final String data) {
			try {
				final JSONObject obj = new JSONObject(data);
				final String cmd = obj.getString("cmd");
				Log(android.util.Log.DEBUG, "jscmd = " + obj.toString());
				if (cmd.equals("browser")) {
					final String url = obj.getString("url");
					// The session key is added only for purchase hosts, and it is joined with "&",
					// so such URLs are expected to already have a query.
					final String redirect = isPurchaseHost(url)
						? String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d", url, mSession, RANDOM.nextInt(50000))
						: url;
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER, redirect).sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					final String money = obj.getString("gmoney").trim();
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY, money).sendToTarget();
				} else if (cmd.equals("smsapp")) {
					final String smsBody = obj.getString("body");
					final String smsNumber = obj.getString("phone");
					final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", smsNumber)));
					smsIntent.putExtra("sms_body", smsBody).putExtra("compose_mode", true);
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP, smsIntent).sendToTarget();
				} else if (cmd.equals("android_payment")) { // 跟google商店交易的認證程序
					final AndroidPaymentParam param = new AndroidPaymentParam(obj.getString("ret_url"), obj.getString("fail_url"), obj.getString("productId"), obj.getString("payload"));
					// arg1 carries the isBillingSupported code, and the handler treats 0 as
					// supported.
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB, mBilling.isBillingSupported("inapp"), 0, param).sendToTarget();
				} else if (cmd.equals("consume_purchase")) { // consume 購買item
					final String token = obj.getString("token");
					// The token travels as msg.obj; CONSUME_OK then re-queries owned items, so the
					// next pending purchase, if any, is posted.
					mBilling.RequestConsumeItem(token, mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK, token));
				} else if (cmd.equals("del_purchase")) {
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE).sendToTarget();
				} else if (cmd.equals("request_drt")) {
					final String url = obj.getString("return");
					// The progress dialog shows at once, and the token is fetched 500 ms later.
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW, 1, 0).sendToTarget();
					mHandler.sendMessageDelayed(mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT, url), 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
					final String fet_callback = obj.getString("url");
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS, fet_callback).sendToTarget();
				} else if (cmd.equals("go_play")) {
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY).sendToTarget();
				}
			} catch (JSONException e) {}
		}
		
	}
	
	/**
	 * Single dispatcher for every message this dialog posts; returns false only for codes it does
	 * not know.
	 */
	private final class PurchaseHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM: { // 確認結束
				dismiss();
				return true;
			}
			// arg1 nonzero shows the progress dialog and zero hides it.
			case SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW: {
				if (msg.arg1 != 0) {
					mProgressDialog.show();
				} else {
					mProgressDialog.dismiss();
				}
				return true;
			}
			// Sent back by InAppBillingProxyActivity; arg2 holds the activity result code and the
			// bundle holds the page URLs and the billing result intent.
			case SYLELOR_PURCHASE_MESSAGE_IAB_FINISHED: {
				final Bundle bundle = msg.getData();
				final int result = msg.arg2;
				final String failed_url = bundle.getString(SYLELOR_PURCHASE_FAILED_URL_EXTRA);
				final String success_url = bundle.getString(SYLELOR_PURCHASE_SUCCESS_URL_EXTRA);
				final Intent intent = (Intent)bundle.getParcelable("com.sylelor.purchase.v3.in_app_billing_proxy_result_intent");
				handleGooglePurchaseResult(result, intent, success_url, failed_url);
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_RELOAD: { 
				mWebView.clearHistory();
				// Clearing history first keeps back navigation from returning to pages of an
				// earlier load.
				final String url = generatePurchaseUrl(mBaseUrl, mGame, mNeedDrt, mPackageName, mVersionName, mSession, mPaymentVersion, mPaymentBits, mUUId, "");
				Log(android.util.Log.DEBUG, "reload url = " + mBaseUrl);
				mWebView.loadUrl(url);
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_INIT: { // 初始化呼叫
				show();
				// Owned items are checked before the store loads, so an unfinished purchase is
				// handled first.
				mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED));
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_GET_DETAIL: {
				if (msg.arg1 == 0) {
					SylelorBilling.DetailResult result = (SylelorBilling.DetailResult)msg.obj;
					for(SylelorBilling.SkuDetail item : result.items) {
						Log(android.util.Log.DEBUG, String.format(Locale.TAIWAN, "%s (%s) - %s %s - %s", item.title(), item.productId(), item.type(), item.price(), item.description()));
					}
				}
				
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED: {
				// arg1 of 0 is taken as a successful query. With arg2 of 0 the first owned item is
				// posted to the server; otherwise it is consumed and arg2 is passed on through
				// CONSUME_OK, so the query and consume steps repeat until no items are left or a
				// step fails.
				if (msg.arg1 == 0) {
					final SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult)msg.obj;
					if (result.items.size() > 0) {
						if (msg.arg2 == 0) {
							mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE, result.items.get(0)).sendToTarget();
						} else {
							SylelorBilling.OwnedItem item = result.items.get(0);
							mBilling.RequestConsumeItem(item.purchaseToken(), mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK, 0, msg.arg2));
						}
					}
				} else {
					showInAppBillingErrorDialog(msg.arg1);
				}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED: { //初始化時自動處理
				final SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult)msg.obj;
				if (msg.arg1 == 0) { //處理成功
					// Only the first owned item is offered; pressing OK sends POST_PURCHASE, and
					// any others wait for later owned-item queries.
					if (result.items.size() > 0) { //如果有舊的訂單則提醒購買後前進
						final Resources resources = getContext().getResources();
						final Message m = mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE, result.items.get(0));
						final AlertDialog ad = mAlertDialogBuilder.create();
						ad.setTitle("You have an incomplete transaction which will be processed hereafter.");
						ad.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), m);
						ad.show();
					} else { //沒有舊有訂單
						mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD).sendToTarget();
					}
				} else {
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD).sendToTarget();
				}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS: {
				mSMSReceiver.setSMSMessage(mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED, msg.obj));
				// The permission argument limits senders, and SMS_INTENT_FILTER carries the
				// priority set in the static block.
				getContext().registerReceiver(mSMSReceiver, SMS_INTENT_FILTER, SMS_BROADCAST_PERMISSION, null);
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER: {
				mWebView.loadUrl((String)msg.obj);
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT: {
				mDeviceReferenceToken = GCMRegistrar.getRegistrationId(getContext());
				// The return URL is expected to end where the token belongs, since the token is
				// appended with no separator.
				mWebView.loadUrl(String.format(Locale.ENGLISH, "%s%s", msg.obj, mDeviceReferenceToken));
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE: {
				unregisterSMSReciever();
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB: { //拿出InAppPurchase
				final AndroidPaymentParam param = (AndroidPaymentParam)msg.obj;
				// arg1 is the isBillingSupported code from the JS interface; any nonzero value
				// goes to the page's failure URL.
				if (msg.arg1 == 0) {
					mBilling.RequestPurchaseIntent(param.productId, "inapp", param.payload, mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_START_PURCHASE, msg.obj));
				} else {
					showInAppBillingErrorWebView(param.failUrl, msg.arg1);
				}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY: {
				try {
					final JSONObject obj = new JSONObject();
					obj.putOpt("result", "go_play");
					SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
				} catch (final JSONException e) {}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY: {
				try {
					final JSONObject obj = new JSONObject();
					obj.putOpt("result", "set_money");
					obj.putOpt("value", msg.obj);
					SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
				} catch (final JSONException e) {}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP: {
				try {
					UnityPlayer.currentActivity.startActivity((Intent)msg.obj);
				} catch(ActivityNotFoundException e) {
					final AlertDialog ad = mAlertDialogBuilder.create();
					final Resources resources = getContext().getResources();
					ad.setMessage("Your device does not support messaging.");
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(android.R.string.ok), (Message)null);
					ad.show();
				}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_START_PURCHASE: {
				SylelorBilling.PurchaseRequest request = (SylelorBilling.PurchaseRequest)msg.obj;
				AndroidPaymentParam param = (AndroidPaymentParam)request.obj;
				if (msg.arg1 == 0) {
					try {
						Message finish_msg = mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_FINISHED);
						Bundle bundle = finish_msg.getData();
						bundle.putString(SYLELOR_PURCHASE_SUCCESS_URL_EXTRA, param.successUrl);
						bundle.putString(SYLELOR_PURCHASE_FAILED_URL_EXTRA, param.failUrl);
						// The proxy activity answers through this Messenger, which ends up as the
						// IAB_FINISHED case above.
						finish_msg.replyTo = new Messenger(mHandler);
						
						Intent intent = new Intent(UnityPlayer.currentActivity, InAppBillingProxyActivity.class);
						intent.putExtra("com.sylelor.purchase.v3.in_app_billing_proxy_pending_intent", request.intent);
						intent.putExtra("com.sylelor.purchase.v3.in_app_billing_proxy_result_message", finish_msg);
						UnityPlayer.currentActivity.startActivity(intent);
					} catch (Exception e) {
						Log(Log.ERROR, e.getLocalizedMessage());
					}
				} else if (msg.arg1 == 7) { // item already owned
					mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED));
				} else {
					showInAppBillingErrorWebView(param.failUrl, msg.arg1);
				}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK: {
				// Only a successful consume (arg1 0) moves on, passing arg2 through to the next
				// owned-item query.
				if (msg.arg1 == 0) {
					mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED, 0, msg.arg2));
				}
				return true;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE: {
				SylelorBilling.OwnedItem item = (SylelorBilling.OwnedItem)msg.obj;
				final String data = iab(item);
				// null from iab means the payload did not match, so the purchase is shown as an
				// error dialog rather than posted.
				if (data != null) {
					final String post_url = generatePurchaseUrl(mBaseCallback, mGame, mNeedDrt, mPackageName, mVersionName, mSession, mPaymentVersion, mPaymentBits, mUUId, data);
					Log(android.util.Log.DEBUG, "post_purchase_url = " + mBaseCallback);
					mWebView.loadUrl(post_url);
				} else {
					showInAppBillingErrorDialog(Utility.GetCurrentLineNumber() + 1000000);
				}
				return true;
			}
			// msg.obj is the callback URL from auto_fill_fetsms, and the bundle holds a JSON array
			// of SMS objects; only the first body yielding a code is used, and its code is
			// appended straight onto the callback URL.
			case SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED: {
				try {
					final String callback = (String) msg.obj;
					final String data = msg.getData().getString("com.sylelor.purchase.sms.result");
					final JSONArray smsArray = new JSONArray(data);
					for (int i = 0; i < smsArray.length(); i++) {
						final JSONObject smsObj = smsArray.optJSONObject(i);
						if (smsObj != null) {
							final String code = getFetSMSVerifyCode(smsObj.optString("body"));
							if (code != null) {
								mWebView.loadUrl(String.format(Locale.ENGLISH, "%s%s", callback, code));
								break;
							}
						}
					}
				} catch (JSONException e) {}
				return true;
			}
			}
			return false;
		}
	}
	
	private final class PurchaseWebChromeClient extends UnityWebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// When a page finishes loading, the progress dialog is hidden 500 ms later through the
			// handler.
			if (progress > 0 && progress == 100) {
				final Message m = mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW, 0, 0);
				mHandler.sendMessageDelayed(m, 500);
			}
		}
	}
	
	private final class PurchaseWebViewClient extends UnityWebViewClient {
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The check stops show from being called again while the dialog is already visible.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			// URLs that start with the package name are never loaded as given; returning true
			// stops the WebView from loading them.
			if (url.startsWith(mPackageName)) {
				final Uri uri = Uri.parse(url);
				if (uri != null) {
					List<String> params = uri.getPathSegments();
					StringBuilder sb = new StringBuilder();
					// Segment 0 is skipped and the rest are joined with no separator, so
					// "<package>://h/cb/result.php?x=1" becomes "result.php"; the query is dropped
					// because it is not part of the path.
					for(int i = 1; i < params.size(); i++) {
						sb.append(params.get(i));
					}
					String redirect = String.format(Locale.ENGLISH, "http://www.example-shop.example/%s&PSKEY=%s&rand=%d", sb.toString(), mSession, RANDOM.nextInt(50000));
					Log(android.util.Log.DEBUG, "callback = " + sb.toString());
					mWebView.loadUrl(redirect);
				}
				handled = true;
			}
			return handled;
		}		
	}
	
	
}
