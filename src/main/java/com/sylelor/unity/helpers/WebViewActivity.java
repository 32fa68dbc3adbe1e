/*
 * Shows a web page in an activity: onCreate builds a dimmed, padded frame holding a transparent
 * WebView with a close button at its top right, then loads the URL from the launching intent's
 * extra, if one is present. The WebViewClient shows a non-cancelable progress dialog while a page
 * loads and dismisses it on finish or error. Links with the alert or confirm prefixes are caught
 * and shown as native dialogs, and confirming runs a script in the page. Pause and resume reach
 * the WebView through reflection, and the WebView is destroyed when the activity detaches.
 */
package com.sylelor.unity.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;

public class WebViewActivity extends Activity {

	/**
	 * Intent extra read in onCreate; without it the WebView stays empty until loadURL or
	 * loadContent is called.
	 */
	private static final String WEB_ACTIVITY_URL_EXTRA = "com.sylelor.unity.helpers.web_activity_url_extra";
	
	private WebView mWebView;
	private ImageButton mCloseButton;
	private AlertDialog.Builder mAlertDialogBuilder;
	private ProgressDialog mProgressDialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Six dp in pixels, used as the padding of both frames and as the corner radius of the
		// inner background.
		int six_dp=Utility.getPxFromDp(6.0f);

		// The activity's root content frame; views are added to it directly instead of calling
		// setContentView.
		FrameLayout content_view=(FrameLayout)findViewById(android.R.id.content);
		content_view.setPadding(six_dp, six_dp, six_dp, six_dp);
		content_view.setBackgroundColor(0xaa000000);

		GradientDrawable gd=new GradientDrawable();
		gd.setColor(0x99000000);
		gd.setCornerRadius(six_dp);

		mWebView=new WebView(this);
		mWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP));
		// Transparent so the rounded, semi-transparent background of the enclosing frame shows
		// through.
		mWebView.setBackgroundColor(0x00000000);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new ServiceWebViewClient());

		mCloseButton=new ImageButton(this);
		mCloseButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT));
		mCloseButton.setBackgroundDrawable(null);
		mCloseButton.setImageResource(android.R.drawable.btn_dialog);
		mCloseButton.setOnClickListener(new CloseButtonOnClickListener());

		FrameLayout l=new FrameLayout(this);
		l.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP));
		l.setPadding(six_dp, six_dp, six_dp, six_dp);
		l.setBackgroundDrawable(gd);
		l.addView(mWebView);
		// Added after the WebView so the close button is drawn on top of it.
		l.addView(mCloseButton);

		content_view.addView(l);

		mProgressDialog=new ProgressDialog(this);
		// Not cancelable, so the back key can't hide it; only onPageFinished or onReceivedError
		// dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");

		mAlertDialogBuilder=new AlertDialog.Builder(this);
		// Reused by shouldOverrideUrlLoading, where each create() makes a new dialog that the back
		// key can't dismiss.
		mAlertDialogBuilder.setCancelable(false);

		Intent intent=getIntent();
		if (intent!=null) {
			String url=intent.getStringExtra(WEB_ACTIVITY_URL_EXTRA);
			if (url!=null) {
				mWebView.loadUrl(url);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Called by reflection; any exception, such as a missing method, is swallowed and the
			// call does nothing.
			WebView.class.getMethod("onResume").invoke(mWebView);
		} catch (Exception e) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			WebView.class.getMethod("onPause").invoke(mWebView);
		} catch (Exception e) {}
		// The page is cleared only when the activity is leaving for good, not on an ordinary
		// pause.
		if (isFinishing()) {
			mWebView.clearView();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The WebView is unusable after this, so loadURL and loadContent must not be called
		// afterwards.
		mWebView.destroy();
	}

	public void loadURL(String url) {
		mWebView.clearView();
		mWebView.loadUrl(url);		
	}

	public void loadContent(String content) {
		mWebView.clearView();
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	private class CloseButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	private class ServiceWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressDialog.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mProgressDialog.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean result=false;
			if (url.startsWith("alert://,")) {
				String message=Utility.URLDecode(url.replace("alert://,", ""));
				AlertDialog ad=mAlertDialogBuilder.create();
				ad.setMessage(message);
				ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (Message)null);
				ad.show();
				result=true;
			} else if (url.startsWith("confirm://,")) {
				final String[] splitString=url.split(",", 3);
				if (splitString.length>2) {
					String message=Utility.URLDecode(splitString[1]);
					AlertDialog ad=mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (Message)null);
					DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On OK the third part runs as a javascript: URL in the same page;
							// Cancel does nothing.
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
					};
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), onClickListener);
					ad.show();					
				}
				// A confirm link with fewer than three parts is still consumed, so it shows no
				// dialog and loads nothing.
				result=true;
			} else {
				// The default returns false, letting the WebView load the URL itself.
				result=super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	}
}
