/*
 * Builds a multipart/form-data POST from text fields and content-URI files, then sends it from an
 * AsyncTask. Parts are added first and doUploadFile starts the task, which writes the fields, then
 * the files, then the closing boundary, and reads the answer. Any failure is logged and yields
 * false. On success, a YogiUserRegActivity given as the context is told through uploadComplete.
 */
package com.valnotro.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.WebServiceClient;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiStorage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart POST of files and fields to the web service, off the UI thread. A registration
 * screen that started it is told when it succeeded.
 */
public class AsyncFileUpload {

	private static final String TAG = "AsyncFileUpload";
	private static final String BOUNDARY = "----ValnoTroUploadBoundary";
	private static final String LINE_END = "\r\n";

	private Context mContext;
	private String mUrl;
	/**
	 * Each entry is a name and value pair.
	 */
	private List<String[]> mParts = new ArrayList<String[]>();
	private List<FilePart> mFileParts = new ArrayList<FilePart>();

	private static class FilePart {
		String mName;
		Uri mFileUri;
		ContentResolver mResolver;
	}

	public AsyncFileUpload(Context ctx, String url) {
		mContext = ctx;
		mUrl = url;
	}

	public void addFilePart(String name, Uri fileUri, ContentResolver resolver) {
		FilePart part = new FilePart();
		part.mName = name;
		part.mFileUri = fileUri;
		part.mResolver = resolver;
		mFileParts.add(part);
	}

	public void addPart(String name, String value) {
		mParts.add(new String[] { name, value });
	}

	public void doUploadFile() {
		// Parts must all be added before this call, since the background task reads the lists
		// while it writes.
		new UploadTask().execute();
	}

	private class UploadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HttpURLConnection conn = WebServiceClient.openConnection(mContext, "POST", mUrl);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream out = conn.getOutputStream();
				try {
					// Each field is written as the boundary line, its Content-Disposition header,
					// a blank line, the value and CRLF.
					for (String[] part : mParts) {
						out.write(("--" + BOUNDARY + LINE_END + "Content-Disposition: form-data; name=\"" + part[0]
								+ "\"" + LINE_END + LINE_END + part[1] + LINE_END).getBytes("UTF-8"));
					}
					for (FilePart filePart : mFileParts) {
						// Each file is read whole into memory before it is written, and its stream
						// is closed even when reading fails.
						InputStream in = filePart.mResolver.openInputStream(filePart.mFileUri);
						byte[] content;
						try {
							content = YogiStorage.readAll(in);
						} finally {
							in.close();
						}
						out.write(("--" + BOUNDARY + LINE_END + "Content-Disposition: form-data; name=\"" + filePart.mName
								+ "\"; filename=\"" + filePart.mFileUri.getLastPathSegment() + "\"" + LINE_END
								+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
						out.write(content);
						out.write(LINE_END.getBytes("UTF-8"));
					}
					// The closing boundary carries a trailing "--" to end the body.
					out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// The answer is read only after the body is closed; an error there also returns
				// false.
				WebServiceClient.readResponse(conn);
				return true;
			} catch (Exception e) {
				YLog.e(TAG, "upload to " + mUrl + " failed", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			// Runs on the UI thread; any other context, or a failed upload, gets no call.
			if (uploaded && mContext instanceof YogiUserRegActivity) {
				((YogiUserRegActivity) mContext).uploadComplete();
			}
		}
	}
}
