/*
 * Runs the shared PurchaseFlow tests against PurchaseDialog, whose page is the first child of the
 * dialog's content view, and adds a test of the dialog's own browser command, back key and
 * closing.
 */
package com.sylelor.unity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.sylelor.Host;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase dialog. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest extends PurchaseFlow {
	private PurchaseDialog dialog;

	@Override
	WebView create() {
		// game is set by PurchaseFlow's launch method, so create runs only inside a test.
		dialog = new PurchaseDialog(game);
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Override
	void startPurchase(String base, String callback, int drt) {
		// Fixed values: session s-1, machine u-1, game 7, payment version 3, payment bits 1, and
		// Shop.OnPurchase as the Unity target. PurchaseFlow builds its expected URLs and messages
		// from them.
		dialog.startPurchase(base, callback, "s-1", "u-1", drt, 7, 3, 1, "Shop", "OnPurchase");
	}

	@Override
	String shop() {
		return "http://www.example-shop.example/";
	}

	@Test
	public void browserAddsTheSessionOnPurchaseHostsOnly_backTellsUnity_endCloses() {
		open();
		// A URL on the shop host gets the session and a numeric rand appended; the URL on another
		// host below loads unchanged.
		assertTrue(Pattern.matches(Pattern.quote(SHOP + "x=1&PSKEY=s-1&rand=") + "\\d+",
				next(() -> js("{\"cmd\":\"browser\",\"url\":\"" + SHOP + "x=1\"}"))));
		assertEquals("https://help.example/faq", next(() -> js("{\"cmd\":\"browser\",\"url\":\"https://help.example/faq\"}")));

		dialog.onBackPressed();
		// Back sends back-pressed to Unity as the last message, yet the dialog stays open, as the
		// next assert shows.
		assertEquals("Shop.OnPurchase({\"result\":\"back-pressed\"})", Host.unity().get(Host.unity().size() - 1));

		assertTrue(dialog.isShowing());
		dialog.endPurchase();
		// The dismissal is not immediate, so the test idles until the dialog stops showing.
		Host.idleUntil(() -> !dialog.isShowing());
	}
}
