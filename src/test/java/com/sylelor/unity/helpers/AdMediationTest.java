/*
 * Drives the shared AdMediation instance on a game activity built by Host. setupAdView adds a
 * banner to the activity's content view, or keeps an interstitial off the tree, and reports a
 * handle to Unity. The tests read that handle back from the newest Unity message and pass it to
 * showAd. Tests idle the main looper to let loads complete, and call ad listeners directly for
 * failed loads and closed interstitials. Because the instance outlives each test, every test ends
 * with onDestroy to drop the handles it made.
 */
package com.sylelor.unity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sylelor.Host;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Ads, as a game's script drives AdMediation on the activity's UI thread. */
@RunWith(RobolectricTestRunner.class)
public class AdMediationTest {
	/**
	 * The cast is needed because getSharedInstance is typed more broadly; the same instance is
	 * used by every test in the class.
	 */
	private final AdMediation ads = (AdMediation) AdMediation.getSharedInstance();
	private ViewGroup content;

	@Before
	public void launch() {
		Activity game = Host.game();
		content = (ViewGroup) game.findViewById(android.R.id.content);
	}

	@After
	public void destroy() {
		ads.onDestroy();
	}

	/**
	 * Parses the number inside the parentheses of the newest Unity message: for "Ads.OnAd(3)" it
	 * takes the text after '(' up to the last character and gives 3, so it must run while the
	 * newest message is the setup report wanted.
	 */
	private int handle() {
		String last = Host.unity().get(Host.unity().size() - 1);
		return Integer.parseInt(last.substring(last.indexOf('(') + 1, last.length() - 1));
	}

	private AdView banner() {
		// The newest banner is the content view's last child only while nothing else has been
		// added after it.
		return (AdView) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * Reads a private field by reflection, looking only at fields declared by the object's own
	 * class, not its superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void bannerSitsHiddenAtItsPositionUntilShown() {
		ads.setupAdView(AdMediation.ADSIZE_BANNER, "unit", false, AdMediation.AD_POSITION_RIGHT_BOTTOM, "Ads", "OnAd");
		AdView banner = banner();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		// The report to Unity is prefixed with the callback object and method given to
		// setupAdView.
		assertTrue(Host.unity().get(Host.unity().size() - 1).startsWith("Ads.OnAd("));

		// Idling lets the queued load complete before showAd, so the banner becomes visible at
		// once.
		ShadowLooper.idleMainLooper();
		ads.showAd(handle(), true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		ads.showAd(handle(), false);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void sizeAndPositionCodes() {
		float density = Host.app().getResources().getDisplayMetrics().density;
		int sent = Host.unity().size();
		ads.setupAdView(AdMediation.ADSIZE_IAB_LEADERBOARD, "unit", false, AdMediation.AD_POSITION_LEFT_TOP, "Ads", "");
		banner().measure(0, 0);
		assertEquals((int) (728 * density), banner().getMeasuredWidth());
		assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);

		// Both codes fall outside the known sets, so the banner gets the standard 320 dp width and
		// no gravity. An empty method in the call above, or an empty object here, each keeps the
		// report from reaching Unity.
		ads.setupAdView(42, "unit", false, 0, "", "OnAd");
		banner().measure(0, 0);
		assertEquals("unknown size: a standard banner", (int) (320 * density), banner().getMeasuredWidth());
		assertEquals(Gravity.NO_GRAVITY, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
		assertEquals("no object or method: Unity gets nothing", sent, Host.unity().size());
	}

	@Test
	public void bannerShownBeforeLoadAppearsOnLoad_failedLoadKeepsItHidden() {
		ads.setupAdView(AdMediation.ADSIZE_SMART_BANNER, "unit", false, AdMediation.AD_POSITION_HCENTER_BOTTOM, "Ads", "OnAd");
		AdView banner = banner();
		// Showing before the load completes leaves the banner GONE; the request is applied once
		// the load finishes during the idle below.
		ads.showAd(handle(), true);
		assertEquals(View.GONE, banner.getVisibility());
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, banner.getVisibility());

		ads.showAd(handle(), false);
		// Calling the listener directly makes the load fail, after which a show request leaves the
		// banner GONE.
		banner.getAdListener().onAdFailedToLoad(3);
		ads.showAd(handle(), true);
		assertEquals(View.GONE, banner.getVisibility());
		// The handle one past the newest has no ad behind it, and the test passes only if showAd
		// accepts it without throwing.
		ads.showAd(handle() + 1, false);
	}

	@Test
	public void interstitialReportsLoadAndCloseAndReloads() throws Exception {
		int children = content.getChildCount();
		ads.setupAdView(AdMediation.ADSIZE_BANNER, "unit", true, AdMediation.AD_POSITION_HCENTER_VCENTER, "Ads", "OnAd");
		int handle = handle();
		assertEquals("kept off the view tree", children, content.getChildCount());
		ShadowLooper.idleMainLooper();
		assertEquals("Ads.onAdLoaded(" + handle + ")", Host.unity().get(Host.unity().size() - 1));

		// The private mAds map is keyed by handle; its entry holds the listener and the
		// interstitial, both read below by reflection.
		Object ad = ((Map<?, ?>) field(ads, "mAds")).get(handle);
		ads.showAd(handle, true);
		assertTrue((Boolean) AdMediation.GSAdListener.class.getMethod("isOpened").invoke(field(ad, "mListener")));
		InterstitialAd interstitial = (InterstitialAd) field(ad, "mInterstitialAd");
		// Closing goes through the interstitial's own listener. The reports use the method names
		// onAdLoaded and onAdClosed rather than the "OnAd" given at setup.
		interstitial.getAdListener().onAdClosed();
		assertEquals("Ads.onAdClosed(" + handle + ")", Host.unity().get(Host.unity().size() - 1));
		// After the close, idling lets the interstitial load again, so onAdLoaded is reported a
		// second time for the same handle.
		ShadowLooper.idleMainLooper();
		assertEquals("reloaded", "Ads.onAdLoaded(" + handle + ")", Host.unity().get(Host.unity().size() - 1));
	}

	@Test
	public void destroyDropsEveryHandleAndStopsPendingBanners() {
		ads.setupAdView(AdMediation.ADSIZE_BANNER, "unit", false, AdMediation.AD_POSITION_LEFT_BOTTOM, "Ads", "OnAd");
		AdView loaded = banner();
		int handle = handle();
		ShadowLooper.idleMainLooper();
		// This second banner is not idled, so its load is still pending when onDestroy runs, and
		// the show request made just before is dropped.
		ads.setupAdView(AdMediation.ADSIZE_BANNER, "unit", false, AdMediation.AD_POSITION_LEFT_TOP, "Ads", "OnAd");
		ads.showAd(handle(), true);
		ads.onDestroy();
		ShadowLooper.idleMainLooper();
		// The first handle was dropped by onDestroy, so showing it leaves the loaded banner GONE.
		ads.showAd(handle, true);
		assertEquals(View.GONE, loaded.getVisibility());
		assertEquals(View.GONE, banner().getVisibility());
	}
}
