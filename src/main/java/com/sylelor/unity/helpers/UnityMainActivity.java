/*
 * Unity player activity that saves one extra from its launch intent into the app's private shared
 * preferences, under GSGCMHelper.GS_GCM_ID_KEY. It does this both at creation and whenever a new
 * intent reaches the running activity.
 */
package com.sylelor.unity.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityMainActivity extends UnityPlayerNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // setIntent is not called, so getIntent still returns the original intent; only the new
        // intent's extra is stored.
        processNotification(newIntent);
    }

    protected void processNotification(Intent intent) {
      if(null != intent) {
        Bundle bundle = intent.getExtras();
        if(null != bundle) {
          SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
          // If the extras lack the key, a null value is written, which removes the stored entry;
          // commit writes synchronously.
          sp.edit().putString(GSGCMHelper.GS_GCM_ID_KEY, bundle.getString(GSGCMHelper.GS_GCM_ID_KEY)).commit();
        }
      }
    }
}
