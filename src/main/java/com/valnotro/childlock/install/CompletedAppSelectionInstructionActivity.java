package com.valnotro.childlock.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbenor.safeplayapp.R;
import com.valnotro.user.YogiUserRegActivity;

/**
 * This activity is shown after the user has completed the initial pre-approved apps installation. In this page we
 * inform the user that has also the option to login, but that currently it is not necessary.  
 */
public class CompletedAppSelectionInstructionActivity extends Activity {
    /**
     * Only one request is started here, so onActivityResult does not check the request code.
     */
    private static final int REGISTRATION_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.completedappselectioninstruction);
    }

    public void signup(View view) {
        Intent intent = new Intent();
        intent.setClass(this, YogiUserRegActivity.class);
        intent.putExtra(YogiUserRegActivity.CLOSE_AFTER_AUTH_PARAM, true);
        startActivityForResult(intent, REGISTRATION_REQUEST);
    }

    /**
     * Skipping leads to the video signup step instead, and this screen stays on the back stack.
     */
    public void skip(View view) {
        Intent intent = new Intent();
        intent.setClass(this, VideoSignupInstructionActivity.class);
        startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful registration moves on, to video settings, and this screen is finished
        // so back skips it. A cancel leaves the user here to choose again.
        if (resultCode == Activity.RESULT_OK) {

            Intent intent = new Intent();
            intent.setClass(this, VideoSettingsInstructionActivity.class);
            startActivity(intent);
            finish();
        }
    }    
}
