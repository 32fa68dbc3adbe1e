/*
 * Launches a billing purchase PendingIntent on screen and passes its outcome back to the requester
 * through a Message. onCreate reads the PendingIntent and the Message from the starting Intent's
 * extras and starts the PendingIntent for a result. onActivityResult writes the result code and
 * the returned Intent into that Message and sends it to the Messenger in its replyTo. The activity
 * finishes in every path, so it exists only for the length of one purchase flow.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

public class InAppBillingProxyActivity extends Activity {

	public static final String IN_APP_BILLING_PROXT_RESULT_INTENT_EXTRA = 
			"com.sylelor.purchase.v3.in_app_billing_proxy_result_intent";
	public static final String IN_APP_BILLING_PROXY_RESULT_MESSAGE_EXTRA = 
			"com.sylelor.purchase.v3.in_app_billing_proxy_result_message";
	public static final String IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA =
			"com.sylelor.purchase.v3.in_app_billing_proxy_pending_intent";

	/**
	 * Passed to startIntentSenderForResult and checked again in onActivityResult, so only the
	 * result of the launched purchase flow is relayed.
	 */
	private static final int GOOGLE_IAB_REQUEST_CODE = 9439518;
	private Message mResultMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Without a PendingIntent there is nothing to launch, so the activity closes at once and
		// no reply is sent.
		if (!extras.containsKey(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA)) {
			finish();
			return;
		}

		PendingIntent pending_intent = 
				extras.getParcelable(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA);
		mResultMessage = extras.getParcelable(IN_APP_BILLING_PROXY_RESULT_MESSAGE_EXTRA);
		try {
			startIntentSenderForResult(
					pending_intent.getIntentSender(), 
					GOOGLE_IAB_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == GOOGLE_IAB_REQUEST_CODE 
				&& mResultMessage != null
				&& mResultMessage.replyTo != null) {

			// The result code goes in arg2 and the returned Intent goes in the data Bundle under
			// the result-intent key; the receiver reads both from the Message it gets.
			mResultMessage.arg2 = resultCode;
			mResultMessage.getData().putParcelable(
					IN_APP_BILLING_PROXT_RESULT_INTENT_EXTRA, intent);
			try {
				mResultMessage.replyTo.send(mResultMessage);
			} catch (RemoteException e) {
			}
		}
		finish();
	}
}
