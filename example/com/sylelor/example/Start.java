/*
 * Runs the plug-in end to end under Robolectric. It launches the entry activity with the package's
 * launch intent, then builds whatever activity that entry started. It binds a StandInStore as the
 * service for the billing bind intent, opens a PurchaseDialog on the game activity and waits for
 * the dialog's web view to load a page. Each step needs the one before: the dialog takes the game
 * activity as its context, and the store must be bound before startPurchase runs.
 */
package com.sylelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.StandInStore;
import com.sylelor.unity.helpers.UnityEntryActivity;
import com.sylelor.unity.widget.PurchaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plug-in in its host. Robolectric plays the device: it launches the app as the launcher does,
 * and binds the stand-in store for the billing intent. Then, as a game's script would, it opens the
 * purchase dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity entry = Robolectric.buildActivity(UnityEntryActivity.class, launch).setup().get();
		// The game activity's class is read from the intent the entry activity started rather than
		// named here, so the test follows whatever target the entry picks.
		Intent started = shadowOf(entry).getNextStartedActivity();
		Activity game = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		System.out.println("launched: " + game.getClass().getName());

		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StandInStore.class.getName()), new StandInStore(app));

		PurchaseDialog dialog = new PurchaseDialog(game);
		dialog.startPurchase("", "", "session-0042", "device-0001", 0, 7, 3, 1, "Shop", "OnPurchase");
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Each pass runs queued main-looper work and then sleeps 10 ms, until the page has loaded
		// a URL or 5 seconds pass; a null URL printed below means nothing loaded in time.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(page).getLastLoadedUrl() == null
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("purchase page: " + shadowOf(page).getLastLoadedUrl());
	}
}
