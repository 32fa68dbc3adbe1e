/*
 * Runs PurchaseFlow's tests against PurchaseLayout attached to the game's content view, with its
 * page as the layout's first child. It adds a test of the layout's browser command, its popup
 * windows and its ending.
 */
package com.sylelor.unity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sylelor.Host;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase layout. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLayoutTest extends PurchaseFlow {
	private PurchaseLayout layout;

	@Override
	WebView create() {
		layout = new PurchaseLayout(game);
		// Attached to the game's content view at full width and height (match-parent both ways).
		game.addContentView(layout, new android.widget.FrameLayout.LayoutParams(-1, -1));
		return (WebView) layout.getChildAt(0);
	}

	@Override
	void startPurchase(String base, String callback, int drt) {
		layout.startPurchase(base, callback, "s-1", "u-1", drt, 7, 3, 1, "Shop", "OnPurchase");
	}

	@Override
	String shop() {
		return "http://www.purchase.example/";
	}

	@Test
	public void browserAddsTheSession_popupsOpenAndClose_endBlanksAndHides() {
		open();
		// Unlike the dialog, the layout appends the session and rand to a URL on any host.
		assertTrue(Pattern.matches(Pattern.quote("https://help.example/faq?a=1&PSKEY=s-1&rand=") + "\\d+",
				next(() -> js("{\"cmd\":\"browser\",\"url\":\"https://help.example/faq?a=1\"}"))));

		int children = layout.getChildCount();
		// onCreateWindow hands the new page over through this transport, which is the message's
		// obj.
		WebView.WebViewTransport transport = page.new WebViewTransport();
		shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
				Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		// The popup is added after the existing children, so its index is the old child count.
		WebViewPopupLayout popup = (WebViewPopupLayout) layout.getChildAt(children);
		((ViewGroup) popup.getChildAt(0)).getChildAt(1).performClick();
		assertEquals("its close button removes it", children, layout.getChildCount());
		// Closing the popup's window reloads the purchase page.
		assertTrue(next(() -> shadowOf(page).getWebChromeClient().onCloseWindow(transport.getWebView())).startsWith(SHOP + "game=7&"));

		layout.endPurchase();
		// Hiding does not happen at once; the page is then blanked with about:blank.
		Host.idleUntil(() -> layout.getVisibility() == View.GONE);
		assertEquals("about:blank", loaded());
	}
}
