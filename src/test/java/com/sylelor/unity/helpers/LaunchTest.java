/*
 * Tests UnityEntryActivity, which starts a target activity named in its meta-data and finishes,
 * and how UnityMainActivity keeps the GCM_NOTIFY_ID extra in the app's shared preferences.
 * launch() builds the entry activity from the package's launch intent. setTarget rewrites the
 * entry's meta-data in Robolectric's package manager so that later launches see another target or
 * none.
 */
package com.sylelor.unity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sylelor.Host;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch, and launch opened from a notification. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private static Activity launch() {
		Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		return Robolectric.buildActivity(UnityEntryActivity.class, launcher).setup().get();
	}

	/**
	 * Replaces the entry activity's whole meta-data bundle; null removes every key, and only
	 * activities built afterwards see the change.
	 */
	private static void setTarget(Bundle meta) throws Exception {
		ComponentName entry = new ComponentName(Host.app(), UnityEntryActivity.class);
		ActivityInfo info = Host.app().getPackageManager().getActivityInfo(entry, PackageManager.GET_META_DATA);
		info.metaData = meta;
		// The changed info is registered again, since editing the object returned by
		// getActivityInfo alone is not what later lookups return.
		shadowOf(Host.app().getPackageManager()).addOrUpdateActivity(info);
	}

	@Test
	public void launcherStartsTheManifestTargetAndFinishes() {
		Activity entry = launch();
		assertEquals(UnityMainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void withoutTargetTheUnityActivityStarts_anUnknownTargetStartsNothing() throws Exception {
		setTarget(null);
		// With no target key, the entry falls back to UnityPlayerNativeActivity.
		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

		Bundle meta = new Bundle();
		meta.putString("sylelor.unityhelper.target", "com.example.Missing");
		setTarget(meta);
		Activity entry = launch();
		// A target class that can't be found starts nothing, yet the entry still finishes.
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void openedFromNotificationStoresItsId() {
		Intent tap = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()).putExtra("GCM_NOTIFY_ID", "cold-1");
		Intent started = shadowOf(Robolectric.buildActivity(UnityEntryActivity.class, tap).setup().get()).getNextStartedActivity();
		ActivityController<UnityMainActivity> game = Robolectric.buildActivity(UnityMainActivity.class, started).setup();
		SharedPreferences prefs = Host.app().getSharedPreferences(Host.app().getPackageName(), 0);
		assertEquals("cold-1", prefs.getString("GCM_NOTIFY_ID", null));
		assertEquals(game.get(), UnityPlayer.currentActivity);

		// newIntent delivers a later tap to the running activity: an intent carrying the extra
		// overwrites the stored id, one with no extras keeps it, and one whose extras lack the key
		// removes it.
		game.newIntent(new Intent().putExtra("GCM_NOTIFY_ID", "n-2"));
		assertEquals("n-2", prefs.getString("GCM_NOTIFY_ID", null));
		game.newIntent(new Intent());
		assertEquals("no extras: kept", "n-2", prefs.getString("GCM_NOTIFY_ID", null));
		game.newIntent(new Intent().putExtra("other", 1));
		assertTrue(!prefs.contains("GCM_NOTIFY_ID"));
	}
}
