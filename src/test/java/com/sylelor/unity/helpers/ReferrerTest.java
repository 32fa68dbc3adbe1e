/*
 * Checks how the app handles an install-referrer broadcast. Each case sends the broadcast through
 * the application and drains the main looper. It then reads what GSReferrerReceiver saved in the
 * package-named shared preferences, and which receivers it passed the intent on to. The first test
 * rewrites the receiver's meta-data through the package manager shadow, and that meta-data names
 * the receivers to forward to.
 */
package com.sylelor.unity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.sylelor.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install referrer, as the store's INSTALL_REFERRER broadcast reaches the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
	/**
	 * Intents that Forwarded has received. The list is static so that the receiver instance the
	 * framework creates can reach it, and it lasts between tests, so the test clears it before
	 * sending.
	 */
	static final List<Intent> FORWARDED = new ArrayList<Intent>();

	/**
	 * The receiver that the meta-data names as a forward target; it records every intent it gets.
	 */
	public static class Forwarded extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			FORWARDED.add(intent);
		}
	}

	private static void install(String referrer) {
		Host.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Broadcast delivery is queued on the main looper, so idling runs the receiver before the
		// asserts read what it did.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		// The preferences file the receiver writes: named after the package and private to it.
		return Host.app().getSharedPreferences(Host.app().getPackageName(), Context.MODE_PRIVATE);
	}

	@Test
	public void storesTheEncReferralAndForwardsToTheNamedReceivers() throws Exception {
		PackageManager pm = Host.app().getPackageManager();
		ActivityInfo info = pm.getReceiverInfo(new ComponentName(Host.app(), GSReferrerReceiver.class), PackageManager.GET_META_DATA);
		// Replaces any meta-data from the manifest, so that only these three keys decide
		// forwarding.
		info.metaData = new Bundle();
		// A class that does not exist; only one intent arrives, so this entry is skipped and does
		// not stop the others.
		info.metaData.putString("forward.missing", "com.example.Missing");
		info.metaData.putString("forward.analytics", Forwarded.class.getName());
		// This key lacks the forward. prefix, so it causes no second delivery even though it names
		// the same class.
		info.metaData.putString("other", Forwarded.class.getName());
		shadowOf(pm).addOrUpdateReceiver(info);
		FORWARDED.clear();

		// Worked example: decoded once, the referrer reads utm_source=ads&enc=a%2Bb&x=1, so enc is
		// a%2Bb, which is stored without a second decoding.
		install("utm_source%3Dads%26enc%3Da%252Bb%26x%3D1");
		assertEquals("a%2Bb", prefs().getString(GSReferrerReceiver.REFERRAL_URL, null));
		assertEquals(1, FORWARDED.size());
		// The forwarded intent carries the referrer extra exactly as it was sent, still encoded.
		assertEquals("utm_source%3Dads%26enc%3Da%252Bb%26x%3D1", FORWARDED.get(0).getStringExtra("referrer"));
	}

	@Test
	public void referrerWithoutEncStoresNothing() {
		// Neither encx=1 nor a bare enc with no = counts as the enc parameter, and a null referrer
		// is handled without throwing.
		install("utm_source=ads&encx=1&enc");
		install(null);
		assertNull(prefs().getString(GSReferrerReceiver.REFERRAL_URL, null));
	}
}
