/*
 * Lets a Unity caller pick a photo from the gallery or camera, shrinks it to a small JPEG and
 * uploads it. Status strings go to a Unity object and method. onCreate checks the extras and
 * starts the picker, and onActivityResult decodes the image, starts a PhotoUploadRunnable and
 * finishes at once. The runnable sends "Start", then the Base64 of the uploaded JPEG or "Error";
 * no image sends "Cancelled".
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class PhotoSelectProxyActivity extends Activity {
	private static final String PHOTO_UPLOAD_URL = "https://photos.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";
	/**
	 * Side in pixels of the square uploaded JPEG, and the lower bound when choosing the decode
	 * sample size.
	 */
	private final static int PHOTO_SIZE = 256;

	private final static int ALBUM_REQUEST_CODE = 0x00a1a1a1;
	private final static int CAMERA_REQUEST_CODE = 0x00cacaca; 
	
	/**
	 * Names the Unity GameObject and method that get status strings; if either is missing or
	 * empty, nothing is sent.
	 */
	public static final String PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT = "com.sylelor.unity.photoupload.callback.object";
	public static final String PHOTO_UPLOAD_PROXY_CALLBACK_METHOD = "com.sylelor.unity.photoupload.callback.method";
	
	public static final String PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA = "com.sylelor.photoupload.source";
	public static final String PHOTO_UPLOAD_PROXY_SESSION_EXTRA = "com.sylelor.photoupload.session";
	
	public static final int PHOTO_SOURCE_ALBUM = 0;
	public static final int PHOTO_SOURCE_CAMERA = 1;
	
	private String mSession;
	private String mCallbackObject;
	private String mCallbackMethod;
	
	/**
	 * Finishes without launching anything unless both the session and source extras are present;
	 * any source other than PHOTO_SOURCE_CAMERA opens the image picker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extra = this.getIntent().getExtras();
		Intent intent = null;
		
		if (!extra.containsKey(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SESSION_EXTRA)) {
			this.finish();
			return;
		}
		
		if (!extra.containsKey(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA)) {
			this.finish();
			return;
		}
		
		this.mSession = extra.getString(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SESSION_EXTRA);
		this.mCallbackObject = extra.getString(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT);
		this.mCallbackMethod = extra.getString(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_METHOD);
		
		int source = extra.getInt(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA);
		
		switch (source) {
		case PhotoSelectProxyActivity.PHOTO_SOURCE_CAMERA:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			this.startActivityForResult(intent, PhotoSelectProxyActivity.CAMERA_REQUEST_CODE);
			break;
		default:
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			this.startActivityForResult(intent, PhotoSelectProxyActivity.ALBUM_REQUEST_CODE);
			break;
		}
	}
	
	/**
	 * The request code picks the decoder, and a cancelled pick gives a null bitmap. The activity
	 * finishes right after starting the upload thread, which keeps copies of the session and
	 * callback references.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Bitmap bitmap = null;
		
		switch (requestCode) {
		case PhotoSelectProxyActivity.ALBUM_REQUEST_CODE:
			bitmap = this.getAlbumBitmap(intent);
			break;
		case PhotoSelectProxyActivity.CAMERA_REQUEST_CODE:
			bitmap = this.getCameraBitmap(intent);
			break;
		default:
			break;
		}
		
		if (bitmap != null) {
			new Thread(new PhotoUploadRunnable(this.mSession, PhotoSelectProxyActivity.CompressBitmap(bitmap), this.mCallbackObject, this.mCallbackMethod)).start();
		}
		else {
			PhotoSelectProxyActivity.SendUnityMessage(this.mCallbackObject, this.mCallbackMethod, "Cancelled");
		}
		
		this.finish();
	}
	
	/**
	 * Reads the thumbnail that the camera app returns in the data extra when no output URI was
	 * given.
	 */
	private Bitmap getCameraBitmap(Intent intent) {
		Bitmap output = null;
		
		if (intent != null) {
			output = intent.getParcelableExtra("data");
		}
		
		return output;
	}
	
	/**
	 * Resolves the content URI to a file path through the DATA column, then decodes twice: first
	 * only the bounds, then with a power-of-two sample size, so large photos never load at full
	 * size. With no URI, cursor or row, it returns null.
	 */
	private Bitmap getAlbumBitmap(Intent intent) {
		Bitmap output = null;
		
		if (intent != null && intent.getData() != null) {
			Uri uri = intent.getData();
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.managedQuery(uri, projection, null, null, null);
			int columnIndex = (cursor != null) ? cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) : -1;
			
			if (columnIndex >= 0 && cursor.moveToFirst() && columnIndex < cursor.getColumnCount()) {
				String filePath = cursor.getString(columnIndex);

				// 根據文件路徑創建Options
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// 解析圖片不載入BITMAP資料，僅僅獲取圖片寬高
				opts.inJustDecodeBounds = true;
				// 獲取寬高
				BitmapFactory.decodeFile(filePath, opts);
				// 實際改變圖片尺寸
				// 設定強制解析
				opts.inJustDecodeBounds = false;
				// 設定縮放比例
				opts.inSampleSize = getBitmapInSampleSize(opts.outWidth, opts.outHeight);

				output = BitmapFactory.decodeFile(filePath, opts);
			}
		}
		
		return output;
	}
	
	private static void SendUnityMessage(String callback_object, String callback_method, String param) {
		if (callback_object != null && callback_method != null) {
			if (callback_object.length() != 0 && callback_method.length() != 0) {
				UnityPlayer.UnitySendMessage(callback_object, callback_method, param);
			}
		}
	}
	
	/**
	 * Scales to PHOTO_SIZE square without filtering and encodes JPEG at quality 80; only the
	 * scaled copy is recycled.
	 */
	private static byte[] CompressBitmap(Bitmap bitmap) {
		byte[] output = null;
		
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			
			Bitmap temp = Bitmap.createScaledBitmap(bitmap, PHOTO_SIZE, PHOTO_SIZE, false);
			temp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			temp.recycle();
			output = baos.toByteArray();
		}
		
		return output;
	}
	
	/**
	 * Doubles the sample size while halving both sides still leaves each at least PHOTO_SIZE. For
	 * 1024x768, 512x384 passes and gives 2, then 256x192 fails on height, so 2 is returned. A side
	 * under 512 gives 1.
	 */
	private static int getBitmapInSampleSize(int width, int height) {
		int size = 1;
		
		// 照片縮圖比例
		while (width >> 1 >= PHOTO_SIZE && height >> 1 >= PHOTO_SIZE) {
			width >>= 1;
			height >>= 1;
			size <<= 1;
		}
		
		return size;
	}
	
	/**
	 * Posts the JPEG as a multipart form upload off the main thread and reports the outcome to
	 * Unity.
	 */
	private static class PhotoUploadRunnable implements Runnable {
		private String mSession;
		private byte[] mData;
		private String mCallbackObject;
		private String mCallbackMethod;
		
		public PhotoUploadRunnable(String session, byte[] data, String callback_object, String callback_method) {
			this.mSession = session;
			this.mData = data;
			this.mCallbackObject = callback_object;
			this.mCallbackMethod = callback_method;
		}
		
		@Override
		public void run() {
			Random random = new Random();
			String status = "Error";
			HttpURLConnection connection = null;
			
			PhotoSelectProxyActivity.SendUnityMessage(this.mCallbackObject, this.mCallbackMethod, "Start");
			
			try {
				String boundaryString = String.format(Locale.ENGLISH, "%07d%07d%07d%07d", 
						random.nextInt(Integer.MAX_VALUE),
						random.nextInt(Integer.MAX_VALUE),
						random.nextInt(Integer.MAX_VALUE),
						random.nextInt(Integer.MAX_VALUE),
						random.nextInt(Integer.MAX_VALUE));

				// Random digits make it unlikely that the boundary appears inside the JPEG bytes.
				String boundary = String.format("---------------------------%s", boundaryString);
				String contentType = String.format("multipart/form-data; boundary=%s", boundary);
				// The session fills the key parameter, and a random 0 to 999 fills rand.
				URL url = new URL(String.format(PhotoSelectProxyActivity.PHOTO_UPLOAD_URL, this.mSession, random.nextInt(1000)));
				connection = (HttpURLConnection)url.openConnection();
				
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(10000);
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", contentType);

				OutputStream os = connection.getOutputStream();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
				
				writer.append(String.format("\r\n--%s\r\n", boundary));
				writer.append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n");
				writer.append(String.format("Content-Length: %d\r\n", this.mData.length));
				// Flushed before raw bytes go to the same stream, so the part headers come before
				// the image data.
				writer.append("Content-Type: application/octet-stream\r\n\r\n").flush();
				
				os.write(this.mData);
				os.flush();
				writer.append(String.format("\r\n--%s--\r\n", boundary)).flush();
				writer.close();

				// On success it reports the Base64 of the bytes that were sent, not the server
				// response; any other status or exception leaves "Error".
				if (connection.getResponseCode() == 200) {
					status = Base64.encodeToString(this.mData, Base64.NO_WRAP);
				}
			} catch (Exception e) {
				
			} finally {
				// Disconnects in finally, so the connection is also released when the upload
				// fails.
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			PhotoSelectProxyActivity.SendUnityMessage(this.mCallbackObject, this.mCallbackMethod, status);
		}
	}
}
