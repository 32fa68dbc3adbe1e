/*
 * Static helpers for UTF-8 URL encoding and decoding, dp-to-pixel conversion, the app's version
 * name and the caller's source line; the private constructor keeps the class from being
 * instantiated.
 */
package com.sylelor.unity.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Utility {

	public static String URLDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return s;
		}
	}

	public static String URLEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return s;
		}
	}

	/**
	 * Uses the system display metrics rather than a context's, and truncates the result: at
	 * density 1.5, 10 dp gives 15 px and 0.9 dp gives 1.35, which becomes 1.
	 */
	public static int getPxFromDp(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				Resources.getSystem().getDisplayMetrics());
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "1.0";
		}
	}

	/** The source line of the method that calls this one. */
	public static int GetCurrentLineNumber() {
		// Index 0 of the trace is this method's own frame, so index 1 is its caller's; the result
		// is negative when the trace carries no line information.
		return new Throwable().getStackTrace()[1].getLineNumber();
	}

	private Utility() {
	}
}
