// Stand-in for the store app's billing service (not the store), bound for the billing intent as the
// device's store app would be. It answers unpaid: billing is supported for "inapp"; it sells only
// the products and owns only the purchases that a test's own call records; its purchase screen
// answers cancelled unless a test's own call makes it pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {
	/** Owned purchases are listed two to a page, with a continuation token for the rest. */
	private static final int PAGE_SIZE = 2;
	private static StandInStore sStore;

	private final Context mContext;
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private boolean mPays;

	public StandInStore(Context context) {
		mContext = context;
		sStore = this;
	}

	/** A test's own call: the store sells this product. */
	public void addProduct(String sku, String title, String price) throws JSONException {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("price", price).put("description", title).toString());
	}

	/** A test's own call: the user owns this product, bought with this payload; gives its data. */
	public String addPurchase(String sku, String payload) throws JSONException {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		mOwned.put(token, data);
		return data;
	}

	/** A test's own call: the purchase screen pays. */
	public void setPays(boolean pays) {
		mPays = pays;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		Bundle response = response(isBillingSupported(apiVersion, packageName, type));
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku)) {
			return response(4);
		}
		if (ownedToken(sku) != null) {
			return response(7);
		}
		Intent screen = new Intent(mContext, PurchaseScreen.class).putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle response = response(0);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		List<String> tokens = new ArrayList<String>(mOwned.keySet());
		int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int to = Math.min(from + PAGE_SIZE, tokens.size());
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String token : tokens.subList(from, to)) {
			data.add(mOwned.get(token));
			signatures.add(sign(mOwned.get(token)));
			items.add(productId(mOwned.get(token)));
		}
		Bundle response = response(0);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (to < tokens.size()) {
			response.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(to));
		}
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}

	private String ownedToken(String sku) {
		for (Map.Entry<String, String> owned : mOwned.entrySet()) {
			if (sku.equals(productId(owned.getValue()))) {
				return owned.getKey();
			}
		}
		return null;
	}

	private static String productId(String data) {
		try {
			return new JSONObject(data).getString("productId");
		} catch (JSONException e) {
			return null;
		}
	}

	/** The store's signature of a purchase's data: here a digest of it. */
	private static String sign(String data) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	/** The store's purchase screen: cancelled, unless the store pays. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent result = new Intent();
			if (sStore.mPays) {
				try {
					String data = sStore.addPurchase(getIntent().getStringExtra("sku"), getIntent().getStringExtra("payload"));
					setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
							.putExtra("INAPP_DATA_SIGNATURE", sign(data)));
				} catch (JSONException e) {
					setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 6));
				}
			} else {
				setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
			}
			finish();
		}
	}
}
