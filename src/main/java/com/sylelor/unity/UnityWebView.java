/*
 * Embeds web pages in a Unity app and turns special link schemes into native dialogs, store
 * launches or messages sent back to Unity. Every constructor runs initialize, which sets up
 * JavaScript, the shared dialog builder, a thin progress bar and the two client classes. The
 * chrome client feeds load progress into the bar, while the view client shows and hides the bar
 * per page and intercepts URLs in shouldOverrideUrlLoading. Messages reach Unity only after
 * SetCallback has stored a non-empty target object and method.
 */
package com.sylelor.unity;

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
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UnityWebView extends WebView {
	private ProgressBar mProgressBar;
	private AlertDialog.Builder mAlertDialogBuilder;
	/**
	 * Unity object and method that receive forwarded messages; both stay null until SetCallback is
	 * called, which silences every Unity message.
	 */
	private String mCallbackObject;
	private String mCallbackMethod;
	
	public UnityWebView(Context context) {
		super(context);
		initialize(context);
	}

	public UnityWebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize(context);
	}

	public UnityWebView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initialize(context);
	}

	/**
	 * Shared by all three constructors so each creation path gets the same settings, dialog
	 * builder, progress bar and clients.
	 */
	protected void initialize(Context context) {
		WebSettings webSettings = this.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// One builder creates every alert and confirm dialog, so they all share its non-cancelable
		// setting and can only be closed with their buttons.
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);

		// The bar starts hidden; onPageStarted and onPageFinished toggle it, and its 0 to 100
		// range matches the progress values WebChromeClient reports.
		mProgressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(50);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setVisibility(View.GONE);

		// Added as a child of the web view, full width and 4 dp tall, converted to pixels for the
		// current screen density.
		this.addView(
				mProgressBar,
				ViewGroup.LayoutParams.FILL_PARENT,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
					this.getResources().getDisplayMetrics()));

		this.setWebViewClient(new UnityWebViewClient());
		this.setWebChromeClient(new UnityWebChromeClient());
	}
	
	public void SetCallback(String callback_object, String callback_method) {
		mCallbackObject = callback_object;
		mCallbackMethod = callback_method;
	}
	
	/**
	 * Sends nothing when either name is null or empty, so the link handlers below can call it
	 * before any callback is set.
	 */
	protected static void SendUnityMessage(String callback_object, String callback_method, String param) {
		if (callback_object != null && callback_method != null) {
			if (callback_object.length() != 0 && callback_method.length() != 0) {
				UnityPlayer.UnitySendMessage(callback_object, callback_method, param);
			}
		}
	}

	protected class UnityWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			mProgressBar.setProgress(progress);
		}
		
	}
	
	protected class UnityWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
			// Every SSL error cancels the load rather than proceeding.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
			Resources resources = view.getResources();
			// Schemes are tested in this order and the first match wins; each matched scheme
			// returns true so the web view never navigates to it.
			if (url.startsWith("alert://,")) {
				String msg = null;
				String[] msgs = url.split(",");
				switch (msgs.length) {
				case 2:
					try {
						msg = URLDecoder.decode(url.replace("alert://,", ""), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always supported
					}
					break;
				case 3:
					try {
						msg = URLDecoder.decode(msgs[2], "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always supported
					}
					break;
				// With four or more fields msg stays null, so no dialog appears, yet the URL is
				// still consumed.
				default:
					break;
				}
				if (msg != null) {
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(msg);
					ad.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)null);
					ad.show();					
				}
				ret = true;
			}
			else if (url.startsWith("confirm://,")) {
				final String[] splitString = url.split(",", 3);
				if (splitString.length > 2) {
					String message = URLDecoder.decode(splitString[1]);
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(android.R.string.cancel), (Message)null);
					ad.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Pressing OK runs the third field as JavaScript in the page; Cancel
							// only closes the dialog.
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
					});
					ad.show();
				}
				ret = true;
			}
			else if (url.startsWith("update://,")) {
				SendUnityMessage(mCallbackObject, mCallbackMethod, "WebViewUpdate");
				ret = true;
			}
			else if (url.startsWith("sylelor://")) {
				Uri uri = Uri.parse(url);
				String query = uri.getQuery();
				if (query != null && query.length() > 0) {
					SendUnityMessage(mCallbackObject, mCallbackMethod, query);
				}
				ret = true;
			}
			else if (url.startsWith("market://")) {
				// Opens the store link in another app; if no app can handle it the exception is
				// ignored and the link is still consumed.
				try {
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no store app to open the link
				}
				ret = true;
			}
			else if (url.indexOf("open_purchase://") >= 0) {
				SendUnityMessage(mCallbackObject, mCallbackMethod, "WebViewPurchase");
				ret = true;
			}
			else {
				// Any other URL falls back to the default handling.
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}
	}
}
