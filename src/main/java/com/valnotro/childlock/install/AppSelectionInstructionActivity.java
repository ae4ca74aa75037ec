package com.valnotro.childlock.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbenor.safeplayapp.R;
import com.galbenor.safeplayapp.SelectApprovedApps;

/**
 * This activity describes the first thing that the user needs to do during the initial installation: earmarking
 * apps as pre-approved (i.e. approved for kids).
 */
public class AppSelectionInstructionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appselectioninstruction);
    }

    /**
     * Button handler. This activity is not finished, so going back from app selection returns
     * here.
     */
    public void nextStep(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SelectApprovedApps.class);
        intent.setAction(SelectApprovedApps.ACTION_SELECT_APP_WELCOME_FLOW);
        startActivity(intent);
    }

}
