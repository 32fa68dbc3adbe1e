/*
 * Hosts a full-screen translucent dialog with a WebView and a thin progress bar, through which a
 * Unity game shows web pages and gets events back. Page-load callbacks from the two client classes
 * drive the progress bar. Links with the alert, confirm, update, open_purchase and sylelor
 * prefixes are intercepted: they are shown as native dialogs or forwarded to Unity through
 * UnitySendMessage, using the object and method given to setCallback. A page that opens a new
 * window gets a WebViewPopupLayout laid over the main view; only one popup is kept at a time, and
 * back press or dismiss removes it first. The owner relays application pause, resume and destroy
 * events through onApplicationPause and onDestroy.
 */
package com.sylelor.unity.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sylelor.unity.helpers.Utility;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityWebViewDialog extends Dialog
{
    /**
     * Only gates the onCloseWindow log line.
     */
    private static final boolean DEBUG = true;

    public interface OnBackPressedListener {
        public void onBackPressed();
    }

    /**
     * Popup inset from the content view: the full value on the left and right, half of it on the
     * top and bottom.
     */
    protected static final int POPUP_WEBLAYOUT_MARGIN = Utility.getPxFromDp(40);

    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    protected AlertDialog.Builder mAlertDialogBuilder;
    protected FrameLayout mContentView;
    protected WebViewPopupLayout mWebPopupLayout;

    /**
     * Written when the app pauses and read when it resumes, so only a dialog that was showing
     * reappears.
     */
    protected boolean mNeedShowAfterResume;
    /**
     * Unity target for every message this dialog sends; SendUnityMessage drops messages while
     * either this or the method name is null or empty.
     */
    protected String mCallbackObject;
    protected String mCallbackMethod;
    protected OnBackPressedListener mBackPressedListener;

    public UnityWebViewDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // Goes through super because this class overrides both setters as no-ops, so the dialog
        // stays non-cancelable whatever callers later request.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);

        // Lets touches outside the dialog window pass to the windows behind it, for example when
        // setLayoutRect makes the window smaller than the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        mAlertDialogBuilder = new AlertDialog.Builder(context);
        mAlertDialogBuilder.setCancelable(false);

        // Made transparent so that, together with the transparent WebView, a page with no
        // background of its own shows what lies behind the dialog.
        mContentView = (FrameLayout)findViewById(android.R.id.content);
        mContentView.setBackgroundColor(0x00000000);

        mWebView = new WebView(context);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY | Gravity.TOP));
        mWebView.setBackgroundColor(0x00000000);
        setWebViewClient();
        setWebSettings();

        // A 4dp strip along the top, hidden until onPageStarted shows it.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Utility.getPxFromDp(4),
                Gravity.NO_GRAVITY | Gravity.TOP
                ));
        mProgressBar.setMax(100);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setVisibility(View.GONE);

        // Child order sets drawing order, so the progress bar is drawn over the WebView and any
        // popup added later is drawn over both.
        mContentView.addView(mWebView);
        mContentView.addView(mProgressBar);

        mNeedShowAfterResume = false;
        mCallbackObject = null;
        mCallbackMethod = null;
        mBackPressedListener = null;
    }

    protected void setWebViewClient() {
        mWebView.setWebViewClient(new UnityWebViewClient());
        mWebView.setWebChromeClient(new UnityWebChromeClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setWebSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // 支持插件
        settings.setPluginsEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        // 支持通过JS打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        // 不支持缩放
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    protected class UnityWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // onPageStarted leaves the bar indeterminate at 0; the first report above 0 switches
            // it to a real percentage, e.g. 0 then 10 shows a 10% bar.
            if (mProgressBar.getProgress() == 0 && progress > 0) {
                mProgressBar.setIndeterminate(false);
            }
            mProgressBar.setProgress(progress);
        }

        @Override
        public boolean onCreateWindow(
                WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // Replaces any popup that is still open, so a second window request never stacks
            // popups.
            closeWebPopupLayout();

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.TOP | Gravity.NO_GRAVITY);
            // With a margin of M pixels the popup is inset M on the left and right and M/2 on the
            // top and bottom.
            layoutParams.setMargins(
                    POPUP_WEBLAYOUT_MARGIN, POPUP_WEBLAYOUT_MARGIN / 2,
                    POPUP_WEBLAYOUT_MARGIN, POPUP_WEBLAYOUT_MARGIN / 2);

            mWebPopupLayout = new WebViewPopupLayout(view.getContext());
            // The transport in resultMsg.obj receives the popup's WebView, and sendToTarget then
            // hands it back to the opener, so the new window's content loads inside the popup;
            // returning true reports that a window was created.
            mWebPopupLayout.setWebViewTransport(
                    (WebView.WebViewTransport) resultMsg.obj,
                    new WebPopupLayoutCloseButtonListener());
            mWebPopupLayout.setLayoutParams(layoutParams);

            mContentView.addView(mWebPopupLayout);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            if(DEBUG) {
                Log(Log.DEBUG, "WebPop onCloseWindow");
            }
        }
    }

    private class WebPopupLayoutCloseButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeWebPopupLayout();
        }
    }

    protected class UnityWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load, so a page whose certificate fails never appears.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Resets the bar to an indeterminate state for each new load; onProgressChanged turns
            // it determinate again.
            mProgressBar.setProgress(0);
            mProgressBar.setIndeterminate(true);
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
            Resources resources = view.getResources();
            if (url.startsWith("alert://,")) {
                String[] msgs = url.split(",");
                String msg = null;
                switch(msgs.length) {
                    case 2:
                        msg = msgs[1];
                        break;
                    case 3:
                        msg = msgs[2];
                        break;
                    default:
                        break;
                }
                if (msg != null) {
                    AlertDialog ad = mAlertDialogBuilder.create();
                    ad.setMessage(Utility.URLDecode(msg));
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)null);
                    ad.show();
                }
                return true;
            }
            else if (url.startsWith("confirm://,")) {
                String[] msgs = url.split(",", 3);
                if(msgs.length > 2) {
                    String msg = Utility.URLDecode(msgs[1]);
                    String js = String.format("javascript:%s", msgs[2]);
                    AlertDialog ad = mAlertDialogBuilder.create();
                    ad.setMessage(msg);
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), new OverrideUrlLoadingDialogListener(js));
                    ad.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(android.R.string.cancel), (Message)null);
                    ad.show();
                }
                return true;
            }
            else if (url.startsWith("update://,")) {
                // Sends only {"scheme":"update"}; nothing else in the URL is passed on.
                try {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("scheme", "update");
                    SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
                } catch (JSONException e) {}
                return true;
            }
            else if (url.startsWith("open_purchase://")) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("scheme", "open_purchase");
                    SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
                } catch (JSONException e) {}
                return true;
            }
            else if (url.startsWith("sylelor://")) {
                try {
                    // Sends the scheme and the raw query; putOpt skips null values, so a URL with
                    // no query yields only the scheme key.
                    Uri uri = Uri.parse(url);

                    JSONObject obj = new JSONObject();
                    obj.putOpt("scheme", uri.getScheme());
                    obj.putOpt("query", uri.getQuery());

                    SendUnityMessage(mCallbackObject, mCallbackMethod, obj.toString());
                } catch (JSONException e) {}
                return true;
            }

            // Any other URL gets the default handling and loads in this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * OK-button handler that loads its stored URL, here a javascript: URL, into the main WebView.
     */
    private class OverrideUrlLoadingDialogListener implements DialogInterface.OnClickListener {
        private String mUrl;

        public OverrideUrlLoadingDialogListener(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mWebView.loadUrl(mUrl);
        }
    };

    /**
     * Returns true only when a popup was actually removed, which onBackPressed uses to decide
     * whether back was handled.
     */
    protected boolean closeWebPopupLayout() {
        boolean ret = false;

        if(mWebPopupLayout != null) {
            mContentView.removeView(mWebPopupLayout);
            mWebPopupLayout = null;

            ret = true;
        }

        return ret;
    }

    protected void SendBackKeyMessage() {
        // Sends a plain string, unlike the JSON objects sent for intercepted URLs.
        SendUnityMessage(mCallbackObject, mCallbackMethod, "back-pressed");
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open popup; only when none is open are Unity and the
        // listener told. The dialog itself is never dismissed here.
        if(!closeWebPopupLayout()) {
            SendBackKeyMessage();
            if(mBackPressedListener != null) {
                mBackPressedListener.onBackPressed();
            }
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {}

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {}

    @Override
    public void dismiss () {
        // Also drops the popup and loads a blank page, so the old page stops running and does not
        // reappear on the next show.
        super.dismiss();
        closeWebPopupLayout();
        loadUrl("about:blank");
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }
    public void loadContent(String content) {
        // No base URL or MIME type is given; content is the page markup, read as UTF-8.
        mWebView.loadDataWithBaseURL(null, content, null, "UTF-8", null);
    }

    /**
     * The values go straight into the window attributes, so they are in pixels.
     */
    public void setLayoutRect(int x, int y, int width, int height) {
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.x = x;
        attr.y = y;
        attr.width = width;
        attr.height = height;
        getWindow().setAttributes(attr);
    }

    /**
     * After this the WebView is destroyed and the dialog must not load pages again.
     */
    public void onDestroy() {
        hide();
        mWebView.destroy();
    }

    public void onApplicationPause(boolean pause) {
        if(pause) {
            // Records the visibility before hide() changes it.
            mNeedShowAfterResume = isShowing();
            try {
                // The WebView's onPause is looked up and called by reflection; any failure is
                // ignored so the dialog is still hidden.
                WebView.class.getMethod("onPause").invoke(mWebView);
            }
            catch(Exception e) {}
            hide();
        }
        else {
            if(mNeedShowAfterResume) {
                // Shown again before the WebView resumes.
                show();
            }
            try {
                WebView.class.getMethod("onResume").invoke(mWebView);
            }
            catch(Exception e) {}
        }
    }

    public void setCallback(String gameObjectName, String methodName) {
        mCallbackObject = gameObjectName;
        mCallbackMethod = methodName;
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mBackPressedListener = listener;
    }

    protected static void SendUnityMessage(String callback_object, String callback_method, String message) {
        // Skips the call whenever either target name is null or empty.
        if(callback_object != null && callback_method != null && callback_object.length() != 0 && callback_method.length() != 0) {
            UnityPlayer.UnitySendMessage(callback_object, callback_method, message);
        }
    }
    private static void Log(int type, String message) {
        Log.println(type, "UnityWebViewDialog", message);
    }
}
