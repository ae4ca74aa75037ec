/*
 * Shows the screen for the setting that allows videos over 3G. onCreate loads the stored value
 * into the checkbox, and nextStep writes the checkbox state back before leaving for
 * MainEntryActivity. On a device that NetworkUtils does not report as a phone, the flow moves on
 * at once.
 */
package com.valnotro.childlock.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.galbenor.safeplayapp.ChildLock;
import com.galbenor.safeplayapp.LockSettingsManager;
import com.galbenor.safeplayapp.MainEntryActivity;
import com.galbenor.safeplayapp.R;
import com.valnotro.util.NetworkUtils;

/**
 * This activity allows the user to select her preferences regarding whether to 
 * allow videos over a 3G (non-Wifi) connection.
 */
public class VideoSettingsInstructionActivity extends Activity {
    
    private CheckBox mThreeGCheckBox = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!NetworkUtils.isPhone(this)) {
            /* We're running on a Wifi-only device */
            nextRegistrationStep();
            finish();
        }
        
        setContentView(R.layout.videosettingsinstruction);
        mThreeGCheckBox = (CheckBox)findViewById(R.id.threeGCheckbox);
        boolean threeGEnabled = LockSettingsManager.isVideoAllowedOn3G(this);
        mThreeGCheckBox.setChecked(threeGEnabled);
    }
    
    public void onThreeGClick(View view) {

    }
    
    public void nextStep(View view) {
        // Update the settings
        boolean is3GAllowed = mThreeGCheckBox.isChecked();
        // The stored preference changes only here, and it takes the checkbox state at the moment
        // the user continues.
        LockSettingsManager.setVideoAllowedOn3G(is3GAllowed, this);
        nextRegistrationStep();
    }
    
    /**
     * Shared by both exits, the non-phone path in onCreate and nextStep: each records the welcome
     * guide as completed and opens MainEntryActivity, but only the onCreate path finishes this
     * activity.
     */
    private void nextRegistrationStep() {
        ChildLock.completedWelcomeGuide(this);
        final Intent intent = new Intent(this, MainEntryActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
}
