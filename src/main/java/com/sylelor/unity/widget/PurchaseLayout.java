/*
 * Hosts a WebView purchase page inside a Unity game and connects it to Google Play in-app billing,
 * SMS verification-code autofill and Unity callback messages. startPurchase stores the session
 * parameters and posts INIT to a main-looper Handler. From then on, each step arrives as a Message
 * handled by PurchaseHandlerCallback: JavaScript commands from the page under the name "godgame",
 * billing replies from SylelorBilling, SMS results and popup closes. The callback either loads a
 * URL into mWebView or sends JSON to the Unity callback object. On INIT, owned items are queried
 * first, so a leftover purchase is posted to the server before the normal purchase page loads.
 */
package com.sylelor.unity.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

public final class PurchaseLayout extends UnityWebLayout {
	private static final boolean DEBUG = true;
	/**
	 * Supplies the rand or rnd query values, always in the range 0 to 49999, so that repeated URLs
	 * differ.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Matches a whole message containing a run of six or more digits with whitespace on both
	 * sides. For "code 123456 ok", group 1 is " 123456 ", and getFetSMSVerifyCode trims it to
	 * "123456". A code at the very start or end of the text, with no surrounding whitespace, does
	 * not match.
	 */
	private static final Pattern FET_SMS_PATTERN = Pattern
			.compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");
	/**
	 * Used with matches(), so the whole developer payload must be exactly one letter followed by
	 * digits. "A12345" passes; "12345" and "AB12" do not.
	 */
	private static final Pattern IAB_ORDER_PATTERN = Pattern
			.compile("\\p{Alpha}{1}([\\d]+)");
	/**
	 * Message what codes routed by PurchaseHandlerCallback; they must stay distinct from one
	 * another, or two cases would collide in its switch.
	 */
	private final static int SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW = 26216734;
	private final static int SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED = 294652190;
	private final static int SYLELOR_PURCHASE_MESSAGE_RELOAD = 311429406;
	private final static int SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM = 9439518;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER = 110102814;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY = 126880030;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP = 143657246;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE = 160434462;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS = 193988894;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT = 177211678;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY = 210766110;
	private final static int SYLELOR_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB = 227543326;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE = 244320542;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED = 261097758;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_START_PURCHASE = 76548382;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_GET_DETAIL = 59771166;
	private final static int SYLELOR_PURCHASE_MESSAGE_INIT = 328206622;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED = 42993950;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK = 93325598;
	private final static int SYLELOR_PURCHASE_MESSAGE_IAB_FINISHED = 277874974;
	/**
	 * Bundle keys that carry the success and failure URLs on the finish message handed to
	 * InAppBillingProxyActivity and read back in IAB_FINISHED.
	 */
	private static final String SYLELOR_PURCHASE_FAILED_URL_EXTRA = "com.sylelor.purchase.v3.url.failed";
	private static final String SYLELOR_PURCHASE_SUCCESS_URL_EXTRA = "com.sylelor.purchase.v3.url.success";
	private static final String PURCHASE_BASE_URL_DEFAULT = "http://www.purchase.example/mobile/bill.php?";
	/**
	 * Appends "game=" directly to the base, so the base must already end in "?" or "&", as the
	 * default does. The final %s is raw extra query text; when it is empty, as on reload, the URL
	 * ends in "&".
	 */
	private static final String PURCHASE_BASE_FORMAT = "%sgame=%d&drt=%s&go2Android=%s&bundleID=%s&version=%s&PSKEY=%s&deviceName=%s&payment_version=%d&payment_bits=%d&machineid=%s&lang=%s&rand=%d&%s";
	private static final String SMS_BROADCAST_PERMISSION = "android.permission.BROADCAST_SMS";
	private static final String PAYPAL_APPID = "PAYPAL_APP_ID_PLACEHOLDER";
	/**
	 * Adds "?rnd=", so the failure URL given by the page must not already carry a query string.
	 */
	private static final String PURCHASE_FAILED_FORMAT = "%s?rnd=%d&success=0&msg=%s";
	/**
	 * The priority of this filter is raised to Integer.MAX_VALUE in the static block.
	 */
	private static final IntentFilter SMS_INTENT_FILTER = new IntentFilter(
			"android.provider.Telephony.SMS_RECEIVED");
	/**
	 * 40dp converted to pixels with the system display metrics in the static block; used as popup
	 * side padding, with half of it at top and bottom.
	 */
	private static final int PopupWebLayoutPadding;

