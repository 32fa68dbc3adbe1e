/*
 * Acts as a trampoline that launches another activity and then closes itself. onCreate reads the
 * target class name from this activity's "sylelor.unityhelper.target" meta-data and falls back to
 * the Unity native player activity. onAttachedToWindow then starts that class.
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityEntryActivity extends Activity {
  /**
   * Fully qualified class name of the activity to launch; the fallback in onCreate keeps it
   * non-null afterward.
   */
  private String mTargetActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      ComponentName comp = new ComponentName(this, getClass());
      ActivityInfo ai = getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA);
      Bundle meta = ai.metaData;
      if(null != meta) {
        mTargetActivity = meta.getString("sylelor.unityhelper.target");
      }
    } catch (PackageManager.NameNotFoundException e) {
      // should not happen...
    }

    if(null == mTargetActivity) {
      mTargetActivity = UnityPlayerNativeActivity.class.getName();
    }
  }

  /**
   * The launch waits until the window is attached, which happens after onCreate, so
   * mTargetActivity is already resolved here.
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    try {
      // The new intent carries this activity's extras on. If the class fails to load, nothing
      // starts, yet this activity still finishes.
      startActivity(new Intent(this, Class.forName(mTargetActivity)).putExtras(getIntent()));
    } catch (ClassNotFoundException e) {
    }
    finish();
  }
}
