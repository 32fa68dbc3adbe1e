package com.sylelor.unity.helpers;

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
        processNotification(newIntent);
    }

    protected void processNotification(Intent intent) {
      if(null != intent) {
        Bundle bundle = intent.getExtras();
        if(null != bundle) {
          SharedPreferences sp = getSharedPreferences(getPackageName(), 0);
          // Any intent with extras overwrites the stored id. Without a GCM_NOTIFY_ID extra, null
          // is stored, which removes the key.
          sp.edit().putString("GCM_NOTIFY_ID", bundle.getString("GCM_NOTIFY_ID")).commit();
        }
      }
    }
}
