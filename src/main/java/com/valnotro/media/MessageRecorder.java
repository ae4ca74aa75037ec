/*
 * Builds a screen in code with a status line and Record, Stop and Send buttons around a
 * YogiMediaRecorder. Send stops recording, starts the upload with the child's id and the device
 * id, and closes the screen.
 */
package com.valnotro.media;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotro.event.ValnoTro;

/**
 * Records a message for a child (extra "childid") and sends it to the web service.
 */
public class MessageRecorder extends Activity {

	private static final String TAG = "MessageRecorder";
	// a message earns no reward
	private static final String NO_REWARD = "";

	private YogiMediaRecorder mRecorder;
	private TextView mStatusView;
	private int mChildId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The child id is -1 when the intent has no "childid" extra.
		mChildId = getIntent().getIntExtra("childid", -1);
		// Creating the recorder deletes any recording left in the cache, so Send with nothing
		// recorded uploads nothing.
		mRecorder = new YogiMediaRecorder(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		mStatusView = new TextView(this);
		mStatusView.setText("Record a message");
		layout.addView(mStatusView);
		layout.addView(newButton("Record", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRecorder.startRecording();
				mStatusView.setText("Recording...");
			}
		}));
		layout.addView(newButton("Stop", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRecorder.stopRecording();
				mStatusView.setText("Recorded");
			}
		}));
		layout.addView(newButton("Send", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping first finishes the file before it is read; the upload runs in the
				// background after the screen closes.
				mRecorder.stopRecording();
				mRecorder.uploadRecording(String.valueOf(mChildId), NO_REWARD, NO_REWARD, NO_REWARD,
						ValnoTro.getInstance(MessageRecorder.this).getDeviceId());
				finish();
			}
		}));
		setContentView(layout);
	}

	private Button newButton(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	protected void onPause() {
		// Stops any recording when the screen leaves the front, so the microphone is not held;
		// with no recording running this does nothing.
		mRecorder.stopRecording();
		super.onPause();
	}
}
