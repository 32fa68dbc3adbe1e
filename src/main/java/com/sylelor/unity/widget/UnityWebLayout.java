/*
 * Embeds a WebView, with a thin progress bar across its top, inside a FrameLayout for use from
 * Unity. Each constructor runs initialize, then installs the clients, then applies settings,
 * because the later steps use the WebView that initialize creates. The WebViewClient turns special
 * link prefixes into native alert and confirm dialogs, messages to the Unity object named by
 * setCallback, or store intents, while the chrome client feeds load progress to the bar. Hiding
 * the layout closes the keyboard and blanks the page, and the host must forward pause and resume,
 * which reach the WebView through reflection.
 */
package com.sylelor.unity.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

import com.sylelor.unity.helpers.Utility;
import com.unity3d.player.UnityPlayer;

public class UnityWebLayout extends FrameLayout {

	/**
	 * Unity receiver object and method name, set by setCallback; messages are dropped while either
	 * is null or empty.
	 */
	protected String mCallbackObject;
	protected String mCallbackMethod;
	protected WebView mWebView;
	protected AlertDialog.Builder mAlertDialogBuilder;
	protected ProgressBar mProgressBar;
	protected WebViewPopupLayout mWebViewPopupLayout;

	public UnityWebLayout(Context context) {
		super(context);
		initialize(context);
		setWebViewClients();
		setWebSettings();
	}

	public UnityWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
		setWebViewClients();
		setWebSettings();
	}

	public UnityWebLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
		setWebViewClients();
		setWebSettings();
	}

	protected void initialize(Context context) {
		mWebView=new WebView(context);
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setOnTouchListener(new WebViewOnTouchListener());

		mAlertDialogBuilder=new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);

		// Horizontal style with a maximum of 100 matches the 0 to 100 progress passed to
		// onProgressChanged.
		mProgressBar=new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(100);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setVisibility(GONE);
		// Four dp tall and pinned across the top; it is added after the WebView so it is drawn
		// over the page.
		mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utility.getPxFromDp(4.0f), Gravity.TOP|Gravity.CENTER_HORIZONTAL));

		addView(mWebView);
		addView(mProgressBar);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setWebSettings() {

		WebSettings settings=mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// Pages are always fetched from the network and never served from the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	protected void setWebViewClients() {
		mWebView.setWebViewClient(new UnityWebViewClient());
		mWebView.setWebChromeClient(new UnityWebChromeClient());
	}

	@Override
	public void setVisibility(int visibility) {
		// Any value above VISIBLE (0), such as INVISIBLE (4) or GONE (8), counts as hiding: the
		// keyboard is closed and about:blank replaces the page, so the old page is unloaded.
		if (visibility>0) {
			InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			mWebView.clearView();
			mWebView.loadUrl("about:blank");
		} else {
			// Showing the layout again gives the WebView focus so page inputs can take key events.
			mWebView.requestFocus(View.FOCUS_DOWN);
		}
		super.setVisibility(visibility);
	}

	@Override
	public void onDetachedFromWindow() {
		// The WebView is destroyed before super runs; after this the layout can no longer load
		// anything.
		mWebView.destroy();
		super.onDetachedFromWindow();
	}

	public void onPause() {
		try {
			// Looked up by reflection; any failure is ignored, leaving the call a no-op.
			Class<?> clazz=Class.forName("android.webkit.WebView");
			Method m=clazz.getMethod("onPause");
			m.invoke(mWebView);
		} catch(Exception e) {
			
		}
	}

	public void onResume() {
		try {
			Class<?> clazz=Class.forName("android.webkit.WebView");
			Method m=clazz.getMethod("onResume");
			m.invoke(mWebView);
		} catch(Exception e) {
			
		}
	}

	public void setCallback(String callback_object, String callback_method) {
		mCallbackObject=callback_object;
		mCallbackMethod=callback_method;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void loadContent(String content) {
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	static protected void SendUnityMessage(String callback_object, String callback_method, String param) {
		// Null or empty names skip the call, as happens before setCallback has run.
		if ((callback_object!=null) && (callback_method!=null) && (callback_object.length()!=0) && (callback_method.length()!=0)) {
			UnityPlayer.UnitySendMessage(callback_object, callback_method, param);
		}
	}

	protected class UnityWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The bar stays indeterminate until onProgressChanged reports a value above zero.
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean result=false;
			Resources r=view.getResources();
			if (url.startsWith("alert://,")) { // alert://,message
				String[] msgs=url.split(",");
				String msg=null;
				switch(msgs.length) {
				case 2:
					msg=Utility.URLDecode(url.replace("alert://,", ""));
					break;
				case 3:
					msg=Utility.URLDecode(msgs[2]);
					break;
				}
				if (msg!=null) {
					AlertDialog ad=mAlertDialogBuilder.create();
					ad.setMessage(msg);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), (Message)null);
					ad.show();
				}
				result=true;
			} else if (url.startsWith("confirm://,")) {  // confirm://,message,js_function
				final String[] splitString=url.split(",", 3);
				if (splitString.length>2) {
					String message=Utility.URLDecode(splitString[1]);
					AlertDialog ad=mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(android.R.string.cancel), (Message)null);
					DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
					};
					ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), onClickListener);
					ad.show();					
				}
				result=true;
			} else if (url.startsWith("update://,")) {
				// Sends the fixed string "WebViewUpdate" to Unity; the rest of the URL is ignored.
				UnityWebLayout.SendUnityMessage(mCallbackObject, mCallbackMethod, "WebViewUpdate");
				result=true;
			} else if (url.startsWith("sylelor://")) {
				Uri uri=Uri.parse(url);
				String query=uri.getQuery();
				if (query!=null && query.length()>0) {
					UnityWebLayout.SendUnityMessage(mCallbackObject, mCallbackMethod, query);
				}
				result=true;
			} else if (url.startsWith("market://")) {
				try {
					// Store links go to an external app; if no app can handle the intent, the link
					// is simply dropped.
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no store app to open the link
				}
				result=true;
			} else if (url.indexOf("open_purchase://")>=0) {
				UnityWebLayout.SendUnityMessage(mCallbackObject, mCallbackMethod, "WebViewPurchase");
				result=true;
			} else {
				result=super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	}

	protected class UnityWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The first non-zero report switches the bar from indeterminate to determinate.
			if (newProgress>0) {
				mProgressBar.setIndeterminate(false);
			}
			mProgressBar.setProgress(newProgress);
		}
	}

	protected static class WebViewOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The WebView takes focus on touch down or up so page inputs can receive typing;
			// returning false leaves the event to the WebView's own handling.
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if (!v.hasFocus()) {
					v.requestFocus();
				}
				break;
			}
			return false;
		}
	}
}
