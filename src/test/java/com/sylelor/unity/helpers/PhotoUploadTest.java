/*
 * Tests PhotoSelectProxyActivity, which the game starts with a session, a source type and a Unity
 * callback object and method. It starts a picker or camera activity for a result, uploads the
 * picture to a PhotoUploadServer listening locally on port 443, and reports to Unity. Each test
 * answers that request through Robolectric's activity shadow, then waits on Host.unity() for the
 * reports: "Start", then the Base64 of the uploaded bytes, or "Error" or "Cancelled". Gallery
 * gives the file path for the album case, and the server is started before each test and stopped
 * after it.
 */
package com.sylelor.unity.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.sylelor.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PhotoUploadServer;

/** Photo upload, as a game starts the activity; the upload reaches the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Created in serve() with the keystore path from the photo.keystore system property and
	 * session "s-1"; the camera test's "s-2" upload is answered with Error.
	 */
	private PhotoUploadServer server;

	/** The gallery's content provider, as the picker's answer names a picture in it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; each test sets it
		 * before registering the provider, and every query returns it as the single row.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The one-value row fits only a one-column projection, since MatrixCursor rejects a
			// row whose length differs from its column count.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void serve() throws Exception {
		server = new PhotoUploadServer(443, System.getProperty("photo.keystore"), "changeit", "s-1");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Starts the activity as the game does; gives the picker's request. */
	private static Activity start(String session, int source) {
		Intent intent = new Intent(Host.app(), PhotoSelectProxyActivity.class)
				.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SESSION_EXTRA, session)
				.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA, source)
				.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT, "Photo")
				.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_METHOD, "OnPhoto");
		return Robolectric.buildActivity(PhotoSelectProxyActivity.class, intent).setup().get();
	}

	private static void answer(Activity activity, Intent data) {
		// Takes the request the activity started and feeds it back as its result with RESULT_OK;
		// data may be null, which the cancel test relies on.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
	}

	/**
	 * Waits until Unity holds at least count messages and returns the count-th, counting from 1;
	 * messages build up across activities in one test, so a second upload reads message 4.
	 */
	private static String result(int count) {
		Host.idleUntil(() -> Host.unity().size() >= count);
		return Host.unity().get(count - 1);
	}

	@Test
	public void albumPictureIsScaledAndUploadedThenSentToUnity() throws Exception {
		File picture = folder.newFile();
		// A 1200x900 picture goes in and a 256x256 JPEG is expected out, so the aspect ratio is
		// not kept.
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", picture);
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");

		Activity activity = start("s-1", PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		answer(activity, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		String photo = result(2);
		assertEquals("Photo.OnPhoto(Start)", Host.unity().get(0));
		byte[] uploaded = server.photo("s-1");
		// The report carries the uploaded bytes themselves, Base64 with no line breaks, so
		// comparing against what the server stored checks both sides.
		assertEquals("Photo.OnPhoto(" + Base64.encodeToString(uploaded, Base64.NO_WRAP) + ")", photo);
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(uploaded));
		assertEquals(Arrays.asList(256, 256), Arrays.asList(jpeg.getWidth(), jpeg.getHeight()));
	}

	@Test
	public void cameraPictureIsUploaded_refusedUploadSendsError() throws Exception {
		Activity activity = start("s-2", PhotoSelectProxyActivity.PHOTO_SOURCE_CAMERA);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		// The camera's answer carries a bitmap under the "data" extra instead of a URI.
		answer(activity, new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		assertEquals("Photo.OnPhoto(Error)", result(2));

		answer(start("s-1", PhotoSelectProxyActivity.PHOTO_SOURCE_CAMERA),
				new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		String photo = result(4);
		assertEquals("Photo.OnPhoto(" + Base64.encodeToString(server.photo("s-1"), Base64.NO_WRAP) + ")", photo);
	}

	@Test
	public void noPictureBackIsCancelled_noSessionOpensNothing() {
		Activity activity = start("s-1", PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM);
		answer(activity, null);
		// An answer whose URI has no registered provider is reported as Cancelled, the same as a
		// null answer.
		answer(start("s-1", PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM), new Intent().setData(Uri.parse("content://gone/images/7")));
		assertEquals(Arrays.asList("Photo.OnPhoto(Cancelled)", "Photo.OnPhoto(Cancelled)"), Host.unity());

		// Without a session extra or callback method, the activity starts no picker and reports
		// nothing, so Unity still holds only the two earlier reports.
		Intent intent = new Intent(Host.app(), PhotoSelectProxyActivity.class)
				.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA, PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM)
				.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT, "Photo");
		activity = Robolectric.buildActivity(PhotoSelectProxyActivity.class, intent).setup().get();
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, Host.unity().size());
	}
}
