package com.galbenor.safeplayapp;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.valnotro.user.ChildWorldActivity;

public class ChildLockYogiWorldTabActivity extends Activity 
{
	private static String TAG = "ChildLockYogiWorldTabActivity"; 
	
	/**
	 * Request code for ChildWorldActivity. The result is not inspected.
	 */
	private static final int INTENT_CODE_START_YOGIWORLD = 0;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.childworldtab);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   	    	
    	// when child world tab closes, we just directly set the tab host to display the first tab:
    	// allApps tab 
    	TabActivity parent = (TabActivity) getParent();
    	TabHost th = parent.getTabHost();
    	// Runs for every result code, including cancel.
    	th.setCurrentTab(0);
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume()
    {
    	// start Yogi World 
	  	Intent intent = new Intent(this, ChildWorldActivity.class);
	  	intent.putExtra("origin", "YogiRewardsButton");
	  	// Started on every resume, not just once in onCreate, so returning to this tab reopens it.
	  	startActivityForResult(intent, INTENT_CODE_START_YOGIWORLD);
	  	
    	super.onResume();
    }

}