	/**
	 * Also serves as the ServiceConnection passed to bindService, so it must be unbound in
	 * onDetachedFromWindow.
	 */
	private SylelorBilling mBilling;
	private GSSMSReceiver mSMSReceiver;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	private String mBaseUrl;
	/**
	 * Base for post-purchase URLs; falls back to mBaseUrl when startPurchase gets null or empty.
	 */
	private String mBaseCallback;
	private String mPackageName;
	private String mVersionName;
	private String mSession;
	private String mDeviceReferenceToken;
	private String mUUId;
	private int mPaymentBits;
	private int mPaymentVersion;
	private int mGame;
	/**
	 * A value of 1 makes the drt query parameter "-1"; any other value leaves it empty.
	 */
	private int mNeedDrt;

	public PurchaseLayout(Context context) {
		super(context);
	}

	public PurchaseLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public PurchaseLayout(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	protected void initialize(Context context) {
		super.initialize(context);

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage("Loading...");

		// Exposes runOnAndroidJavaScript to page scripts under the name "godgame".
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");
		mPackageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mPackageName, 0);
			mVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to "1.0" so the version query parameter is never null.
			mVersionName = "1.0";
		}
		// WebView delivers JavaScript interface calls off the main thread, so every command is
		// routed through this main-looper handler before touching views.
		mHandler = new Handler(Looper.getMainLooper(),
				new PurchaseHandlerCallback());
		mBilling = new SylelorBilling(mPackageName);
		mSMSReceiver = new GSSMSReceiver();

		Intent service_intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the bind to the Play Store package; SylelorBilling receives the connection
		// callbacks.
		service_intent.setPackage("com.android.vending");
		context.bindService(service_intent, mBilling, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void setWebViewClients() {
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unbindService(mBilling);
		unregisterSMSReciever();
	}

	/**
	 * Returns true only when a popup existed and was removed, so it can be called whether or not a
	 * popup is open.
	 */
	private boolean closePopupWebView() {
		boolean ret = false;
		if (mWebViewPopupLayout != null) {
			removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			ret = true;
		}
		return ret;
	}

	private void unregisterSMSReciever() {
		try {
			getContext().unregisterReceiver(mSMSReceiver);
		} catch (IllegalArgumentException e) {

		}
	}

	public void startPurchase(String base_url, String base_callback,
			String session, String uuid, int need_drt, int game,
			int payment_version, int payment_bits, String callback_object,
			String callback_method) {
		// The work is posted as INIT rather than done here, so it runs on the main thread whatever
		// thread Unity calls from.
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

		if ((mBaseUrl == null) || (mBaseUrl.length() == 0)) {
			mBaseUrl = PURCHASE_BASE_URL_DEFAULT;
		}
		if ((mBaseCallback == null) || (mBaseCallback.length() == 0)) {
			mBaseCallback = mBaseUrl;
		}
		mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_INIT);
	}

