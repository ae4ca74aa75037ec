/*
 * Responds to the BOOT_COMPLETED broadcast by disabling the ChildLock component through the
 * PackageManager and ignores every other action.
 */
package com.galbenor.safeplayapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valnotro.util.YLog;

/**
 * Disables the lock when the device has finished booting
 */
public class DeviceLifeCycleReceiver extends BroadcastReceiver 
{
	private static final String TAG = "DeviceLifeCycleReceiver";
	    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
    	{
        	Log.d(TAG, "received BOOT COMPLETED broadcast");
        	
        	PackageManager pkgMgr = context.getPackageManager();
        	
            if (pkgMgr != null)
            {
                ComponentName lockComp = new ComponentName(context, ChildLock.class);
                
                // DONT_KILL_APP keeps the app's process running; the disabled state persists until
                // some code enables the component again.
                pkgMgr.setComponentEnabledSetting(lockComp,
                                                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                            PackageManager.DONT_KILL_APP);
    		}
    		
    		YLog.d(TAG, "disabled the lock");
    	}
    }
}
