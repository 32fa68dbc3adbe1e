/*
 * Relays every broadcast this receiver gets to other receivers named in its own manifest
 * meta-data. It looks up its receiver info with meta-data, and for each key starting with
 * "forward." it loads the named class by reflection. It creates an instance with the no-argument
 * constructor and calls its onReceive with the same context and intent.
 */
package com.sylelor.unity.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class ReferrerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      ComponentName comp = new ComponentName(context, getClass());
      ActivityInfo ai = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA);
      Bundle meta = ai.metaData;
      // Without meta-data nothing is forwarded.
      if(null != meta) {
        Set<String> keys = meta.keySet();
        Iterator<String> it = keys.iterator();
        // forward the broadcast to every receiver class listed under a "forward." meta-data key
        while(it.hasNext()) {
          String key = it.next();
          if(key.startsWith("forward.")) {
            String value = meta.getString(key);
            // Any failure to load, construct, cast or run one target is swallowed, so the
            // remaining entries are still forwarded.
            try {
              BroadcastReceiver r = (BroadcastReceiver) Class.forName(value).newInstance();
              r.onReceive(context, intent);
            } catch(Exception e) {
            }
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // should not happen...
    }
  }
}
