/*
 * Roots the SDK's files in a valnotro folder under the app's external files directory. The
 * constructor checks the SD card and creates the folder, throwing StorageException when it cannot,
 * so later methods can assume the folder exists. getFile also makes parent folders for nested
 * names, writeString writes through it, and readSmallTextFile reads a whole file as UTF-8. readAll
 * is the stream reader shared with downloads.
 */
package com.valnotro.util;

import android.content.Context;

import com.valnotro.exception.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SDK's files, kept on external storage in a folder of the app's own.
 */
public class YogiStorage {

	private static final String TAG = "YogiStorage";
	private static final String SDK_FOLDER = "valnotro";

	public static class FileInfo {
		public String mFileContent;
	}

	private File mDir;

	/**
	 * @throws StorageException when there is no SD card, or it cannot be written
	 */
	public YogiStorage(Context ctx) throws StorageException {
		if (!DeviceUtils.hasSDCard()) {
			throw new StorageException("no SD card");
		}
		if (DeviceUtils.hasUnwritableSDCard()) {
			throw new StorageException("SD card is not writable");
		}
		// getExternalFilesDir returns null when external storage is unavailable, even after the
		// card checks have passed.
		File baseDir = ctx.getExternalFilesDir(null);
		if (baseDir == null) {
			throw new StorageException("external storage unavailable");
		}
		mDir = new File(baseDir, SDK_FOLDER);
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			throw new StorageException("unable to create " + mDir);
		}
	}

	/**
	 * @return the file of the given name in the SDK's folder, its parent folders made
	 */
	public File getFile(String fileName) {
		File file = new File(mDir, fileName);
		// Makes the folders for names with a path, such as images/ plus a hash; if they cannot be
		// made, the failure shows when the file is opened.
		file.getParentFile().mkdirs();
		return file;
	}

	public FileInfo readSmallTextFile(String fileName) throws FileNotFoundException, IOException {
		// Opens the file without getFile, so no folders are made, and a missing file raises
		// FileNotFoundException, which SecurityConfig treats as unregistered.
		InputStream in = new FileInputStream(new File(mDir, fileName));
		try {
			FileInfo info = new FileInfo();
			info.mFileContent = new String(readAll(in), "UTF-8");
			return info;
		} finally {
			in.close();
		}
	}

	public void writeString(String fileName, String content) throws IOException {
		// FileOutputStream truncates an existing file, so the new content replaces the old.
		OutputStream out = new FileOutputStream(getFile(fileName));
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		// read returns -1 only at end of stream, and n can be smaller than the chunk, so exactly n
		// bytes are copied each time.
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
