/*
 * Creates, tracks and controls mobile ads for a Unity game through one shared instance. Unity
 * calls the public methods from any thread; each posts a Runnable to the current activity's UI
 * thread, where banner and interstitial ads are built, kept in a table keyed by a numeric handle,
 * and shown, hidden, paused, resumed or destroyed. setupAdView reports the new handle back to
 * Unity, and showAd must be given that handle. GSAd wraps one ad together with a listener that
 * records load state, so a show request made before loading finishes takes effect once the ad
 * arrives.
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdMediation {
	/**
	 * Positions follow a numeric keypad: 7, 8, 9 are the top row, 4, 5, 6 the middle and 1, 2, 3
	 * the bottom, each read left to right.
	 */
	public static final int AD_POSITION_RIGHT_BOTTOM = 3;
	public static final int AD_POSITION_RIGHT_VCENTER = 6;
	public static final int AD_POSITION_RIGHT_TOP = 9;
	public static final int AD_POSITION_HCENTER_BOTTOM = 2;
	public static final int AD_POSITION_HCENTER_VCENTER = 5;
	public static final int AD_POSITION_HCENTER_TOP = 8;
	public static final int AD_POSITION_LEFT_BOTTOM = 1;
	public static final int AD_POSITION_LEFT_VCENTER = 4;
	public static final int AD_POSITION_LEFT_TOP = 7;
	
	public static final int ADSIZE_BANNER = 1;
	public static final int ADSIZE_IAB_BANNER = 2;
	public static final int ADSIZE_IAB_LEADERBOARD = 3;
	public static final int ADSIZE_IAB_MRECT = 4;
	public static final int ADSIZE_SMART_BANNER = 5;
	
	private final static boolean DEBUG_ENABLED = false;

	/**
	 * Copy-on-write so Unity can add devices from its own thread while createAdRequest iterates on
	 * the UI thread; only requests built after an addition include it.
	 */
	private static final List<String> TEST_DEVICES = new CopyOnWriteArrayList<String>();
	
	/**
	 * Maps each handle (the GSAd's hashCode) to its ad; read and written only inside Runnables
	 * posted to the UI thread.
	 */
	private final Hashtable<Integer, GSAd> mAds = new Hashtable<Integer, GSAd>();

	/**
	 * Holder class, so the instance is created on the first getSharedInstance call.
	 */
	private static class Singleton {
		private final static AdMediation SharedInstance = new AdMediation();
	}

	public static Object getSharedInstance() {
		return Singleton.SharedInstance;
	}

	private AdMediation() {
	}

	// Debug logging is disabled in this build.
	private static void Log(int priority, String msg) {
	}
	
	/**
	 * Any unknown size code falls back to a standard banner.
	 */
	private AdSize getAdSize(int sz) {
		AdSize size = AdSize.BANNER;
		switch (sz) {
		case ADSIZE_BANNER: size = AdSize.BANNER; break;
		case ADSIZE_SMART_BANNER: size = AdSize.SMART_BANNER; break;
		case ADSIZE_IAB_BANNER: size = AdSize.FULL_BANNER; break;
		case ADSIZE_IAB_LEADERBOARD: size = AdSize.LEADERBOARD; break;
		case ADSIZE_IAB_MRECT: size = AdSize.MEDIUM_RECTANGLE; break;
		}
		return size;
	}

	/**
	 * An unknown position yields NO_GRAVITY, which places the banner at the top left of the
	 * content frame.
	 */
	private int getGravity(int pos) {
		int gravity = Gravity.NO_GRAVITY;
		switch (pos) {
		case AD_POSITION_LEFT_TOP: gravity = Gravity.LEFT | Gravity.TOP; break;
		case AD_POSITION_HCENTER_TOP: gravity = Gravity.CENTER | Gravity.TOP; break;
		case AD_POSITION_RIGHT_TOP: gravity = Gravity.RIGHT | Gravity.TOP; break;
		case AD_POSITION_LEFT_VCENTER: gravity = Gravity.LEFT | Gravity.CENTER; break;
		case AD_POSITION_HCENTER_VCENTER: gravity = Gravity.CENTER; break;
		case AD_POSITION_RIGHT_VCENTER: gravity = Gravity.RIGHT | Gravity.CENTER; break;
		case AD_POSITION_LEFT_BOTTOM: gravity = Gravity.LEFT | Gravity.BOTTOM; break;
		case AD_POSITION_HCENTER_BOTTOM: gravity = Gravity.CENTER | Gravity.BOTTOM; break;
		case AD_POSITION_RIGHT_BOTTOM: gravity = Gravity.RIGHT | Gravity.BOTTOM; break;
		}

		return gravity;
	}

	private class AdViewSetupRunnable implements Runnable {
		private int mSize;
		private String mUnitId;
		private boolean mIsInterstitial;
		private int mPosition;
		private String mObjectName;
		private String mMethodName;
		
		public AdViewSetupRunnable(int size, String unitId, boolean isInterstitial, int position, String objectName, String methodName) {
			mSize = size;
			mUnitId =unitId;
			mIsInterstitial = isInterstitial;
			mPosition =position;
			mObjectName = objectName;
			mMethodName = methodName;
		}

		@Override
		public void run() {
			int retVal = 0;
			GSAd ad = null;
			Activity activity = UnityPlayer.currentActivity;
			if (mIsInterstitial) {
				InterstitialAd iad = new InterstitialAd(activity);
				iad.setAdUnitId(mUnitId);
				ad = new GSAd(iad, mObjectName);
			}
			else {
				AdView adView = new AdView(activity);
				adView.setAdUnitId(mUnitId);
				adView.setAdSize(getAdSize(mSize));
				// Banners are attached hidden and stay hidden until setShow(true) is called and
				// the ad has loaded.
				adView.setVisibility(View.GONE);
	 
				ViewGroup vg = (ViewGroup)activity.findViewById(android.R.id.content);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = getGravity(mPosition);
	 
				// Add the AdView to the view hierarchy
				vg.addView(adView, params);
				ad = new GSAd(adView, mObjectName);
			}
			if (ad != null) {
				// The handle is stored before loading starts, so a showAd call with this handle
				// that arrives on the UI thread afterwards will find the ad.
				retVal = ad.hashCode();
				AdMediation.this.mAds.put(retVal, ad);
				ad.loadAd(createAdRequest());
				Log(Log.DEBUG, "Create a new gsad, handle = " + retVal + ", type = " + ad.mType);
			}
			
			// Sends the handle as a decimal string, for example "123456789", which Unity must pass
			// back to showAd.
			if (mObjectName != null && mMethodName != null && mObjectName.length() > 0 && mMethodName.length() > 0) {
				UnityPlayer.UnitySendMessage(mObjectName, mMethodName, Integer.toString(retVal));
			}
		}
	}
	
	private class AdViewDestroyRunnable implements Runnable {
		@Override
		public void run() {
			// Destroys every tracked ad and then empties the table, so old handles are ignored by
			// showAd afterwards.
			Collection<GSAd> ads = AdMediation.this.mAds.values();
			Iterator<GSAd> iter = ads.iterator();
			while (iter.hasNext()) {
				GSAd ad = iter.next();
				if (ad != null) {
					ad.destroy();
				}
			}
			AdMediation.this.mAds.clear();
		}
	}

	private class AdViewPauseRunnable implements Runnable {
		@Override
		public void run() {
			// Only banners respond to pause and resume; GSAd ignores both for interstitials.
			Collection<GSAd> ads = AdMediation.this.mAds.values();
			Iterator<GSAd> iter = ads.iterator();
			while (iter.hasNext()) {
				GSAd ad = iter.next();
				if (ad != null) {
					ad.pause();
				}
			}			
		}
	}

	private class AdViewResumeRunnable implements Runnable {
		@Override
		public void run() {
			Collection<GSAd> ads = AdMediation.this.mAds.values();
			Iterator<GSAd> iter = ads.iterator();
			while (iter.hasNext()) {
				GSAd ad = iter.next();
				if (ad != null) {
					ad.resume();
				}
			}			
		}
	}

	private class AdViewShowRunnable implements Runnable {
		private int mHandle;
		private boolean mIsShow;
	
		public AdViewShowRunnable(int handle, boolean show) {
			mHandle = handle;
			mIsShow = show;
		}
		
		@Override
		public void run() {
			// An unknown handle is ignored.
			GSAd ad = AdMediation.this.mAds.get(mHandle);
			if (ad != null) {
				ad.setShow(mIsShow);
			}
		}
	}

	/**
	 * Ads can only be built on the UI thread, so each public method just hands work to it and
	 * returns at once.
	 */
	public void setupAdView(int size, String unitId, boolean isInterstitial, int position, String objectName, String methodName) {
		UnityPlayer.currentActivity.runOnUiThread(new AdViewSetupRunnable(size, unitId, isInterstitial, position, objectName, methodName));
	}

	public void showAd(int ad, boolean show) {
		UnityPlayer.currentActivity.runOnUiThread(new AdViewShowRunnable(ad, show));
	}

	public void onResume() {
		UnityPlayer.currentActivity.runOnUiThread(new AdViewResumeRunnable());
	}

	public void onPause() {
		UnityPlayer.currentActivity.runOnUiThread(new AdViewPauseRunnable());
	}

	public void onDestroy() {
		UnityPlayer.currentActivity.runOnUiThread(new AdViewDestroyRunnable());
	}

	/**
	 * Affects only ad requests built after this call.
	 */
	public void addTestDevice(String testDeviceId) {
		TEST_DEVICES.add(testDeviceId);
	}

	static AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		for (String testDeviceId : TEST_DEVICES) {
			AdMediation.Log(Log.DEBUG, "Creating AdRequest with TestDevice "+testDeviceId);
			builder.addTestDevice(testDeviceId);
		}
		return builder.build();
	}
	
	/**
	 * Wraps either a banner or an interstitial, chosen by the runtime class passed in; mType is 1
	 * for a banner, 2 for an interstitial and 0 for anything else, which makes the type switches
	 * below do nothing.
	 */
	static class GSAd {
		private AdView mAdView = null;
		private InterstitialAd mInterstitialAd = null;
		private int mType;
		private GSAdListener mListener;
		String mUnityListener;
		/**
		 * Records the latest show request so a banner can appear when loading completes after
		 * setShow(true).
		 */
		boolean mNeedShow;
		
		public GSAd(Object ad, String unityListener) {
			mUnityListener = unityListener;
			mType = 0;
			if (ad instanceof AdView) {
				mType = 1;
				mAdView = (AdView)ad;
				// The wrapper keeps the ad's previous listener and forwards every event to it,
				// then adds the deferred show.
				mListener = new GSAdListener(mAdView.getAdListener())
				{
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						if (mNeedShow) {
							show(true);
						}
					}
				};
				mAdView.setAdListener(mListener);
			}
			else if (ad instanceof InterstitialAd) {
				mType = 2;
				mInterstitialAd = (InterstitialAd)ad;
				mListener = new GSAdListener(mInterstitialAd.getAdListener())
				{
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// Tells the Unity listener object the interstitial is ready, passing the
						// handle so it can call showAd.
						if (mUnityListener != null && mUnityListener.length() > 0) {
							UnityPlayer.UnitySendMessage(mUnityListener, "onAdLoaded", String.valueOf(GSAd.this.hashCode()));
						}
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						// Starts loading the next interstitial as soon as one closes, so it is
						// ready again without another setup call.
						loadAd(createAdRequest());
						if (mUnityListener != null && mUnityListener.length() > 0) {
							UnityPlayer.UnitySendMessage(mUnityListener, "onAdClosed", String.valueOf(GSAd.this.hashCode()));
						}
					}
					
				};
				mInterstitialAd.setAdListener(mListener);				
			}
			mNeedShow = false;
		}
		
		final void show(boolean show) {
			switch (this.mType) {
			case 1:
				AdMediation.Log(Log.DEBUG, "Sets AdView as visible: " + show);
				this.mAdView.setVisibility(show ? View.VISIBLE : View.GONE);
				break;
				
			// Hiding an interstitial does nothing here; it closes only through its own UI.
			case 2:
				if (show) {
					AdMediation.Log(Log.DEBUG, "Showing an interstitial ad");
					mInterstitialAd.show();
				}
				break;
			}
		}
		
		public void loadAd(AdRequest adRequest) {
			switch (this.mType) {
			case 1:
				mAdView.loadAd(adRequest);
				break;
				
			case 2:
				mInterstitialAd.loadAd(adRequest);
				break;
			}			
		}

		/**
		 * If the ad has not loaded yet, only the flag is set and the banner listener shows it on
		 * load; a failed load clears the ready state so nothing is shown.
		 */
		public void setShow(boolean show) {
			AdMediation.Log(Log.DEBUG, "Setting gsad " + this.hashCode() + " showing = " + show);
			this.mNeedShow = show;
			if (this.mNeedShow) {
				if (mListener.isReady()) {
					this.show(true);
				}
			}
			else {
				this.show(false);
			}
		}
		
		public void pause() {
			if (mAdView != null) {
				mAdView.pause();
			}
		}
		
		public void resume() {
			if (mAdView != null) {
				mAdView.resume();
			}
		}
		
		/**
		 * Interstitials have nothing to release here; clearing mNeedShow stops a later load from
		 * showing the banner.
		 */
		public void destroy() {
			this.mNeedShow = false;
			if (mAdView != null) {
				mAdView.destroy();
			}
		}
	}

	/**
	 * Tracks whether an ad is loaded or open and then forwards each event to the wrapped listener
	 * when there is one.
	 */
	static class GSAdListener extends AdListener {
		private AdListener mListener;
		private boolean mIsLoaded;
		private boolean mIsOpened;
		
		public boolean isReady() { return mIsLoaded; }
		public boolean isOpened() { return mIsOpened; }
		
		public GSAdListener(AdListener listener) {
			mListener = listener;
			mIsLoaded = false;
			mIsOpened = false;
		}

		@Override
		public void onAdOpened() {
			Log(Log.DEBUG, "onAdOpened");
			mIsOpened = true;
			if (this.mListener != null) {
				this.mListener.onAdOpened();
			}
		}
		
		@Override
		public void onAdClosed() {
			Log(Log.DEBUG, "onAdClosed");
			mIsOpened = false;
			if (this.mListener != null) {
				this.mListener.onAdClosed();
			}
		}

		@Override
		public void onAdLoaded() {
			Log(Log.DEBUG, "onAdLoaded");
			mIsLoaded = true;
			if (this.mListener != null) {
				this.mListener.onAdLoaded();
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log(Log.DEBUG, "onAdFailedToLoad "+errorCode);
			// A failed load clears the ready flag, so setShow(true) waits for a later successful
			// load.
			mIsLoaded = false;
			if (this.mListener != null) {
				this.mListener.onAdFailedToLoad(errorCode);
			}
		}

		@Override
		public void onAdLeftApplication() {
			Log(Log.DEBUG, "onAdOLeftApplication");
			if (this.mListener != null) {
				this.mListener.onAdLeftApplication();
			}
		}		
	}
}
