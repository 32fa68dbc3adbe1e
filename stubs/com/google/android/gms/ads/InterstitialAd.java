// Stand-in for the ad service's full-screen ad (not the ad service). There is no ad server here: a
// load is answered with onAdLoaded on the main thread; show opens the ad, and closing it is the
// user's part.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public AdListener getAdListener() {
		return mAdListener;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		if (mAdListener != null) {
			mAdListener.onAdOpened();
		}
	}
}
