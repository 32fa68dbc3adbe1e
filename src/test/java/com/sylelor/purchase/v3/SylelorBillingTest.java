/*
 * Tests SylelorBilling against a StandInStore bound through Robolectric. Each request is handed a
 * Message from a main-looper Handler, and the test idles the main looper until the reply arrives,
 * then checks its arg1 code and result object. One test drives detail, purchase-intent, owned-item
 * and consume requests against a stocked store. The other checks that a client never bound still
 * replies, with code -1.
 */
package com.sylelor.purchase.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.StandInStore;
import com.sylelor.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billing client, bound to the store's billing service as the purchase flow binds it. */
@RunWith(RobolectricTestRunner.class)
public class SylelorBillingTest {
	private final List<Message> answers = new ArrayList<Message>();
	/**
	 * Each delivered message is copied with Message.obtain, because the looper recycles the
	 * original after dispatch and its fields would be cleared.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), m -> answers.add(Message.obtain(m)));

	private Message answer(Runnable request) {
		// The count is taken before the request so that only a reply added afterwards ends the
		// wait; the first new message is returned, and idleUntil fails after 5 seconds if none
		// comes.
		int before = answers.size();
		request.run();
		Host.idleUntil(() -> answers.size() > before);
		return answers.get(before);
	}

	private static SylelorBilling bind() {
		SylelorBilling billing = new SylelorBilling(Host.app().getPackageName());
		Host.app().bindService(new Intent(SylelorBilling.BILLING_SERVICE_BIND_INTENT).setPackage("com.android.vending"),
				billing, Context.BIND_AUTO_CREATE);
		// An always-true condition makes idleUntil run the main looper once for 10 ms, giving the
		// posted service-connection callback a chance to run before the first request.
		Host.idleUntil(() -> true);
		return billing;
	}

	@Test
	public void eachRequestAnswersWithTheStoresResponse() throws Exception {
		StandInStore store = Host.store();
		store.addProduct("gold", "Gold", "$1");
		store.addProduct("gems", "Gems", "$2");
		SylelorBilling billing = bind();
		assertEquals(0, billing.isBillingSupported("inapp"));
		assertEquals(3, billing.isBillingSupported("subs"));

		// The unknown id "none" is left out of the answer, so only "gold" comes back; the "d" set
		// as the message's obj is handed back in details.obj.
		Message detail = answer(() -> billing.RequestItemDetail(new ArrayList<String>(Arrays.asList("gold", "none")), "inapp", handler.obtainMessage(1, "d")));
		SylelorBilling.DetailResult details = (SylelorBilling.DetailResult) detail.obj;
		assertEquals(0, detail.arg1);
		assertEquals("d", details.obj);
		assertEquals(1, details.items.size());
		assertEquals("$1", details.items.get(0).price());

		Message buy = answer(() -> billing.RequestPurchaseIntent("gold", "inapp", "A1", handler.obtainMessage(2)));
		assertEquals(0, buy.arg1);
		assertNotNull(((SylelorBilling.PurchaseRequest) buy.obj).intent);

		store.addPurchase("gold", "A1");
		store.addPurchase("gems", "A2");
		store.addPurchase("gems", "A3");
		assertEquals("already owned", 7, answer(() -> billing.RequestPurchaseIntent("gold", "inapp", "A4", handler.obtainMessage(2))).arg1);
		Message owned = answer(() -> billing.RequestOwnedItems("inapp", handler.obtainMessage(3)));
		List<SylelorBilling.OwnedItem> items = ((SylelorBilling.OwnedItemResult) owned.obj).items;
		// Three purchases were added, and the third, "gems" with payload "A3", is expected at
		// index 2, so the list keeps the order the store added them in.
		assertEquals("every page", 3, items.size());
		assertEquals("A3", items.get(2).developerPayload());
		assertEquals("gems", items.get(2).item);

		String token = items.get(0).purchaseToken();
		Message consumed = answer(() -> billing.RequestConsumeItem(token, handler.obtainMessage(4)));
		assertEquals(0, consumed.arg1);
		assertEquals(token, ((SylelorBilling.ConsumeResult) consumed.obj).token);
		// The first consume answered 0, so the same token a second time is expected to answer 8.
		assertEquals("not owned", 8, answer(() -> billing.RequestConsumeItem(token, handler.obtainMessage(4))).arg1);
	}

	@Test
	public void unboundStoreAnswersUnknown() {
		SylelorBilling billing = new SylelorBilling(Host.app().getPackageName());
		// No bindService call is made here, yet each request is still answered, with -1, instead
		// of leaving the caller waiting.
		assertEquals(-1, answer(() -> billing.RequestOwnedItems("inapp", handler.obtainMessage(3))).arg1);
		assertEquals(-1, answer(() -> billing.RequestPurchaseIntent("gold", "inapp", "A1", handler.obtainMessage(2))).arg1);
	}
}
