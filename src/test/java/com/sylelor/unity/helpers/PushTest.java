/*
 * Tests GSGCMHelper's registration and how push broadcasts become notifications. Host.push
 * delivers a broadcast to the app's receiver and builds the service it starts. message() sends a
 * RECEIVE broadcast and waits for a new notification. installPushService and appInFront set up the
 * installed package and the task list. The tests check a notification's id, text, sound, picture
 * and the intent a tap opens, and when nothing is posted.
 */
package com.sylelor.unity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.sylelor.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push registration and push message to notification, as the push service's broadcasts start them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final android.app.Application app = Host.app();
	/**
	 * Robolectric's shadow of the notification manager, used to count posted notifications and
	 * read them by id.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private static void installPushService() {
		// Installs a package under the push service's package name; without it, GSGCMHelper.start
		// sends no registration request, as the second test shows.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(Host.app().getPackageManager()).installPackage(gsf);
	}

	private Notification message(Intent message) throws Exception {
		// The wait is for the count to grow, not for an id, and the first notification posted
		// after the call is returned; it fails after 5 seconds if none appears.
		int before = notifications.size();
		Host.push(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		Host.idleUntil(() -> notifications.size() > before);
		return notifications.getAllNotifications().get(before);
	}

	/**
	 * The order of the task list decides whether the app is in front: with inFront the app's task
	 * comes first, otherwise the other app's task does. The app's task has the entry activity at
	 * its base and top as its top activity.
	 */
	private static void appInFront(boolean inFront, String top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(Host.app(), UnityEntryActivity.class);
		task.topActivity = new ComponentName(Host.app(), top);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.baseActivity = other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(inFront ? Arrays.asList(task, other) : Arrays.asList(other, task));
	}

	private String picture() throws Exception {
		File file = folder.newFile();
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", file);
		// Returns the file URI of a newly written 64x32 PNG, the form the picture extras are given
		// in.
		return file.toURI().toString();
	}

	@Test
	public void registersWithTheManifestSenderUntilThePushServiceAnswers() throws Exception {
		installPushService();
		// While no registration id is stored, start answers false and sends a REGISTER request to
		// the push service instead.
		assertFalse(GSGCMHelper.start(app));
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("123456789012", request.getStringExtra("sender"));

		Host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// The REGISTRATION broadcast is handled off the test's call, so the test waits until the
		// id is stored before start answers true.
		Host.idleUntil(() -> "reg-1".equals(GCMRegistrar.getRegistrationId(app)));
		assertTrue(GSGCMHelper.start(app));
	}

	@Test
	public void withoutPushServiceOrOnErrorNothingIsRegistered() throws Exception {
		assertFalse(GSGCMHelper.start(app));
		assertEquals(null, shadowOf(app).getNextStartedService());

		installPushService();
		android.app.Service service = Host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// Waiting until the service stops itself makes sure the error answer has been handled
		// before start is checked again.
		Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertFalse(GSGCMHelper.start(app));
	}

	@Test
	public void messageWhileAwayPostsNotificationThatOpensTheGame() throws Exception {
		Notification notification = message(new Intent().putExtra("msg", "Your table is ready")
				.putExtra("serial", " 7 ").putExtra("notify_id", "n-7"));
		assertEquals(notification, notifications.getNotification(7));
		assertEquals("Your table is ready", notification.tickerText);
		assertEquals("Unity Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// With no sound extra given, the default notification sound is used.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityEntryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("n-7", open.getStringExtra(GSGCMHelper.GS_GCM_ID_KEY));

		Notification next = message(new Intent().putExtra("msg", "Next").putExtra("serial", "41").putExtra("notify_id", "n-41"));
		assertEquals("n-41", shadowOf(next.contentIntent).getSavedIntent().getStringExtra(GSGCMHelper.GS_GCM_ID_KEY));
		// Each notification keeps its own pending intent: the second one's id does not overwrite
		// the first's.
		assertEquals("n-7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(GSGCMHelper.GS_GCM_ID_KEY));
	}

	@Test
	public void whenNotificationsShow() throws Exception {
		appInFront(true, UnityMainActivity.class.getName());
		// With the game's activity on top, the screen on and no link, this message posts nothing,
		// so the only notification is the link one below.
		Host.push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "hi").putExtra("serial", "5"));
		Notification link = message(new Intent().putExtra("msg", "news").putExtra("GGLink", "https://news.example/1")
				.putExtra("serial", "x").putExtra("sound", "file:///sdcard/bell.ogg"));
		assertEquals("in front, screen on, no link: none", 1, notifications.size());
		assertEquals(link, notifications.getNotification(0));
		assertEquals(Uri.parse("file:///sdcard/bell.ogg"), link.sound);
		Intent open = shadowOf(link.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// A GGLink extra makes a tap open the link with ACTION_VIEW instead of the game, and the
		// notification is posted even while the game is in front.
		assertEquals(Uri.parse("https://news.example/1"), open.getData());

		// With the screen off, a message is posted even though the game is still in front.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		assertNotNull("screen off", message(new Intent().putExtra("msg", "hi").putExtra("serial", "3")));
	}

	@Test
	public void tappingOpensTheTopActivityOfTheAppsTask() throws Exception {
		appInFront(false, UnityMainActivity.class.getName());
		// While another app's task is in front, a tap reopens the top activity of the app's task;
		// no notify_id was sent, so the intent carries no id extra.
		Intent open = shadowOf(message(new Intent().putExtra("msg", "hi")).contentIntent).getSavedIntent();
		assertEquals(UnityMainActivity.class.getName(), open.getComponent().getClassName());
		assertFalse(open.hasExtra(GSGCMHelper.GS_GCM_ID_KEY));
	}

	@Test
	public void pictures() throws Exception {
		Notification big = message(new Intent().putExtra("msg", "hi").putExtra("serial", "1").putExtra("big_img", picture()));
		// big_img puts the loaded picture into the notification's big-picture extra.
		assertNotNull(big.extras.getParcelable(Notification.EXTRA_PICTURE));

		Notification background = message(new Intent().putExtra("msg", "look").putExtra("serial", "2").putExtra("background_img", picture()));
		// background_img switches the notification to a custom remote-view layout holding the
		// picture, the title and the message text.
		assertEquals(R.layout.sylelor_gcm_remoteview_layout, background.contentView.getLayoutId());
		// Applying the remote view into a new parent lets the test read the image and text views
		// the notification would show.
		FrameLayout view = (FrameLayout) background.contentView.apply(app, new FrameLayout(app));
		assertNotNull(((ImageView) view.findViewById(R.id.gcm_background_imageview)).getDrawable());
		assertEquals("Unity Game", ((TextView) view.findViewById(R.id.gcm_title_textview)).getText().toString());
		assertEquals("look", ((TextView) view.findViewById(R.id.gcm_content_textview)).getText().toString());
	}
}
