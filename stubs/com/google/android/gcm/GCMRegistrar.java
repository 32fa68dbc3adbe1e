// Stand-in for the push service's client library (not the push service). register sends the
// registration request to the device's push service; its answer comes back as a broadcast to the
// app's GCMBroadcastReceiver, and GCMBaseIntentService stores the registration id it carries.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

public final class GCMRegistrar {
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/** Throws when the device has no push service. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
		}
	}

	/** Throws when the app does not declare the permission that its push messages are sent with. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.permissions != null) {
				for (PermissionInfo declared : info.permissions) {
					if (permission.equals(declared.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		throw new IllegalStateException("Application does not define permission " + permission);
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	private GCMRegistrar() {
	}
}
