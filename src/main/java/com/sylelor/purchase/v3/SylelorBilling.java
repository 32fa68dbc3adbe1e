/*
 * Wraps the in-app billing service binder behind asynchronous requests that answer through Android
 * Messages. The object serves as the ServiceConnection, so mService is set only after
 * onServiceConnected, and every request needs that to have happened first. Each Request method
 * starts a new thread running one of the private runnables. A runnable calls the service, puts the
 * response code in Message.arg1 and a result holder in Message.obj, and sends the Message to its
 * target Handler. The caller's original obj is kept in the holder's own obj field.
 */
package com.sylelor.purchase.v3;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SylelorBilling implements ServiceConnection {

	private static final boolean DEBUG_ENABLED = false;

	/**
	 * Result holders hand the caller's original Message.obj back in their obj field, because the
	 * runnables overwrite Message.obj with the holder itself.
	 */
	public static class DetailResult {
		public Object obj;
		public ArrayList<SkuDetail> items;
	}
	public static class OwnedItemResult {
		public Object obj;
		public ArrayList<OwnedItem> items;
	}
	public static class PurchaseRequest {
		public Object obj;
		public PendingIntent intent;
	}
	public static class ConsumeResult {
		public Object obj;
		public String token;
	}
	/**
	 * The purchase JSON is parsed once in the constructor. Invalid JSON throws JSONException, and
	 * GetOwnedItemRunnable skips that purchase. The accessors use opt*, so a missing key gives ""
	 * or 0 instead of throwing.
	 */
	public static class OwnedItem {
		public String data;
		public String signature;
		public String item;
		private JSONObject mObj;
		public OwnedItem(String dat, String sig, String itm) throws JSONException {
			mObj = new JSONObject(dat);
			data = dat;
			signature = sig;
			// When the service sent no separate item id, the productId field of the purchase JSON
			// is used instead.
			item = (itm != null) ? itm : mObj.optString("productId");
		}
		public String orderId() {
			return mObj.optString("orderId");
		}
		public String packageName() {
			return mObj.optString("packageName");
		}
		public String productId() {
			return mObj.optString("productId");
		}
		public long purchaseTime() {
			return mObj.optLong("purchaseTime");
		}
		public int purchaseState() {
			return mObj.optInt("purchaseState");
		}
		public String developerPayload() {
			return mObj.optString("developerPayload");
		}
		public String purchaseToken() {
			return mObj.optString("purchaseToken");
		}
	}
	public static class SkuDetail {
		public String sku;
		private JSONObject mObj;
		/**
		 * The raw JSON string is kept in sku. Malformed JSON throws, and GetItemDetailRunnable
		 * drops that entry.
		 */
		public SkuDetail(String sk) throws JSONException {
			mObj = new JSONObject(sk);
			sku = sk;
		}
		public String productId() {
			return mObj.optString("productId");
		}
		public String type() {
			return mObj.optString("type");
		}
		public String price() {
			return mObj.optString("price");
		}
		public String title() {
			return mObj.optString("title");
		}
		public String description() {
			return mObj.optString("description");
		}
	}

	private static final String TAG = "SylelorBilling";

	/**
	 * DEBUG_ENABLED is false, so this returns at once and no logging happens. Levels other than
	 * the five listed are ignored even when logging is enabled.
	 */
	private static void Log(int level, String msg) {
		if (DEBUG_ENABLED == false) {
			return;
		}
		switch (level) {
			case Log.INFO:   Log.i(TAG, msg); break;
			case Log.DEBUG:  Log.d(TAG, msg); break;
			case Log.ERROR:  Log.e(TAG, msg); break;
			case Log.VERBOSE:Log.v(TAG, msg); break;
			case Log.WARN:   Log.w(TAG, msg); break;
		}
	}

	public final static String BILLING_ITEM_TYPE_INAPP = "inapp";
	public final static String BILLING_ITEM_TYPE_SUBS = "subs";

	public final static String BILLING_SERVICE_BIND_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
	private final static String BILLING_ITEM_ID_LIST = "ITEM_ID_LIST";
	private final static String BILLING_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	public final static String BILLING_RESPONSE_CODE = "RESPONSE_CODE";
	private final static String BILLING_RESPONSE_BUY_INTENT = "BUY_INTENT";
	private final static String BILLING_RESPONSE_DETAILS_LIST = "DETAILS_LIST";
	private final static String BILLING_RESPONSE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private final static String BILLING_RESPONSE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private final static String BILLING_RESPONSE_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public final static String BILLING_RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public final static String BILLING_RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private final static String BILLING_RESPONSE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/**
	 * Starting value of every response code. It stays -1 when the service call throws before a
	 * code is read.
	 */
	public final static int BILLING_RESPONSE_RESULT_UNKNOWN = -1;

	/**
	 * Written by the binder callbacks and read by the worker threads and isBillingSupported. It is
	 * null before connection and after disconnection.
	 */
	private IInAppBillingService mService;
	private final String mPackageName;

	public SylelorBilling(String packageName) {
		mPackageName = packageName;
		Log(Log.DEBUG, "Initializing SylelorBilling, " + "packagename = " + mPackageName);
	}
	/**
	 * Returns immediately and the result arrives later on msg's Handler. If msg is null, the work
	 * still runs but only logs.
	 */
	public void RequestItemDetail(ArrayList<String> productId, String type, Message msg) {
		new Thread(new GetItemDetailRunnable(productId, type, msg)).start();
	}
	public void RequestOwnedItems(String type, Message msg) {
		new Thread(new GetOwnedItemRunnable(type, msg)).start();
	}
	public void RequestPurchaseIntent(String productId, String type, String payload, Message msg) {
		new Thread(new PurchaseItemRunnable(productId, type, payload, msg)).start();
	}
	public void RequestConsumeItem(String purchaseToken, Message msg) {
		new Thread(new ConsumeItemRunnable(purchaseToken, msg)).start();
	}
	/**
	 * Runs synchronously on the caller's thread, unlike the Request methods. It returns -1 if the
	 * binder call fails. The 3 passed here and in the runnables is the API version argument of the
	 * AIDL methods.
	 */
	public int isBillingSupported(String type) {
		int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
		try {
			response_code = mService.isBillingSupported(3, mPackageName, type);
		} catch (RemoteException e) {
			Log(Log.ERROR, e.toString());
		}
		return response_code;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
		Log(Log.DEBUG, "in app billing service connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		Log(Log.DEBUG, "in app billing service disconnected");
	}

	private class GetItemDetailRunnable implements Runnable {

		private ArrayList<String> mItems;
		private Message mMessage;
		private String mType;

		public GetItemDetailRunnable(ArrayList<String> items, String type, Message msg) {
			mItems = items;
			mMessage = msg;
			mType = type;
		}

		@Override
		public void run() {

			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			DetailResult result = new DetailResult();
			result.items = new ArrayList<SkuDetail>();
			try {
				Bundle request_bundle = new Bundle();
				request_bundle.putStringArrayList(BILLING_ITEM_ID_LIST, mItems);
				Bundle response_bundle = mService.getSkuDetails(3, mPackageName, mType, request_bundle);
				// If the bundle has no response code, -1 is used instead of 0, so a missing code
				// is never treated as success.
				response_code = response_bundle.getInt(BILLING_RESPONSE_CODE,
						BILLING_RESPONSE_RESULT_UNKNOWN);
				if (response_code == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> skuList = response_bundle.getStringArrayList(BILLING_RESPONSE_DETAILS_LIST);
					// Entries that fail to parse are skipped, so items can be shorter than the
					// list of requested ids. On any non-OK code, items stays empty.
					for (String sku: skuList) {
						try {
							result.items.add(new SkuDetail(sku));
						} catch (JSONException e) {

						}
					}
				}
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code
				+ " got " + result.items.size() + " items detail.");

			if (mMessage == null) {
				return;
			}

			// The caller's obj is saved into the result before Message.obj is replaced. The
			// Handler recovers it as ((DetailResult) msg.obj).obj.
			result.obj = mMessage.obj;
			mMessage.arg1 = response_code;
			mMessage.obj = result;
			mMessage.sendToTarget();
		}
	}

	private class GetOwnedItemRunnable implements Runnable {

		private Message mMessage;
		private String mType;

		public GetOwnedItemRunnable(String type, Message msg) {
			mType = type;
			mMessage = msg;
		}

		@Override
		public void run() {

			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			OwnedItemResult result = new OwnedItemResult();
			result.items = new ArrayList<OwnedItem>();
			// Null asks for the first page. Each page may return a token for the next one. For
			// example, page one returns token t, the loop calls getPurchases again with t, page
			// two returns no token, and the loop ends with both pages' items.
			String continuation_token = null;
			try {
				do {
					Bundle response_bundle = mService.getPurchases(
							3, mPackageName, mType, continuation_token);
					// The single-argument getInt gives 0 when the key is absent, and 0 equals
					// RESULT_OK.
					response_code = response_bundle.getInt(BILLING_RESPONSE_CODE);
					if (response_code == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> purchase_items = response_bundle
								.getStringArrayList(BILLING_RESPONSE_ITEM_LIST);
						ArrayList<String> purchase_data = response_bundle
								.getStringArrayList(BILLING_RESPONSE_DATA_LIST);
						ArrayList<String> purchase_signature = response_bundle
								.getStringArrayList(BILLING_RESPONSE_SIGNATURE_LIST);
						continuation_token = response_bundle.getString(
								BILLING_RESPONSE_CONTINUATION_TOKEN);
						// The data, signature and item lists are read at the same index i, so
						// entry i of each describes one purchase.
						for (int i = 0; i < purchase_data.size(); ++i) {
							try {
								result.items.add(new OwnedItem(
										purchase_data.get(i),
										purchase_signature.get(i),
										purchase_items.get(i)));
							} catch (JSONException e) {
								//Can't parse product data
							}
						}
					} else {
						// stop paging on a failed page instead of requesting it again forever
						continuation_token = null;
					}
				} while (continuation_token != null);
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code
				+ " got " + result.items.size() + " owned items.");

			if (mMessage == null) {
				return;
			}

			result.obj = mMessage.obj;
			// arg1 holds the code of the last page requested, and items holds every item parsed
			// from all earlier OK pages.
			mMessage.arg1 = response_code;
			mMessage.obj = result;
			mMessage.sendToTarget();
		}
	}
	private class PurchaseItemRunnable implements Runnable {

		private String mType;
		private String mItem;
		private String mPayload;
		private Message mMessage;

		public PurchaseItemRunnable(String item, String type, String payload, Message msg) {
			mItem = item;
			mType = type;
			mPayload = payload;
			mMessage = msg;
		}

		@Override
		public void run() {

			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			PurchaseRequest request = new PurchaseRequest();
			try {
				Bundle buy_intent_bundle = mService.getBuyIntent(
						3, mPackageName, mItem, mType, mPayload);
				// The PendingIntent is stored only on an OK code. Otherwise request.intent stays
				// null and the caller must check arg1 before launching it.
				response_code = buy_intent_bundle.getInt(BILLING_RESPONSE_CODE);
				if (response_code == BILLING_RESPONSE_RESULT_OK) {
					request.intent = buy_intent_bundle.getParcelable(BILLING_RESPONSE_BUY_INTENT);
				}
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code
				+ ", productID = " + mItem + ", type = " + mType
				+ ", payload = " + mPayload);

			if (mMessage == null) {
				return;
			}

			request.obj = mMessage.obj;
			mMessage.arg1 = response_code;
			mMessage.obj = request;
			mMessage.sendToTarget();
		}
	}
	private class ConsumeItemRunnable implements Runnable {

		private int mDelay;
		private String mToken;
		private Message mMessage;

		public ConsumeItemRunnable(String token, Message msg) {
			mToken = token;
			mMessage = msg;
			// The delay is in milliseconds and is used only when the result is sent.
			mDelay = 1000;
		}

		@Override
		public void run() {

			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			try {
				response_code = mService.consumePurchase(
						3, mPackageName, mToken);
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code + " consumed token = " + mToken);

			if (mMessage == null) {
				return;
			}

			// A ConsumeResult is created only when there is a Message to carry it. The token is
			// copied in so the Handler knows which purchase the code belongs to.
			ConsumeResult result = new ConsumeResult();
			result.token = mToken;
			result.obj = mMessage.obj;
			mMessage.arg1 = response_code;
			mMessage.obj = result;
			if (mDelay > 0) {
				// The Message is posted through its target Handler with a delay of mDelay, so the
				// consume result arrives about one second after the service call returns. A delay
				// of 0 or less falls back to immediate delivery.
				mMessage.getTarget().sendMessageDelayed(mMessage, mDelay);
			} else {
				mMessage.sendToTarget();
			}
		}
	}
}
