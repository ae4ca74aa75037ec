/*
 * Returns bitmaps for web image URLs. Each downloaded file is kept under images/ in YogiStorage,
 * named by the MD5 hex of its URL, so the same URL always maps to the same file. One shared
 * instance holds the application context; getImage looks for the cache file and calls download
 * only when it is missing. download writes to a .part file and renames it only after the whole
 * body is written, so an interrupted download leaves nothing under the final name.
 */
package com.valnotro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images of the web service, cached in the SDK's storage under the MD5 of their URL.
 */
public class ImageCacheManager {

	private static final String TAG = "ImageCacheManager";
	private static final String IMAGE_FOLDER = "images/";

	private static ImageCacheManager mInstance = null;
	private Context mAppCtx;

	private ImageCacheManager(Context ctx) {
		// The application context is kept because this shared instance outlives any activity that
		// asked for it.
		mAppCtx = ctx.getApplicationContext();
	}

	public static synchronized ImageCacheManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ImageCacheManager(ctx);
		}
		return mInstance;
	}

	/**
	 * @return the image at url, from the cache when it is there, else downloaded and cached;
	 *         null when the file is no image
	 */
	public Bitmap getImage(String url) throws SystemException, StorageException {
		if (url == null) {
			return null;
		}
		// A new YogiStorage per call can throw StorageException when external storage is unusable;
		// getFile also creates the images folder.
		File cached = new YogiStorage(mAppCtx).getFile(IMAGE_FOLDER + StringUtils.md5Hex(url));
		if (!cached.exists()) {
			download(url, cached);
		}
		// BitmapFactory returns null when the file does not decode as an image, which is the null
		// case the javadoc names.
		return BitmapFactory.decodeFile(cached.getAbsolutePath());
	}

	private void download(String url, File target) throws SystemException {
		YLog.d(TAG, "downloading image " + url);
		File partial = new File(target.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new SystemException("image download failed: " + conn.getResponseCode() + " " + url);
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(partial);
				try {
					// The whole image is read into memory before it is written out.
					out.write(YogiStorage.readAll(in));
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			// The rename comes after both streams are closed, so the cache name only ever holds a
			// complete file.
			if (!partial.renameTo(target)) {
				throw new SystemException("unable to store image " + url);
			}
		} catch (IOException e) {
			// Removes the partial file; with no file under the final name, the next getImage
			// downloads it again.
			partial.delete();
			throw new SystemException("image download failed: " + url, e);
		}
	}
}