	public void endPurchase() {
		// Posts EXIT_CONFIRM, which blanks the page and hides the layout.
		mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM);
	}

	private void handleGooglePurchaseResult(int resultCode, Intent data,
			String success_url, String failed_url) {
		// A missing RESPONSE_CODE extra reads as -1. Success requires both RESULT_OK and a
		// response of 0; anything else loads the failure page.
		int iab_result_code = data.getIntExtra("RESPONSE_CODE", -1);
		if ((resultCode == Activity.RESULT_OK) && (iab_result_code == 0)) {
			String signature_data = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE,
						new SylelorBilling.OwnedItem(signature_data, signature, null))
						.sendToTarget();
			} catch (JSONException e) {
				showInAppBillingErrorWebView(failed_url,
						Utility.GetCurrentLineNumber() + 1000000);
			}
		} else {
			showInAppBillingErrorWebView(failed_url,
					Utility.GetCurrentLineNumber() + iab_result_code);
		}
	}

	/**
	 * Returns null when the developer payload fails IAB_ORDER_PATTERN. Otherwise it returns the
	 * URL-encoded signed data and signature as a query fragment, which is appended to the purchase
	 * URL.
	 */
	private String iab(SylelorBilling.OwnedItem item) {
		Matcher m = IAB_ORDER_PATTERN.matcher(item.developerPayload());
		String ret = null;
		if (m.matches()) {
			String signature_data = item.data;
			String signature = item.signature;
			signature_data = Utility.URLEncode(signature_data);
			signature = Utility.URLEncode(signature);
			ret = String.format(Locale.ENGLISH,
					"v3_signedData=%s&v3_signature=%s", signature_data,
					signature);
		}
		return ret;
	}

	/**
	 * Builds failed_url?rnd=N&success=0&msg=M, where M is the encoded text from
	 * getGooglePurchaseResponse, and loads it into the main WebView.
	 */
	private void showInAppBillingErrorWebView(String failed_url, int response) {
		String url = String.format(Locale.ENGLISH, PURCHASE_FAILED_FORMAT,
				failed_url, RANDOM.nextInt(50000),
				getGooglePurchaseResponse(response));
		mWebView.loadUrl(url);
	}

	private void showInAppBillingErrorDialog(int response) {
		AlertDialog ad = mAlertDialogBuilder.create();
		Resources res = getContext().getResources();
		ad.setTitle("In App Billing Response");
		ad.setMessage(String.format(Locale.ENGLISH, "ErrorCode: %d", response));
		// A Message-based button sends that message when clicked, so pressing OK reloads the
		// purchase page.
		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				res.getString(android.R.string.ok),
				mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD));
		ad.show();
	}

	/**
	 * Gives readable text for codes 1, 3 and 4 and a generic "Billing Error" for all others, then
	 * URL-encodes the result so it fits the msg parameter.
	 */
	private String getGooglePurchaseResponse(int response) {
		String msg;
		switch (response) {
		case 1: // user canceled
			msg = String.format(Locale.ENGLISH, "User Canceled (%d)", response);
			break;
		case 3: // billing unavailable
			msg = String.format(Locale.ENGLISH,
					"Billing service unavailable. (%d)", response);
			break;
		case 4: // item unavailable
			msg = String.format(Locale.ENGLISH,
					"Billing item unavailable (%d)", response);
			break;
		default:
			msg = String.format(Locale.ENGLISH, "Billing Error: %d", response);
			break;
		}
		return Utility.URLEncode(msg);
	}

	private static String generatePurchaseUrl(String base, int game, int drt,
			String package_name, String version_name, String session,
			int payment_version, int payment_bits, String uuid, String append) {
		// The package name fills both go2Android and bundleID, the session becomes PSKEY and
		// deviceName is always "Android". lang comes from the system locale's language code.
		return String.format(Locale.ENGLISH, PURCHASE_BASE_FORMAT, base, game,
				(drt == 1) ? "-1" : "", package_name, package_name,
				version_name, session, "Android", payment_version,
				payment_bits, uuid, Resources.getSystem().getConfiguration().locale.getLanguage(),
				RANDOM.nextInt(50000), append);
	}

	private static String getFetSMSVerifyCode(String msg) {
		Matcher m = FET_SMS_PATTERN.matcher(msg);
		String match = null;
		if (m.matches()) {
			match = m.group(1);
		}
		// Returns null when the message contains no qualifying digit run.
		return (match != null) ? match.trim() : null;
	}

	private static void Log(int priority, String msg) {
		Log.println(priority, "PurchaseHelper", msg);
	}

	/**
	 * Carries the page's success and failure URLs, product id and payload through the billing
	 * request until START_PURCHASE and IAB_FINISHED need them.
	 */
	private static final class AndroidPaymentParam {
		public String successUrl;
		public String failUrl;
		public String productId;
		public String payload;

		public AndroidPaymentParam(String successUrl, String failUrl,
				String productId, String payload) {
			this.successUrl = successUrl;
			this.failUrl = failUrl;
			this.productId = productId;
			this.payload = payload;
		}
	}

	private final class GSPurchaseJSInterface {
		public GSPurchaseJSInterface() {
		}

		/**
		 * Expects JSON with a "cmd" key plus command-specific fields. Each command only posts a
		 * Message; malformed JSON, missing fields and unknown commands are dropped without effect.
		 */
		public void runOnAndroidJavaScript(String param) {
			try {
				JSONObject obj = new JSONObject(param);
				String cmd = obj.getString("cmd");
				if (DEBUG) {
					Log(Log.DEBUG, "jscmd = " + obj.toString());
				}
				if (cmd.equals("browser")) {
					String url = obj.getString("url");
					// Appended with "&", so the page must send a URL that already has a query
					// string.
					url = String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d",
							url, mSession, RANDOM.nextInt(50000));
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER, url)
							.sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					String gmoney = obj.getString("gmoney").trim();
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY, gmoney)
							.sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String body = obj.getString("body");
					String phone = obj.getString("phone");
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(
							String.format(Locale.ENGLISH, "smsto:%s", phone)))
							.putExtra("sms_body", body).putExtra(
									"compose_mode", true);
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP, i)
							.sendToTarget();
				} else if (cmd.equals("android_payment")) {
					AndroidPaymentParam param2 = new AndroidPaymentParam(
							obj.getString("ret_url"), obj.getString("fail_url"),
							obj.getString("productId"), obj.getString("payload"));
					// Checked synchronously here; the result travels in arg1, and 0 means
					// supported.
					int result = mBilling.isBillingSupported("inapp");
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB,
							result, 0, param2).sendToTarget();
				} else if (cmd.equals("consume_purchase")) {
					String purchase_token = obj.getString("token");
					// After a successful consume, CONSUME_OK re-queries owned items with arg2 0.
					// If items remain, the first one is then posted to the server through
					// POST_PURCHASE.
					mBilling.RequestConsumeItem(purchase_token,
							mHandler.obtainMessage(
									SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK,
									purchase_token));
				} else if (cmd.equals("del_purchase")) {
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE)
							.sendToTarget();
				} else if (cmd.equals("request_drt")) {
					String drt_url = obj.getString("return");
					// Shows the progress dialog first, then waits 500 ms before reading the GCM
					// registration id and loading drt_url with it appended.
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW,
							1 /* show */, 0).sendToTarget();
					mHandler.sendMessageDelayed(mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT,
							drt_url), 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
					String callback = obj.getString("url");
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS,
							callback).sendToTarget();
				} else if (cmd.equals("go_play")) {
					mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY)
							.sendToTarget();
				}
			} catch (JSONException e) {

			}
		}
	}

	private final class PurchaseHandlerCallback implements
			Handler.Callback {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			// Blanking the page stops any running scripts before the layout is hidden.
			case SYLELOR_PURCHASE_MESSAGE_EXIT_CONFIRM:
				mWebView.loadUrl("about:blank");
				setVisibility(View.GONE);
				break;
			case SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW:
				// arg1 nonzero shows the progress dialog; 0 dismisses it.
				if (message.arg1 != 0) {
					mProgressDialog.show();
				} else {
					mProgressDialog.dismiss();
				}
				break;
			case SYLELOR_PURCHASE_MESSAGE_INIT:
				setVisibility(View.VISIBLE);
				// The purchase page is not loaded yet; INIT_GET_OWNED decides between reporting a
				// pending purchase and a plain reload.
				mBilling.RequestOwnedItems("inapp",
						mHandler
								.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED));
				break;
			case SYLELOR_PURCHASE_MESSAGE_RELOAD: {
				// Drops back history so pressing back cannot return to pages from an earlier
				// session.
				mWebView.clearHistory();
				String reload_url = generatePurchaseUrl(mBaseUrl, mGame,
						mNeedDrt, mPackageName, mVersionName, mSession,
						mPaymentVersion, mPaymentBits, mUUId, "");
				if (DEBUG) {
					Log(Log.DEBUG, "reload base url = " + mBaseUrl);
				}
				mWebView.loadUrl(reload_url);
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_BROWSER:
				mWebView.loadUrl((String) message.obj);
				break;
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_SET_MONEY:
				try {
					JSONObject obj = new JSONObject();
					obj.putOpt("result", "set_money");
					obj.putOpt("value", message.obj);
					SendUnityMessage(mCallbackObject, mCallbackMethod,
							obj.toString());
				} catch (JSONException e) {
				}
				break;
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_SMSAPP:
				try {
					// Starts the SMS composer from Unity's current activity; a device without a
					// handler gets an explanatory dialog instead.
					UnityPlayer.currentActivity
							.startActivity((Intent) message.obj);
				} catch (ActivityNotFoundException e) {
					AlertDialog ad = mAlertDialogBuilder.create();
					Resources res = getContext().getResources();
					ad.setMessage("Your device does not support messaging.");
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, res
							.getString(android.R.string.ok),
							(Message) null);
					ad.show();
				}
				break;
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT:
				mDeviceReferenceToken = GCMRegistrar.getRegistrationId(getContext());
				// The registration id is appended raw to the URL supplied by the page.
				mWebView.loadUrl(String.format(Locale.ENGLISH, "%s%s", message.obj, mDeviceReferenceToken));
				break;
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE:
				unregisterSMSReciever();
				break;
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS: {
				String fet_callback = (String) message.obj;
				// The receiver is given a reply message carrying the callback URL. Registering
				// with the BROADCAST_SMS permission accepts only broadcasts from senders holding
				// it.
				mSMSReceiver.setSMSMessage(mHandler.obtainMessage(
						SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED, fet_callback));
				getContext().registerReceiver(mSMSReceiver, SMS_INTENT_FILTER,
						SMS_BROADCAST_PERMISSION, null);
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_SMS_RECEIVED: {
				try {
					String callback = (String) message.obj;
					String sms_data = message.getData().getString(
							"com.sylelor.purchase.sms.result");
					// Expects a JSON array of objects with a "body" field. The first body with a
					// code loads callback plus code; this break leaves only the loop.
					JSONArray sms_array = new JSONArray(sms_data);
					for (int i = 0; i < sms_array.length(); ++i) {
						JSONObject sms_obj = sms_array.optJSONObject(i);
						if (sms_obj != null) {
							String verifycode = getFetSMSVerifyCode(sms_obj
									.optString("body"));
							if (verifycode != null) {
								mWebView.loadUrl(String.format(Locale.ENGLISH,
										"%s%s", callback, verifycode));
								break;
							}
						}
					}
				} catch (JSONException e) {
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED: {
				SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult) message.obj;
				// arg1 0 means the query succeeded. Only the first owned item is offered; its
				// POST_PURCHASE message is sent when the user confirms the dialog. No items, or a
				// failed query, goes straight to reload.
				if (message.arg1 == 0) {
					if (result.items.size() > 0) {
						Resources res = getContext().getResources();
						Message m = mHandler
								.obtainMessage(
										SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE,
										result.items.get(0));
						AlertDialog ad = mAlertDialogBuilder.create();
						ad.setTitle("You have an incomplete transaction which will be processed hereafter.");
						ad.setButton(DialogInterface.BUTTON_POSITIVE,
								res.getString(android.R.string.ok), m);
						ad.show();
					} else {
						mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD)
								.sendToTarget();
					}
				} else {
					mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD)
							.sendToTarget();
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_GET_DETAIL: {
				// Only logs each SKU detail; nothing is sent to the page.
				if (message.arg1 == 0) {
					SylelorBilling.DetailResult result = (SylelorBilling.DetailResult) message.obj;
					for (SylelorBilling.SkuDetail detail : result.items) {
						Log(Log.DEBUG, String.format(Locale.TAIWAN, "%s (%s) - %s %s - %s", detail.title(), detail.productId(), detail.type(), detail.price(), detail.description()));
					}
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB:
				AndroidPaymentParam param = (AndroidPaymentParam) message.obj;
				// arg1 holds the isBillingSupported result. The whole param rides on the reply as
				// result.obj, so START_PURCHASE can read its URLs back.
				if (message.arg1 == 0) {
					mBilling.RequestPurchaseIntent(param.productId,
							"inapp", param.payload,
							mHandler.obtainMessage(
									SYLELOR_PURCHASE_MESSAGE_IAB_START_PURCHASE,
									message.obj));
				} else {
					showInAppBillingErrorWebView(param.failUrl, message.arg1);
				}
				break;
			case SYLELOR_PURCHASE_MESSAGE_IAB_START_PURCHASE: {
				SylelorBilling.PurchaseRequest result = (SylelorBilling.PurchaseRequest) message.obj;
				AndroidPaymentParam param2 = (AndroidPaymentParam) result.obj;
				// On 0, the pending intent and a finish message addressed to mHandler through a
				// Messenger go to InAppBillingProxyActivity. That activity's reply arrives as
				// IAB_FINISHED with the two URLs in its bundle.
				if (message.arg1 == 0) {
					try {
						Message finish_msg = mHandler
								.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_FINISHED);
						Bundle bundle = finish_msg.getData();
						bundle.putString(SYLELOR_PURCHASE_SUCCESS_URL_EXTRA, param2.successUrl);
						bundle.putString(SYLELOR_PURCHASE_FAILED_URL_EXTRA, param2.failUrl);
						finish_msg.replyTo = new Messenger(mHandler);
						Intent intent = new Intent(UnityPlayer.currentActivity, InAppBillingProxyActivity.class);
						intent.putExtra("com.sylelor.purchase.v3.in_app_billing_proxy_pending_intent", result.intent);
						intent.putExtra("com.sylelor.purchase.v3.in_app_billing_proxy_result_message", finish_msg);
						UnityPlayer.currentActivity.startActivity(intent);
					} catch (Exception e) {
						Log(Log.ERROR, e.getLocalizedMessage());
					}
				} else if (message.arg1 == 7) { // item already owned
					// Response 7 means the item is already owned. The query uses arg2 0, so the
					// first owned item is posted to the server rather than bought again.
					mBilling.RequestOwnedItems(
							"inapp",
							mHandler.obtainMessage(SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED));
				} else {
					showInAppBillingErrorWebView(param2.failUrl, message.arg1);
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED: {
				// With no owned items nothing happens. arg2 0 posts the first item. A nonzero arg2
				// consumes the first item, and CONSUME_OK then re-queries with the same arg2,
				// looping until none remain or a consume fails.
				if (message.arg1 == 0) {
					SylelorBilling.OwnedItemResult owned_result = (SylelorBilling.OwnedItemResult) message.obj;
					if (owned_result.items.size() > 0) {
						if (message.arg2 == 0) {
							mHandler.obtainMessage(
									SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE,
									owned_result.items.get(0)).sendToTarget();
						} else {
							SylelorBilling.OwnedItem item = owned_result.items.get(0);
							mBilling.RequestConsumeItem(
									item.purchaseToken(),
									mHandler.obtainMessage(
											SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK,
											0, message.arg2));
						}
					}
				} else {
					showInAppBillingErrorDialog(message.arg1);
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_CONSUME_OK: {
				// Only a successful consume (arg1 0) continues the owned-items loop; failures stop
				// silently.
				if (message.arg1 == 0) {
					mBilling.RequestOwnedItems(
							"inapp",
							mHandler.obtainMessage(
									SYLELOR_PURCHASE_MESSAGE_IAB_GET_OWNED, 0,
									message.arg2));
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_POST_PURCHASE: {
				SylelorBilling.OwnedItem item = (SylelorBilling.OwnedItem) message.obj;
				// Null means the payload did not match. The error dialog then reports the value
				// from Utility.GetCurrentLineNumber() plus 1000000, and its OK button reloads the
				// page.
				String paypal_data = iab(item);
				if (paypal_data != null) {
					// Uses mBaseCallback rather than mBaseUrl and appends the signed-data query
					// built by iab.
					String post_url = PurchaseLayout.generatePurchaseUrl(mBaseCallback, mGame, mNeedDrt, mPackageName, mVersionName, mSession, mPaymentVersion, mPaymentBits, mUUId, paypal_data);
					if (DEBUG) {
						Log(Log.DEBUG, "post_purchase base url = " + mBaseCallback);
					}
					mWebView.loadUrl(post_url);
				} else {
					showInAppBillingErrorDialog(Utility.GetCurrentLineNumber() + 1000000);
				}
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_IAB_FINISHED:{
				Bundle bundle = message.getData();
				// arg2 carries the activity result code and the bundle carries the result Intent,
				// as placed there by whoever replies through the Messenger.
				int result_code = message.arg2;
				String failed_url = bundle.getString(SYLELOR_PURCHASE_FAILED_URL_EXTRA);
				String success_url = bundle.getString(SYLELOR_PURCHASE_SUCCESS_URL_EXTRA);
				Intent intent = (Intent) bundle.getParcelable("com.sylelor.purchase.v3.in_app_billing_proxy_result_intent");
				handleGooglePurchaseResult(result_code, intent, success_url, failed_url);
				break;
			}
			case SYLELOR_PURCHASE_MESSAGE_JSCMD_GO_PLAY:
				try {
					JSONObject obj = new JSONObject();
					obj.putOpt("result", "go_play");
					SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
				} catch (JSONException e) {
				}
				break;
			default:
				// Returning false leaves unknown codes to the Handler's own handleMessage.
				return false;
			}
			return true;
		}
	}

	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Stays indeterminate until the chrome client reports nonzero progress.
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
			if (url.startsWith(mPackageName)) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					List<String> params = uri.getPathSegments();
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < params.size(); ++i) {
						sb.append(params.get(i));
					}
					String callback_url = String.format(Locale.ENGLISH,
							"http://www.purchase.example/%s&PSKEY=%s&rand=%d",
							sb.toString(), mSession, RANDOM.nextInt(50000));
					if (DEBUG) {
						Log(Log.DEBUG, "callback path = " + sb.toString());
					}
					mWebView.loadUrl(callback_url);
				}
				ret = true;
			}
			return ret;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load.
			handler.cancel();
		}
	}

	private final class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progress > 0) {
				// At 100 a dismiss is scheduled 500 ms later; until then every progress callback
				// re-shows the dialog if it is hidden.
				if (progress == 100) {
					Message m = mHandler.obtainMessage(
							SYLELOR_PURCHASE_MESSAGE_PROGRESS_SHOW,
							0, 0);
					mHandler.sendMessageDelayed(m, 500);
				}
				mProgressBar.setIndeterminate(false);
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			mProgressBar.setProgress(progress);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// Only one popup exists at a time; a new window replaces the old one.
			closePopupWebView();
			mWebViewPopupLayout = new WebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(PopupWebLayoutPadding,
					PopupWebLayoutPadding / 2, PopupWebLayoutPadding,
					PopupWebLayoutPadding / 2);
			mWebViewPopupLayout.setWebViewTransport(
					(WebView.WebViewTransport) resultMsg.obj,
					new View.OnClickListener() {
						@Override
						public void onClick(View close) {
							closePopupWebView();
						}
					});
			addView(mWebViewPopupLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Sending resultMsg hands the popup's WebView back to the opener; returning true
			// reports the window as created.
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView view) {
			// Closing a script window reloads the main purchase page.
			mHandler.sendEmptyMessage(SYLELOR_PURCHASE_MESSAGE_RELOAD);
		}
	}

	static {
		// Maximum priority puts this receiver ahead of lower-priority receivers for ordered SMS
		// broadcasts.
		SMS_INTENT_FILTER.setPriority(Integer.MAX_VALUE);
		PopupWebLayoutPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40,
				Resources.getSystem().getDisplayMetrics());
	}
}
