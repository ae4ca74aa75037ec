/*
 * Shows the optional sign-up step of setup and routes the user onward. A device that UserUtils
 * reports as not needing registration goes straight to VideoSettingsInstructionActivity. Otherwise
 * the user either signs up through YogiUserRegActivity, which leads to the same screen after a
 * successful result, or skips to LockGeneralInstructionActivity.
 */
package com.valnotro.childlock.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbenor.safeplayapp.R;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.Notifier;
import com.valnotro.util.UserUtils;
import com.valnotro.util.YLog;

import java.io.IOException;

/**
 * Instruct user that being signed up is not currently required.
 * This step is optional. 
 */
public class VideoSignupInstructionActivity extends Activity {
    private static final int REGISTRATION_REQUEST = 1;
    
    private static final String TAG = "VideoSignupInstructionActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videosignupinstruction);
        
        // If the registration check throws, the error is logged, and a storage failure also sends
        // the SD card notification. The screen stays shown, so the user can still sign up or skip.
        try {
            if(!UserUtils.needDeviceRegistration(this)) {
                // already registered, go to next screen
                Intent intent = new Intent();
                intent.setClass(this, VideoSettingsInstructionActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (StorageException e) {
            Notifier.sendSDCardUnavailableNotification(this);
            YLog.e(TAG, "issue with SD card", e);
        } catch (ApplicationException e) {
            YLog.e(TAG, "error with application", e);
        } catch (IOException e) {
            YLog.e(TAG, "IO error", e);
        }
        
    }

    public void signup(View view) {
        Intent intent = new Intent();
        intent.setClass(this, YogiUserRegActivity.class);
        intent.putExtra(YogiUserRegActivity.CLOSE_AFTER_AUTH_PARAM, true);
        // The registration screen is started for a result so that onActivityResult below can
        // advance the flow once it returns.
        startActivityForResult(intent, REGISTRATION_REQUEST);
    }

    public void skip(View view) {
        Intent intent = new Intent();
        intent.setClass(this, LockGeneralInstructionActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, so any RESULT_OK opens video settings and closes this
        // screen. Any other result code leaves the user on this screen.
        if (resultCode == Activity.RESULT_OK) {
            
            Intent intent = new Intent();
            intent.setClass(this, VideoSettingsInstructionActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
