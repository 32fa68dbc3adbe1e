/*
 * Turns each incoming SMS broadcast into a JSON array of sender, body and timestamp. It hands that
 * array once to the Message given by setSMSMessage.
 */
package com.sylelor.unity.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSSMSReceiver extends BroadcastReceiver {
	public static final String ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String SYLELOR_PURCHASE_SMS_RESULT_EXTRA = "com.sylelor.purchase.sms.result"; 
	
	private static final String ANDROID_SMS_EXTRA_KEY = "pdus";
	
	/**
	 * One-shot reply target, cleared after sending; later SMS are parsed but discarded until
	 * setSMSMessage is called again.
	 */
	private Message mMessage;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED.equals(action)) {
			Bundle extra = intent.getExtras();

			if (extra != null) {
				Object pdus[] = (Object[])extra.get(ANDROID_SMS_EXTRA_KEY);
				
				if (pdus != null) {
					JSONArray array = new JSONArray();

					// Makes one object per PDU, so a message that arrives as two PDUs gives two
					// entries; an entry that fails to serialize is skipped.
					for (Object pdu : pdus) {
						SmsMessage sms = SmsMessage.createFromPdu((byte[])pdu);
						
						try {
							JSONObject obj = new JSONObject();
							obj.put("from", sms.getOriginatingAddress());
							obj.put("body", sms.getMessageBody());
							obj.put("time", sms.getTimestampMillis());
							
							array.put(obj);
						} catch (JSONException e) {
							
						}
					}
					
					// The array string goes into the Message's own data bundle before it is sent
					// to its target.
					if (this.mMessage != null) {
						Bundle result = this.mMessage.getData();
						result.putString(GSSMSReceiver.SYLELOR_PURCHASE_SMS_RESULT_EXTRA, array.toString());
						
						this.mMessage.sendToTarget();
						this.mMessage = null;
					}
				}
			}
		}
	}
	
	public void setSMSMessage(Message message) {
		this.mMessage = message;
	}
}
