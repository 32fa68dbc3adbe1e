/*
 * Builds the popup window for pages that open new windows: a rounded, translucent frame holding a
 * title bar that scrolls the page title, a close button at the top right, and a WebView below the
 * title. The host passes a WebViewTransport to setWebViewTransport, which wires the close button
 * to the host's listener and hands the transport this WebView. The host closes the popup by
 * removing it, and detaching it from the window destroys its WebView.
 */
package com.sylelor.unity.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebViewPopupLayout extends FrameLayout {
    private TextView mTitleTextView;
    private ImageView mCloseImageView;
    private WebView mWebView;

    public WebViewPopupLayout(Context context) {
        super(context);

        initialize(context);
    }

    public WebViewPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public WebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    /**
     * The WebView is destroyed here, so a layout that has been removed cannot be reused and a new
     * one must be built.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mWebView.destroy();
    }

    /**
     * Consumes every touch so taps on the frame or title bar do not reach the main WebView
     * underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Must run before the host sends the window message, so the opener receives this WebView; the
     * shown host does this in that order.
     */
    public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener onCloseClickListener) {
        mCloseImageView.setOnClickListener(onCloseClickListener);
        transport.setWebView(mWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initialize(Context context) {
        // 准备palette
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converted from dp using the display density; at density 2.0 the radius is 12px, the
        // title height 48px and the side margin 8px.
        final int POPUP_WEBLAYOUT_RADIUS = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        final int POPUP_WEBLAYOUT_TITLE_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        final int POPUP_WEBLAYOUT_TITLE_SIDE_MARGIN = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);

        // 根布局
        RelativeLayout relativeLayout = new RelativeLayout(context);
        {
            GradientDrawable border = new GradientDrawable();
            border.setColor(0x99000000);
            border.setCornerRadius(POPUP_WEBLAYOUT_RADIUS);
            relativeLayout.setBackgroundDrawable(border);
            // Padding equal to the corner radius keeps the title and page inside the rounded
            // corners.
            relativeLayout.setPadding(POPUP_WEBLAYOUT_RADIUS, POPUP_WEBLAYOUT_RADIUS, POPUP_WEBLAYOUT_RADIUS, POPUP_WEBLAYOUT_RADIUS);
        }

        // 标题条
        RelativeLayout.LayoutParams titleRelativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                POPUP_WEBLAYOUT_TITLE_HEIGHT);
        titleRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mTitleTextView = new TextView(context);
        // Right padding equal to the title height leaves room for the square close button that
        // covers the right end of the bar.
        mTitleTextView.setPadding(POPUP_WEBLAYOUT_TITLE_SIDE_MARGIN, 0, POPUP_WEBLAYOUT_TITLE_HEIGHT, 0);
        mTitleTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        mTitleTextView.setBackgroundColor(0xFF359AD6);

        // 让标题跑马灯
        mTitleTextView.setSingleLine(true);
        mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 scrolls the title forever; a marquee runs only while the view is selected,
        // which onReceivedTitle sets.
        mTitleTextView.setMarqueeRepeatLimit(-1);

        mTitleTextView.setTextSize(14);
        mTitleTextView.setTextColor(0xFFFFFFFF);
        mTitleTextView.setId(1); // 供WebView的BELOW规则引用
        relativeLayout.addView(mTitleTextView, RelativeLayout.LayoutParams.MATCH_PARENT, POPUP_WEBLAYOUT_TITLE_HEIGHT);

        // 关闭按钮
        RelativeLayout.LayoutParams closeImageViewLayoutParams = new RelativeLayout.LayoutParams(
                POPUP_WEBLAYOUT_TITLE_HEIGHT,
                POPUP_WEBLAYOUT_TITLE_HEIGHT);
        closeImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mCloseImageView = new ImageView(context);
        mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mCloseImageView.setImageResource(android.R.drawable.btn_dialog);
        // Added after the title, so it is drawn on top of the bar's right end.
        relativeLayout.addView(mCloseImageView, closeImageViewLayoutParams);

        // Web
        RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the page under the title bar, using the id set on the title view.
        webLayoutParams.addRule(RelativeLayout.BELOW, mTitleTextView.getId());

        mWebView = new WebView(context);
        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(false);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTitleTextView.setText(title);
                // Selection starts the marquee each time a new title arrives.
                mTitleTextView.setSelected(true);
            }
        });

        // With any WebViewClient set, links followed in the popup load inside it instead of being
        // handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        relativeLayout.addView(mWebView, webLayoutParams);

        // 把根布局加进自己
        addView(relativeLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
