package com.galbenor.safeplayapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

/**
 * A screen that enables the ChildLock home component and lets subclasses
 * decide the next step of setting it as the default home screen
 * 
 */
public abstract class SetDefaultHomeActivity extends Activity {

	private static final String TAG = "SetDefaultHomeActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.childlockspalsh);
		
		// Subclasses choose the first step once the layout is set.
		decideNextStep();
	}
	
	public void activateLock(View v) {
        PackageManager pm = getPackageManager();
        ComponentName homeapp = new ComponentName(this.getPackageName(),
	    		this.getPackageName() + ".ChildLock");
	    // Enables the ChildLock component in this package. DONT_KILL_APP keeps this process
	    // running after the change.
	    pm.setComponentEnabledSetting(homeapp,
	    		PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	    		PackageManager.DONT_KILL_APP);
		
	    // Checked after enabling, so the newly enabled home component is included in the result.
	    ActivityUtils.HomeResolutionInfo homeResInfo = ActivityUtils.checkIfDefaultHome(this);
	    nextStepOnActivateLock(homeResInfo);
	}

	protected abstract void nextStepOnActivateLock(ActivityUtils.HomeResolutionInfo homeResInfo);
	
	protected abstract void decideNextStep();
}
