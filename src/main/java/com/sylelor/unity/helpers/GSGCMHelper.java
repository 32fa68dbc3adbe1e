/*
 * Registers the app for Google Cloud Messaging pushes and turns each push into a status-bar
 * notification. start checks the device and manifest, and it asks for registration when no id is
 * stored. GCMReceiver hands incoming intents to GCMService, whose onMessage uses the app's task
 * position and the screen state to decide whether to notify. A worker thread then downloads an
 * optional image and posts a PushNotificationRunnable to the main looper, which builds and shows
 * the notification and briefly wakes the screen.
 */
package com.sylelor.unity.helpers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public final class GSGCMHelper {
	/**
	 * Extra name under which the payload's notify_id is put on the intent the notification opens,
	 * so the opened activity can read it.
	 */
	public static final String GS_GCM_ID_KEY = "GCM_NOTIFY_ID";
	
	private static final String GS_GCM_UNKNOWN_STRING = "(unknown)";
	private static final String GS_GCM_LINK_EXTRA = "GGLink";
	private static final String GS_GCM_MESSAGE_EXTRA = "msg";
	private static final String GS_GCM_ID_EXTRA = "notify_id";
	private static final String GS_GCM_SERIAL_EXTRA = "serial";
	private static final String GS_GCM_IMG_EXTRA = "big_img";
	private static final String GS_GCM_BACKGROUND_EXTRA = "background_img";
	private static final String GS_GCM_SOUND_EXTRA = "sound";
	
	/**
	 * Gates all output of Log; while false, every call is a no-op.
	 */
	private final static boolean DEBUG = false;
	/**
	 * Maps the priority to the matching android.util.Log method; any priority other than DEBUG,
	 * ERROR, INFO or WARN prints nothing.
	 */
	private static void Log(int priority, String message) {
		if (DEBUG) {
			switch (priority) {
			case Log.DEBUG:
				Log.d("GS GCM Helper", message);
				break;
			case Log.ERROR:
				Log.e("GS GCM Helper", message);
				break;
			case Log.INFO:
				Log.i("GS GCM Helper", message);
				break;
			case Log.WARN:
				Log.w("GS GCM Helper", message);
				break;
			}
		}
	}
	
	/**
	 * Returns true only when a registration id is already stored. When none is stored, it asks
	 * GCMRegistrar to register with the manifest sender ids and returns false. Any exception from
	 * the checks also yields false.
	 */
	public static boolean start(Context context) {
		boolean ret = false;
		try {
			// check for manifest
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			
			final String regId = GCMRegistrar.getRegistrationId(context);
			String[] senders = getSenderId(context);
			
			if ("".equals(regId)) {
				GCMRegistrar.register(context, senders);
			}
			else {
				ret = true;
			}
			
			GSGCMHelper.Log(Log.DEBUG, "regId = " + regId);
		} catch (Exception e) {			
			GSGCMHelper.Log(Log.ERROR, e.getLocalizedMessage());
		}
		
		return ret;
	}
	
	/**
	 * Returns a one-element array holding the manifest meta-data value read below, or null when
	 * the application info, its metadata bundle or the key is missing. Both start and
	 * GCMService.getSenderIds use it, so both send the same sender id.
	 */
	private static String[] getSenderId(Context context) {
		String[] senders = null;
		ApplicationInfo app_info = null;
		
		try {
			app_info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if (app_info != null && app_info.metaData != null) {
			String sender = app_info.metaData.getString("com.sylelor.gcm.senders");
			
			if (sender != null) {
				senders =  new String[] { sender };
			}
		}
		
		return senders;
	}
	
	/**
	 * Fills the custom notification layout; the background goes through ImageView.setImageBitmap,
	 * and the big-picture branch passes null for it.
	 */
	@TargetApi(16)
	private static RemoteViews createRemoteView(String package_name, int icon, String title, String message, Bitmap background) {
		RemoteViews views = new RemoteViews(package_name, R.layout.sylelor_gcm_remoteview_layout);
		
		views.setImageViewResource(R.id.gcm_icon_imageview, icon);
		views.setTextViewText(R.id.gcm_title_textview, title);
		views.setTextViewText(R.id.gcm_content_textview, message);
		views.setBitmap(R.id.gcm_background_imageview, "setImageBitmap", background);
		
		return views;
	}
	
	private static boolean isScreenOn(Context context) {
		return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}
	
	/**
	 * Runs after each notification is posted. A bright wake lock with ACQUIRE_CAUSES_WAKEUP lights
	 * the screen, and the timed acquire releases itself after 10 milliseconds. Nothing happens
	 * when the screen is already on.
	 */
	private static void turnScreenOn(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		if (!pm.isScreenOn()) {
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |  PowerManager.ACQUIRE_CAUSES_WAKEUP, "NotificationWakeLock");
			wakeLock.acquire(10);
		}
	}
	
	/**
	 * Returns {Boolean, String}. getRunningTasks lists tasks most recent first, so the first task
	 * whose base activity is in packageName gives true only at index 0, along with that task's top
	 * activity class. With no match, or on any exception, {false, null} comes back, which
	 * onMessage treats as the app being in the background.
	 */
	private static Object[] getTaskState(Context context, String packageName) {
		List<ActivityManager.RunningTaskInfo> list = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);
		Object[] result = { false, null };
		
		try {
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); ++i) {
					ActivityManager.RunningTaskInfo info = list.get(i);
					
					if (info.baseActivity.getPackageName().equals(packageName)) {
						result[0] = (i == 0);
						result[1] = info.topActivity.getClassName();
						break;
					}
				}
			}
		}
		catch(Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Makes the GCM library's receiver start GCMService.
	 */
	public static class GCMReceiver extends GCMBroadcastReceiver {
		@Override
		protected String getGCMIntentServiceClassName(Context context) {
			return GCMService.class.getName();
		}
	}
	
	public static class GCMService extends GCMBaseIntentService {
		// constructor
		private Handler mHandler;
		/**
		 * The handler is bound to the main looper, so PushNotificationRunnable runs on the main
		 * thread whichever thread finishes the download.
		 */
		public GCMService() {
			mHandler = new Handler(Looper.getMainLooper());
		}
		
		/**
		 * Notifies when the app's task is not in front, the screen is off, or the payload has a
		 * non-empty link; a link-less push that arrives while the user is in the app is dropped.
		 * The top activity found here lets a tap return to it.
		 */
		@Override
		protected void onMessage(final Context context, Intent intent) {
			String link = intent.getStringExtra(GS_GCM_LINK_EXTRA);
			
			Object[] task = GSGCMHelper.getTaskState(context, context.getPackageName());
			
			// show notification while app is not in front, screen is off, or it is link
			
			boolean is_show_dialog = false;
			
			if (!((Boolean)task[0]).booleanValue() || !isScreenOn(context)) {
				is_show_dialog = true;
			}
			
			if (link !=  null && link.length() > 0) {
				is_show_dialog = true;
			}
			
			if (is_show_dialog) {
				// The image download is network I/O, so it runs on its own thread before the
				// notification is built.
				new Thread(new PrepareNotificationRunnable(context, intent, (String)task[1])).start();
			}
		}
		
		private class PrepareNotificationRunnable implements Runnable {
			private Context mAppContext;
			private Intent mIntent;
			private String mTopActivity;
			
			public PrepareNotificationRunnable(Context context, Intent intent, String top_activity) {
				// Keeps the application context, which outlives the service context the message
				// arrived with.
				this.mAppContext = context.getApplicationContext();
				this.mIntent = intent;
				this.mTopActivity = top_activity;
			}
			
			@Override
			public void run() {
				String image_url = this.mIntent.getStringExtra(GS_GCM_IMG_EXTRA);
				String bg_url = this.mIntent.getStringExtra(GS_GCM_BACKGROUND_EXTRA);
				Bitmap bitmap = null;
				int style = PushNotificationRunnable.NOTIFICATION_STYLE_NORMAL;
				
				GSGCMHelper.Log(Log.DEBUG, String.format("Image = %s", image_url));
				GSGCMHelper.Log(Log.DEBUG, String.format("Bg = %s", bg_url));
				
				try {
					String url;
					
					// big_img is used only on API 16 and later; otherwise background_img is
					// loaded. For example, a big_img payload on API 15 falls back to
					// background_img.
					if (Build.VERSION.SDK_INT >= 16 && image_url != null && image_url.length() > 0) {
						url = image_url;
						style = PushNotificationRunnable.NOTIFICATION_STYLE_BIG_PIC;
					}
					else {
						url = bg_url;
						style = PushNotificationRunnable.NOTIFICATION_STYLE_NORMAL;
					}
						
					// A null or unreachable URL throws here; the exception is swallowed and bitmap
					// stays null.
					InputStream is = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					
				}
				
				// Without a bitmap the big-picture style falls back to normal, which then builds
				// the plain notification.
				if (bitmap == null) {
					style = PushNotificationRunnable.NOTIFICATION_STYLE_NORMAL;
				}
				
				mHandler.post(new PushNotificationRunnable(this.mAppContext, this.mIntent, this.mTopActivity, bitmap, style));
			}
		}
		
		@Override
		protected void onError(Context context, String errorId) {
			GSGCMHelper.Log(Log.ERROR, String.format("GCM error %s", errorId));
		}

		@Override
		protected void onRegistered(Context context, String registrationId) {
			GSGCMHelper.Log(Log.DEBUG, String.format("RegistrationId %s registered.", registrationId));
		}

		@Override
		protected void onUnregistered(Context context, String registrationId) {
			GSGCMHelper.Log(Log.DEBUG, String.format("RegistrationId %s unregistered.", registrationId));
		}
		
		@Override
		protected String[] getSenderIds(Context context) {
			return GSGCMHelper.getSenderId(context);
		}
	}
	
	private static class PushNotificationRunnable implements Runnable {
		private Context mAppContext;
		private Intent mIntent;
		private String mTopActivity;
		private Bitmap mBitmap;
		private int mStyle;
		
		public final static int NOTIFICATION_STYLE_NORMAL = 0;
		public final static int NOTIFICATION_STYLE_BIG_PIC = 1;
		
		public PushNotificationRunnable(Context context, Intent intent, String top_activity, Bitmap bitmap, int style) {
			this.mAppContext = context.getApplicationContext();
			this.mIntent = intent;
			this.mTopActivity = top_activity;
			this.mBitmap = bitmap;
			this.mStyle = style;
		}
		
		@Override
		public void run() {
			String link = this.mIntent.getStringExtra(GS_GCM_LINK_EXTRA);
			String message = this.mIntent.getStringExtra(GS_GCM_MESSAGE_EXTRA);
			String serial = this.mIntent.getStringExtra(GS_GCM_SERIAL_EXTRA);
			String notify_id = this.mIntent.getStringExtra(GS_GCM_ID_EXTRA);
			String sound = this.mIntent.getStringExtra(GS_GCM_SOUND_EXTRA);
			Uri sound_uri = null;
			
			// A missing sound extra uses the default notification sound.
			if (sound == null) {
				sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			else {
				sound_uri = Uri.parse(sound);
			}

			ApplicationInfo app_info = this.mAppContext.getApplicationInfo();
			String app_name = null;
			
			// A labelRes of 0 means the label is not a resource, so the placeholder title is used.
			if (app_info.labelRes == 0) {
				app_name = GSGCMHelper.GS_GCM_UNKNOWN_STRING;
			}
			else {
				app_name = this.mAppContext.getString(app_info.labelRes);
			}
			
			NotificationManager nm = (NotificationManager)this.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
			int sn = 0;
			
			// serial is both the notification id and the PendingIntent request code, so a push
			// with the same serial replaces the earlier notification and, through
			// FLAG_UPDATE_CURRENT, its extras. " 42 " gives 42, while a missing or non-numeric
			// serial leaves 0.
			if (serial == null) {
				sn = 0;
			}
			else {
				try {
					sn = Integer.parseInt(serial.trim());
				} catch (NumberFormatException e) {
					
				}
			}
			
			Intent notification_intent = null;
			
			// A link opens with ACTION_VIEW. Otherwise a tap returns to the recorded top activity,
			// or to the launcher activity when none was found.
			if (link != null && link.length() > 0) {
				notification_intent = new Intent(Intent.ACTION_VIEW);
				notification_intent.setData(Uri.parse(link));
			}
			else {
				if (this.mTopActivity != null) {
					notification_intent = new Intent();
					
					notification_intent.setClassName(app_info.packageName, this.mTopActivity);
				}
				else {
					notification_intent = this.mAppContext.getPackageManager().getLaunchIntentForPackage(app_info.packageName);
				}

				notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			
			if (notify_id != null && notify_id.length() > 0) {
				notification_intent.putExtra(GSGCMHelper.GS_GCM_ID_KEY, notify_id);
			}
			
			Notification notification = null;

			// BIG_PIC shows the downloaded picture with the custom layout as its collapsed view.
			// The default branch uses that layout with the image as background when one exists,
			// else a plain title-and-message notification.
			switch (this.mStyle) {
			case PushNotificationRunnable.NOTIFICATION_STYLE_BIG_PIC:
				RemoteViews views = createRemoteView(app_info.packageName, app_info.icon, app_name, message, null);
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(this.mBitmap);
				
				style.setBigContentTitle(app_name);
				style.setSummaryText(message);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mAppContext);
				builder.setSmallIcon(app_info.icon);
				builder.setWhen(System.currentTimeMillis());
				builder.setStyle(style);
				builder.setContentIntent(PendingIntent.getActivity(this.mAppContext, sn, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT));
				builder.setAutoCancel(true);
				builder.setContent(views);
				
				notification = builder.build();
				
				break;
			default:
				if (this.mBitmap != null) {
					views = createRemoteView(app_info.packageName, app_info.icon, app_name, message, this.mBitmap);
					notification = new Notification();

					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.icon = app_info.icon;
					notification.tickerText = message;
					notification.when = System.currentTimeMillis();
					notification.contentView = views;
					notification.contentIntent = PendingIntent.getActivity(this.mAppContext, sn, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				else {
					notification = new Notification(app_info.icon, message, System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.setLatestEventInfo(this.mAppContext, app_name, message, PendingIntent.getActivity(this.mAppContext, sn, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
			}
			
			notification.sound = sound_uri;
			nm.notify(sn, notification);
			
			// Woken after posting so the new notification is visible.
			GSGCMHelper.turnScreenOn(this.mAppContext);
		}
	}
	
	private GSGCMHelper() {

	}
}
