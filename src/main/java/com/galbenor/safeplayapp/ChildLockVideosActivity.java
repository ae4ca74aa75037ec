/*
 * Shows the video channels the current child may watch as a thumbnail grid, behind network checks
 * and player selection. selectPlayer checks connectivity and the 3G setting, then starts
 * PlayerSelectionActivity and requires a registered user. On RESULT_OK, ChannelLoadMonitoringTask
 * waits in the background while VideoConfigManager is still loading its initial config. It then
 * calls displayAllowedChannels, which binds the child's ChannelPermission list from the cached
 * config to ChannelAdapter. No network, 3G not allowed, a cancelled selection and a missing cached
 * config all switch the parent TabActivity back to tab 0, so this activity must be hosted inside a
 * TabActivity. Tapping a channel opens VideoChannelActivity with the channel's name.
 */
package com.galbenor.safeplayapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galbenor.safeplayapp.view.YogiTextView;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.util.ImageCacheManager;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.YLog;
import com.valnotro.video.ChannelPermission;
import com.valnotro.video.VideoChannelConfig;
import com.valnotro.video.VideoConfigManager;

import java.util.ArrayList;
import java.util.List;

public class ChildLockVideosActivity extends Activity 
{
    private static final String TAG = "ChildLockVideosActivity";
	/**
	 * Extra key under which the selected channel's name is passed to VideoChannelActivity.
	 */
	public static final String INTENT_CHANNEL_NAME_KEY = "channelName";

    /**
     * Request code that lets onActivityResult recognise the player-selection result.
     */
    private static final int INTENT_CODE_SELECT_PLAYER = 6;

	private GridView mChannelGridView = null;
	private YogiTextView mErrorTextView = null;
	/**
	 * Stays null if getInstance throws in onCreate; displayAllowedChannels and the monitoring task
	 * both check for null before using it.
	 */
	private VideoConfigManager mVManager = null;
	private ImageCacheManager mImageCacheMgr;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try
        {
        	mVManager = VideoConfigManager.getInstance(this);
        }
        catch(ApplicationException e)
        {
        	YLog.e(TAG, "error instantiating video manager", e);
        }
        // Source of channel thumbnails in ChannelAdapter.getView.
        mImageCacheMgr = ImageCacheManager.getInstance(this);
        
        setContentView(R.layout.childvideochannels);

