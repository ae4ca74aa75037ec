/*
 * Shows the final instruction screen of the initial setup. Its button handler records the welcome
 * guide as completed through ChildLock, then opens one of two screens depending on whether this
 * app is the device's default home app.
 */
package com.valnotro.childlock.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbenor.safeplayapp.ActivityUtils;
import com.galbenor.safeplayapp.ChildLock;
import com.galbenor.safeplayapp.MainEntryActivity;
import com.galbenor.safeplayapp.R;

/**
 * Instructions of the most essential aspects of the protection be applied.
 */
public class LockGeneralInstructionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockgeneralinstructions);
    }

    /**
     * The final step of the initial installation. 
     */
    public void nextStep(View view) {
        ChildLock.completedWelcomeGuide(this);
        
        // The launch target depends only on isDefaultHome: true opens ChildLock, anything else
        // opens MainEntryActivity; this activity itself is not finished.
        ActivityUtils.HomeResolutionInfo res = ActivityUtils.checkIfDefaultHome(this);
        Intent intent;
        if (res.isDefaultHome == true) {
            intent = new Intent(this, ChildLock.class);
        } else {
            intent = new Intent(this, MainEntryActivity.class);
        }
        startActivity(intent);
    }
}
