package com.sylelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.sylelor.unity.helpers.UnityMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part in the tests: the game's activity, the device's store, and what Unity received. */
public final class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The game's activity, started as the launcher's entry activity starts it. */
	public static Activity game() {
		return Robolectric.buildActivity(UnityMainActivity.class).setup().get();
	}

	/** Binds the stand-in store for the billing intent, as the device's store app would be. */
	public static StandInStore store() {
		StandInStore store = new StandInStore(app());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StandInStore.class.getName()), store);
		return store;
	}

	/** The messages Unity received, as object.method(message). */
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds, while other threads do their part. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.yield();
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	private Host() {
	}
}
