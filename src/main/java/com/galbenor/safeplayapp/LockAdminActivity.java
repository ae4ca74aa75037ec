/*
 * Shows the parent settings screen, with buttons to choose approved apps and to go back, and a
 * checkbox for video off Wi-Fi. The checkbox reads and writes the setting through
 * LockSettingsManager, so what is shown always matches what is stored.
 */
package com.galbenor.safeplayapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The parent settings screen, opened from the lock after the parent question.
 */
public class LockAdminActivity extends Activity {

	private static final String TAG = "LockAdminActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parent_mode);

		findViewById(R.id.approveappsbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LockAdminActivity.this, SelectApprovedApps.class));
			}
		});

		CheckBox threeGCheckBox = (CheckBox) findViewById(R.id.threeGCheckbox);
		// The stored value is set before the listener is attached, so loading the screen does not
		// write the setting back.
		threeGCheckBox.setChecked(LockSettingsManager.isVideoAllowedOn3G(this));
		threeGCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is stored at once; there is no save step when the screen closes.
				LockSettingsManager.setVideoAllowedOn3G(isChecked, LockAdminActivity.this);
			}
		});

		findViewById(R.id.backtoChildButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing returns to whichever screen started this one.
				finish();
			}
		});
	}
}
