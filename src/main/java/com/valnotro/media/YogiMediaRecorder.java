/*
 * Records from the microphone into one 3GP file in the app's cache and uploads it with the child's
 * fields. startRecording and stopRecording share the single MediaRecorder field, and
 * uploadRecording sends whatever file the last recording left.
 */
package com.valnotro.media;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;

import com.valnotro.file.AsyncFileUpload;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.YLog;

import java.io.File;
import java.io.IOException;

/**
 * Records a message from the microphone into a file and uploads it to the web service.
 */
public class YogiMediaRecorder {

	private static final String TAG = "YogiMediaRecorder";
	public static final String RECORDING_FILENAME = "recording.3gp";
	private static final String UPLOAD_URL_PATH = "/developer_access/file_upload.php";

	private Context mContext;
	private MediaRecorder mRecorder = null;
	private File mRecordingFile;

	public YogiMediaRecorder(Context ctx) {
		mContext = ctx;
		// One fixed file in the cache directory, overwritten by each recording.
		mRecordingFile = new File(ctx.getCacheDir(), RECORDING_FILENAME);
		// a recording left by an earlier screen is not this one's
		mRecordingFile.delete();
	}

	public void startRecording() {
		// Starting twice releases the earlier recorder before a new one is made.
		stopRecording();
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source, output format, encoder and output file set in this
		// order, before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mRecordingFile.getAbsolutePath());
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			YLog.e(TAG, "unable to start recording", e);
			// After a failed start the recorder is released and cleared, so a later stopRecording
			// does nothing.
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stopRecording() {
		if (mRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when nothing valid was recorded;
				// the recorder is released either way.
				mRecorder.stop();
			} catch (RuntimeException e) {
				YLog.e(TAG, "recording stopped before any sound", e);
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void uploadRecording(String childid, String coreskillid, String rewardType, String rewardValue,
			String deviceId) {
		// No file means Record was never pressed since the screen was built.
		if (!mRecordingFile.exists()) {
			YLog.d(TAG, "nothing recorded, nothing to upload");
			return;
		}
		// The upload URL is the SDK's server address followed by the upload path.
		AsyncFileUpload upload = new AsyncFileUpload(mContext, SDKConfig.getWSServerUrl() + UPLOAD_URL_PATH);
		upload.addFilePart("recording", Uri.fromFile(mRecordingFile), mContext.getContentResolver());
		upload.addPart("childid", childid);
		upload.addPart("coreskillid", coreskillid);
		upload.addPart("rewardType", rewardType);
		upload.addPart("rewardValue", rewardValue);
		upload.addPart("name_dev", deviceId);
		upload.doUploadFile();
	}
}
