/*
 * Tests UnityWebView, UnityWebLayout, UnityWebViewDialog and WebViewActivity by calling their web
 * clients directly, as a page's links would. Shared helpers each check one behaviour on any web
 * view: Unity-scheme links, alert and confirm links, store links and certificate errors. Each test
 * applies the helpers that fit its widget, then checks what is specific to that widget. Unity
 * messages are read from Host.unity, dialogs from ShadowAlertDialog, and started activities from
 * the application's shadow.
 */
package com.sylelor.unity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylelor.Host;
import com.sylelor.unity.UnityWebView;
import com.sylelor.unity.helpers.WebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web views, driven as a page's links drive their clients. */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
	private Activity game;

	@Before
	public void launch() {
		game = Host.game();
	}

	private static boolean open(WebView view, String url) {
		// True means the client handled the link itself rather than letting the page load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** The page's Unity links; gives what Unity received. */
	private static List<String> unityLinks(WebView view) {
		// Host.unity keeps earlier messages, so only those added after this point are returned.
		int before = Host.unity().size();
		// Four links: update with a stray comma, open_purchase, sylelor with a query and sylelor
		// without one. Each must be handled by the client, whether or not it sends anything.
		for (String url : new String[] { "update://,", "open_purchase://buy", "sylelor://?a=1&b=2", "sylelor://none" }) {
			assertTrue(url, open(view, url));
		}
		return new ArrayList<String>(Host.unity().subList(before, Host.unity().size()));
	}

	/** The page's alert and confirm links open dialogs; OK on confirm runs its whole script, commas and all. */
	private static void dialogs(WebView view) {
		// The text after the comma is URL-decoded to make the message.
		assertTrue(open(view, "alert://,Hello%20there"));
		assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The link splits at its first two commas only, so run(1,2) keeps its inner comma.
		assertTrue(open(view, "confirm://,Go%3F,run(1,2)"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The script loads after the click, once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:run(1,2)", shadowOf(view).getLastLoadedUrl());
	}

	private static void storeLink(WebView view) {
		assertTrue(open(view, "market://details?id=com.example.game"));
		// A market link starts a view activity for the same URI.
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());
		// With activities checked, a link that no app can open is still reported as handled.
		shadowOf(Host.app()).checkActivities(true);
		assertTrue("with no store app the link opens nothing", open(view, "market://details?id=com.example.game"));
		// Ordinary https links are left for the web view to load.
		assertFalse("other links load", open(view, "https://page.example/next"));
	}

	private static boolean cancelsCertificateErrors(WebView view) {
		// An array, so the anonymous handler can set the flag.
		boolean[] cancelled = { false };
		shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		return cancelled[0];
	}

	@Test
	public void unityWebViewTurnsLinksIntoUnityMessagesDialogsAndTheStore() {
		UnityWebView view = new UnityWebView(game);
		view.SetCallback("Web", "OnWeb");
		// UnityWebView sends keywords for update and open_purchase and the raw query for sylelor,
		// but sends nothing for a sylelor link without a query.
		assertEquals(Arrays.asList("Web.OnWeb(WebViewUpdate)", "Web.OnWeb(WebViewPurchase)", "Web.OnWeb(a=1&b=2)"), unityLinks(view));
		// With three parts the message is the third, decoded; the second part is not shown as the
		// message.
		assertTrue(open(view, "alert://,Title,Sure%21"));
		assertEquals("Sure!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		dialogs(view);
		storeLink(view);

		// The progress bar is the view's first child; it shows from page start and hides once the
		// page finishes.
		ProgressBar progress = (ProgressBar) view.getChildAt(0);
		shadowOf(view).getWebViewClient().onPageStarted(view, "https://page.example/", null);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadowOf(view).getWebViewClient().onPageFinished(view, "https://page.example/");
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void unityWebLayoutDoesTheSameAndBlanksWhenHidden() {
		UnityWebLayout layout = new UnityWebLayout(game);
		WebView view = (WebView) layout.getChildAt(0);
		layout.setCallback("Web", "OnWeb");
		assertEquals(Arrays.asList("Web.OnWeb(WebViewUpdate)", "Web.OnWeb(WebViewPurchase)", "Web.OnWeb(a=1&b=2)"), unityLinks(view));
		dialogs(view);
		storeLink(view);

		layout.loadUrl("https://page.example/");
		assertEquals("https://page.example/", shadowOf(view).getLastLoadedUrl());
		layout.loadContent("<p>hi</p>");
		// loadContent loads the HTML through loadDataWithBaseURL.
		assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		layout.onPause();
		assertTrue(shadowOf(view).wasOnPauseCalled());
		layout.setVisibility(View.INVISIBLE);
		// Hiding the layout blanks its page.
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void withoutCallbackNothingReachesUnity_certificateErrorsCancel() {
		UnityWebView view = new UnityWebView(game);
		UnityWebLayout layout = new UnityWebLayout(game);
		UnityWebViewDialog dialog = new UnityWebViewDialog(game);
		WebView dialogView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Without setCallback none of the three sends a message, though unityLinks still asserts
		// that every link was handled.
		assertEquals(0, unityLinks(view).size() + unityLinks((WebView) layout.getChildAt(0)).size() + unityLinks(dialogView).size());
		assertTrue(cancelsCertificateErrors(view));
		assertTrue(cancelsCertificateErrors((WebView) layout.getChildAt(0)));
		assertTrue(cancelsCertificateErrors(dialogView));
	}

	@Test
	public void webDialogSendsLinksAsJsonAndOpensPopupsTitledByTheirPage() {
		UnityWebViewDialog dialog = new UnityWebViewDialog(game);
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		WebView view = (WebView) content.getChildAt(0);
		dialog.setCallback("Web", "OnWeb");
		// The dialog wraps each link as JSON with its scheme, and adds a query only when the link
		// has one.
		assertEquals(Arrays.asList("Web.OnWeb({\"scheme\":\"update\"})", "Web.OnWeb({\"scheme\":\"open_purchase\"})",
				"Web.OnWeb({\"scheme\":\"sylelor\",\"query\":\"a=1&b=2\"})", "Web.OnWeb({\"scheme\":\"sylelor\"})"), unityLinks(view));
		dialogs(view);

		WebView.WebViewTransport transport = view.new WebViewTransport();
		shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		// The popup frame is added last to the content view; its first child holds the title text
		// and the close button.
		ViewGroup popup = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		// The popup's title follows the title of the popup's own page.
		shadowOf(transport.getWebView()).getWebChromeClient().onReceivedTitle(transport.getWebView(), "Daily offer");
		assertEquals("Daily offer", ((TextView) popup.getChildAt(0)).getText().toString());
		popup.getChildAt(1).performClick();
		// The content view held two children before the popup, and closing the popup brings it
		// back to two.
		assertEquals("its close button removes it", 2, content.getChildCount());
	}

	@Test
	public void webDialogBackClosesThePopupFirst_pauseRectAndDismiss() {
		UnityWebViewDialog dialog = new UnityWebViewDialog(game);
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		WebView view = (WebView) content.getChildAt(0);
		// An array, so the lambda can count calls.
		int[] listened = { 0 };
		dialog.setCallback("Web", "OnWeb");
		dialog.setOnBackPressedListener(() -> listened[0]++);
		dialog.show();

		shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true,
				Message.obtain(new Handler(Looper.getMainLooper()), 0, view.new WebViewTransport()));
		int sent = Host.unity().size();
		// The first back closes the open popup, and neither tells Unity nor calls the listener.
		dialog.onBackPressed();
		assertEquals("back closes the popup", 2, content.getChildCount());
		assertEquals(sent, Host.unity().size());
		assertEquals(0, listened[0]);
		// With no popup open, back sends back-pressed to Unity and calls the listener once.
		dialog.onBackPressed();
		assertEquals("Web.OnWeb(back-pressed)", Host.unity().get(sent));
		assertEquals(1, listened[0]);

		// Arguments are x, y, width and height, in that order, as the window attributes show.
		dialog.setLayoutRect(10, 20, 300, 400);
		WindowManager.LayoutParams rect = dialog.getWindow().getAttributes();
		assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(rect.x, rect.y, rect.width, rect.height));
		// Pausing with true hides the dialog, and false shows it again.
		dialog.onApplicationPause(true);
		assertFalse(dialog.isShowing());
		dialog.onApplicationPause(false);
		assertTrue(dialog.isShowing());
		dialog.loadContent("<p>hi</p>");
		assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		dialog.dismiss();
		// Dismissing blanks the page.
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void webViewActivityShowsThePageInAFrameWithACloseButton() {
		// The activity takes its URL from this extra.
		Intent intent = new Intent(Host.app(), WebViewActivity.class).putExtra("com.sylelor.unity.helpers.web_activity_url_extra", "https://page.example/help");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The content view's first child is a frame holding the page first and the close button
		// second.
		FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView view = (WebView) frame.getChildAt(0);
		assertEquals("https://page.example/help", shadowOf(view).getLastLoadedUrl());
		dialogs(view);
		// The activity's page also leaves ordinary links for the web view to load.
		assertFalse(open(view, "https://page.example/next"));
		activity.loadURL("https://page.example/other");
		assertEquals("https://page.example/other", shadowOf(view).getLastLoadedUrl());

		((ImageButton) frame.getChildAt(1)).performClick();
		// The close button finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
