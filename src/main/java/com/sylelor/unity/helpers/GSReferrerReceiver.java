/*
 * Keeps the enc value from an install-referrer broadcast in the app's private preferences under
 * REFERRAL_URL, after the superclass has handled the broadcast.
 */
package com.sylelor.unity.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GSReferrerReceiver extends ReferrerReceiver {
	public final static String REFERRAL_URL = "InstallReferral";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		try {
			String content = intent.getStringExtra("referrer");
			
			content = Utility.URLDecode(content);
			
			// Each &-separated pair must match key=value with no whitespace, and the first pair
			// keyed enc wins, so "utm_source=x&enc=abc" stores "abc". A missing referrer ends in
			// the swallowed exception.
			String[] referrers = content.split("&");
			Pattern p = Pattern.compile("([\\S]+)=([\\S]*)");
			
			for (String referrer : referrers) {
				Matcher m = p.matcher(referrer);
				
				if (m.matches()) {
					String key = m.group(1);
					
					if (key.equals("enc")) {
						String value = m.group(2);
						SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
						
						sp.edit().putString(REFERRAL_URL, value).commit();
						
						break;
					}
				}
			}
		}
		catch (Exception e) {
			
		}
	}
}
