package com.sylelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.StandInStore;
import com.sylelor.purchase.v3.InAppBillingProxyActivity;
import com.sylelor.unity.helpers.UnityMainActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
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
		return bind(new StandInStore(app()));
	}

	public static StandInStore bind(StandInStore store) {
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StandInStore.class.getName()), store);
		return store;
	}

	/** The push server's broadcast, delivered to the app's receiver, which starts the app's service. */
	public static Service push(Intent broadcast) throws ClassNotFoundException {
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(broadcast.addCategory(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app()).getNextStartedService();
		Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(type, service).create().startCommand(0, 1).get();
	}

	/** Android's part in a store purchase: it starts the proxy activity, the store's screen, and returns its answer. */
	public static void purchaseScreen() {
		idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Activity proxy = Robolectric.buildActivity(InAppBillingProxyActivity.class, shadowOf(app()).getNextStartedActivity()).create().get();
		Activity screen = Robolectric.buildActivity(StandInStore.PurchaseScreen.class, shadowOf(app()).getNextStartedActivity()).create().get();
		shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The page calls a JavaScript interface of the web view; the main thread runs what it posts. */
	public static void js(WebView page, String name, String method, String argument) {
		try {
			Object bridge = shadowOf(page).getJavascriptInterface(name);
			Method call = bridge.getClass().getMethod(method, String.class);
			call.setAccessible(true);
			call.invoke(bridge, argument);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The telephony stack's SMS_RECEIVED broadcast, sent with its permission, with the SMS-DELIVER PDUs of from and body pairs (digits and plain letters). */
	public static void sms(String... fromAndBody) {
		Object[] pdus = new Object[fromAndBody.length / 2];
		for (int i = 0; i < pdus.length; i++) {
			String from = fromAndBody[2 * i].replace("+", ""), body = fromAndBody[2 * i + 1];
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x91 }, 0, 4);
			for (int d = 0; d < from.length(); d += 2) {
				pdu.write((d + 1 < from.length() ? from.charAt(d + 1) - '0' : 0xF) << 4 | from.charAt(d) - '0');
			}
			pdu.write(new byte[] { 0, 0, 0x62, 0x21, 0x71, 0x01, 0, 0, 0, (byte) body.length() }, 0, 10);
			int bits = 0, septets = 0;
			for (char c : body.toCharArray()) {
				septets |= c << bits;
				for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) {
					pdu.write(septets);
				}
			}
			if (bits > 0) {
				pdu.write(septets);
			}
			pdus[i] = pdu.toByteArray();
		}
		shadowOf(app()).grantPermissions("android.permission.BROADCAST_SMS");
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages Unity received, as object.method(message). */
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper, its clock passing, until the condition holds, while other threads do their part. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
