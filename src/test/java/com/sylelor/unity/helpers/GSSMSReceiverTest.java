/*
 * Registers a GSSMSReceiver for the SMS-received action, hands it a Message from a main-looper
 * handler, and sends two broadcasts through Host.sms. The first broadcast, with two PDUs, must
 * arrive as a single JSON array of from, body and time entries. The handler must see exactly one
 * result, though a second broadcast follows.
 */
package com.sylelor.unity.helpers;

import static org.junit.Assert.assertEquals;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.sylelor.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMS capture: the PDUs of an SMS_RECEIVED broadcast reach the waiting message once, as JSON. */
@RunWith(RobolectricTestRunner.class)
public class GSSMSReceiverTest {
	@Test
	public void pdusReachTheWaitingMessageAsJson() throws Exception {
		List<String> results = new ArrayList<String>();
		// Each dispatched message contributes the string stored under
		// SYLELOR_PURCHASE_SMS_RESULT_EXTRA in its data bundle.
		Handler handler = new Handler(Looper.getMainLooper(), m -> results.add(m.getData().getString(GSSMSReceiver.SYLELOR_PURCHASE_SMS_RESULT_EXTRA)));
		GSSMSReceiver receiver = new GSSMSReceiver();
		receiver.setSMSMessage(handler.obtainMessage());
		Host.app().registerReceiver(receiver, new IntentFilter(GSSMSReceiver.ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED));

		Host.sms("+15551234", "Hi there", "+4479", "Code 123456");
		// This later broadcast must not reach the handler, which the count of one below checks.
		Host.sms("+15551234", "again");
		assertEquals(1, results.size());
		JSONArray array = new JSONArray(results.get(0));
		assertEquals(2, array.length());
		JSONObject first = array.getJSONObject(0);
		assertEquals("+15551234", first.getString("from"));
		assertEquals("Hi there", first.getString("body"));
		assertEquals("Code 123456", array.getJSONObject(1).getString("body"));
		assertEquals(true, first.getLong("time") > 0);
	}
}