        mChannelGridView = (GridView) findViewById(R.id.allChannels);
        mErrorTextView = (YogiTextView) findViewById(R.id.errorText);
        
    }
    
    public void selectPlayer()
    {
        // Without a connection no player is chosen; the user sees a toast and is sent back to the
        // first tab.
        if (!NetworkUtils.isOnline(this))
        {	
        	Toast.makeText(this, "Sorry, videos require network", Toast.LENGTH_SHORT).show();
        	
        	goBackToFirstTab();
        }
        else
        {
        	// Off Wi-Fi, videos are allowed only if the 3G setting in LockSettingsManager permits
        	// them.
        	boolean isOnWifi = NetworkUtils.isOnWIFI(this);
        	if (!isOnWifi)
        	{
        		boolean threeGAllowed = LockSettingsManager.isVideoAllowedOn3G(this);
        		if (!threeGAllowed)
        		{
        			Toast.makeText(this, "Sorry, your SafePlay" + 
        					" settings do not allow videos over 3G.  Please enable " +
        					"3G videos in SafePlay Settings.", Toast.LENGTH_LONG).show();
        	    	
        	    	goBackToFirstTab();
        	    	// The return is needed because the code below would otherwise go on to start
        	    	// player selection.
        	    	return;
        		}
        	}
        	
        	// select the player and then display allowed channels.
        	// This activity requires user to be registered
        	Intent intent = new Intent(getApplicationContext(),PlayerSelectionActivity.class);
        	// Guest players are not offered, and the chosen player must be a registered user.
        	intent.putExtra(PlayerSelectionActivity.ADD_GUEST_PLAYER_INTENT_KEY, false);
        	intent.putExtra(PlayerSelectionActivity.REQUIRES_USER_REGISTRATION_INTENT_KEY, true);
        	intent.putExtra("origin", "YogiMyVideosButton");
        	startActivityForResult(intent, INTENT_CODE_SELECT_PLAYER);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    { 
        // Rebinds the grid from the cached config whenever the configuration changes.
        displayAllowedChannels();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() 
    { 	
        super.onPause();
    }

    @Override
    public void onDestroy() 
    { 	
        super.onDestroy();
    }

    @Override
    protected void onResume() 
    { 	
        super.onResume();
    }

    @Override
    protected void onStart() 
    { 	
        super.onStart();
    }

    @Override
    protected void onStop() 
    { 	
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
    	// do nothing
    }

    ///////  List Adapter  ///////

	static class ChannelViewHolder
	{
		ImageView mChannelThumbnailImageView;
		ImageView mLockImageView;
	}
	
    /**
     * Binds each ChannelPermission to a thumbnail and a lock icon in the channel grid.
     */
    private class ChannelAdapter extends ArrayAdapter<ChannelPermission>
    {
    	public ChannelAdapter(Context context, ArrayList<ChannelPermission> channelPermList)
    	{
    		// The resource id is 0 because getView inflates channel_grid_item itself.
    		super(context, 0, channelPermList);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		ImageView channelImageView;
    		ImageView lockView;
    		
    		ChannelPermission channelPerm = getItem(position);
    		
    		Bitmap thumbnail = null;
    		
    		try
    		{
	    		// The thumbnail is fetched before the view is prepared; if either exception is
	    		// caught it stays null and the placeholder image is shown. A StorageException also
	    		// triggers the SD card notification.
	    		thumbnail = mImageCacheMgr.getImage(channelPerm.getChannel().getThumbnailUrl());
    		}
			catch (SystemException e)
			{
				YLog.e(TAG, "error getting image", e);
			}
			catch(StorageException e)
			{
				YLog.e(TAG, "error getting image", e);
				Notifier.sendSDCardUnavailableNotification(ChildLockVideosActivity.this);
			}
    		
    		if (convertView == null)
    		{
    			// Inflated with a null parent, so the grid item's root layout params are not taken
    			// from the GridView.
    			convertView = LayoutInflater.from(ChildLockVideosActivity.this)
												.inflate(R.layout.channel_grid_item, null);
    			channelImageView = (ImageView) convertView.findViewById(R.id.channelImage);
    			lockView = (ImageView) convertView.findViewById(R.id.videoLock);
	
    			// set the view holder
    			ChannelViewHolder vHolder = new ChannelViewHolder();
    			
    			vHolder.mChannelThumbnailImageView = channelImageView;
    			vHolder.mLockImageView = lockView;
    			
    			convertView.setTag(vHolder);
    		}
    		else
    		{
    			ChannelViewHolder viewHolder = (ChannelViewHolder)convertView.getTag();
    			channelImageView = viewHolder.mChannelThumbnailImageView;
    			lockView = viewHolder.mLockImageView;
    			
    			// replace the image of the recycled view
        		channelImageView.setImageBitmap(thumbnail);
    		}
    		
    		// A null thumbnail, whether from a failed fetch or a cache miss, falls back to the
    		// novideothumbnail drawable.
    		if (thumbnail != null)
    		{   
    			channelImageView.setImageBitmap(thumbnail);
    		}
    		else
    		{
    			YLog.e(TAG, "channel thumbnail is null");
    			channelImageView.setImageResource(R.drawable.novideothumbnail);
    		}		
    		
	        // A permitted video index above 0 counts as unlocked: an index of 3 hides the lock,
	        // while 0 or a negative index shows it.
	        if (channelPerm.getPermittedVideoIndex() > 0)
	        {
	        	// not locked, hide the lock icon
	        	lockView.setVisibility(View.INVISIBLE);
	        }
	        else
	        {
	        	// locked, show
	        	lockView.setVisibility(View.VISIBLE);
	        }
        	
        	return convertView;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   	
    	// Only a successful player selection starts loading the channels.
    	if (resultCode == RESULT_OK)
    	{
    		if (requestCode == INTENT_CODE_SELECT_PLAYER)
    		{
    			// The task waits for any initial config load to finish and then calls
    			// displayAllowedChannels on the UI thread.
    			ChannelLoadMonitoringTask bTask = new ChannelLoadMonitoringTask();
    			bTask.execute();
    		}
    	}
    	else if (resultCode == RESULT_CANCELED)
    	{
    		// A cancelled selection returns the user to the first tab instead of leaving an empty
    		// grid.
    		if (requestCode == INTENT_CODE_SELECT_PLAYER)
    		{
    			// Yogi sdk cancelled.  Go back to first tab.
    	    	goBackToFirstTab();
    		}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    

	private class ChannelClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			Intent intent= new Intent(ChildLockVideosActivity.this,VideoChannelActivity.class);
			ChannelPermission selectedCP = (ChannelPermission)parent.getItemAtPosition(position);
			// Only the channel name is passed on; VideoChannelActivity reads it under
			// INTENT_CHANNEL_NAME_KEY.
			intent.putExtra(INTENT_CHANNEL_NAME_KEY, selectedCP.getChannel().getName());
			ChildLockVideosActivity.this.startActivity(intent);
		}
	}

    
    private void goBackToFirstTab() 
    {
    	// getParent must be a TabActivity; tab 0 is the first tab of the hosting TabHost.
    	TabActivity parent = (TabActivity) getParent();
    	parent.getTabHost().setCurrentTab(0);
	}

	/**
     * Get allowed videos for the child and display them on grid view
     */
    private void displayAllowedChannels()
    {
    	VideoChannelConfig vConfig = null;
    	
    	if (mVManager != null)
    	{
    		vConfig = mVManager.getCachedVideoChannelConfig();
    	}
    	
    	// The child id is the one set during player selection.
    	int childId = ValnoTro.getInstance(this).getChildId();
    	
    	if (vConfig != null)
    	{
    		// Permissions are keyed by the child id as a string, so id 7 is looked up as "7".
    		List<ChannelPermission> perms = vConfig.getChannelPermissionsForChild(String.valueOf(childId));
    		
    		if (perms != null && perms.size() > 0)
    		{
    			mErrorTextView.setVisibility(View.GONE); // hide error text view
    			// we have channels to show
    			mChannelGridView.setAdapter(new ChannelAdapter(this, (ArrayList<ChannelPermission>)perms));
    	        mChannelGridView.setOnItemClickListener(new ChannelClickListener());
    	        // 5-pixel padding on every side of the grid.
    	        mChannelGridView.setPadding(5, 5, 5, 5); // padding around the grid
    		}
    		else
    		{
    			// show error text view and get rid of any existing video channels
    			mErrorTextView.setVisibility(View.VISIBLE);
    			// Removing the adapter clears channels left over from a previous child.
    			mChannelGridView.setAdapter(null);
    		}
    	}
    	else
    	{
    		YLog.d(TAG, "no local video config available, can't display channels");
    		// With no cached config there is nothing to show, so the user returns to the first
    		// tab.
    		goBackToFirstTab();
    	}
    }
    
    
    
    private class ChannelLoadMonitoringTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Created only when a load is in progress at start; otherwise it stays null and
    	 * onPostExecute skips the dismiss.
    	 */
    	ProgressDialog mDialog = null;
    	@Override
    	protected void onPreExecute() 
    	{
    			// Runs on the UI thread before doInBackground, so the dialog is shown before the
    			// wait starts.
    			if (mVManager != null && mVManager.mIsLoadingInitialConfig == true)
    			{
    				mDialog = ProgressDialog.show(ChildLockVideosActivity.this,
    												 "",
    												 "Loading videos. Please wait...",
    												 true);
    			}
				super.onPreExecute();
    	}
    	@Override
    	protected Void doInBackground(Void... params) 
    	{
			// Polls the manager's loading flag every 50 ms off the UI thread; an interrupt is
			// logged and the polling continues.
			while (mVManager != null && mVManager.mIsLoadingInitialConfig == true)
			{
				try
				{
					Thread.sleep(50);
				}
				catch(InterruptedException e)
				{
					YLog.e(TAG, "ChannelLoadMonitoringTask interrupted", e);
				}
			}
			
			return null;
    	}

		 @Override
		 protected void onPostExecute(Void result) 
		 {
			 if (mDialog != null)
			 {
				 try
				 {
					 // dismissing fails if the dialog is no longer attached to a window
					 mDialog.dismiss();
				 }
				 catch(IllegalArgumentException e)
				 {
					 YLog.e(TAG, "Failed to dismiss dialog");
				 }
			 }
			 
			 // Runs on the UI thread once the initial config has finished loading, so the cached
			 // config is ready to read.
			 displayAllowedChannels();
			 
			 super.onPostExecute(result);
		 }		
    }
}
