/*
 * Shows one channel's videos in a horizontal gallery, marking each as playable, purchasable next,
 * or locked. onCreate reads the channel name from the launching intent and takes the channel
 * config from the cache, fetching it only if the cache is empty; it then reads the child's
 * permitted index for that channel. LoadVideosTask loads thumbnails off the main thread and binds
 * the adapter in onPostExecute. The adapter, the click listener and onActivityResult all share
 * mLastAccessibleVideoIndex, so a successful purchase bumps it and redraws the gallery.
 */
package com.galbenor.safeplayapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galbenor.safeplayapp.video.PurchaseVideoActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.ImageCacheManager;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.YLog;
import com.valnotro.video.VideoChannel;
import com.valnotro.video.VideoChannelConfig;
import com.valnotro.video.VideoConfigManager;
import com.valnotro.video.YogiVideo;

import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;

public class VideoChannelActivity extends Activity {

	private static final String TAG ="VideoChannelActivity";
	
	private static final int INTENT_CODE_LAUNCH_VIDEOS = 6;
	
	/**
	 * Request code for PurchaseVideoActivity; a RESULT_OK under this code unlocks one more video
	 * in onActivityResult.
	 */
	public static final int INTENT_CODE_PURCHASE_VIDEO = 7;
	private Gallery mVideoListView;
	
	private ArrayList<YogiVideo> mVideos ;
	private VideoChannelConfig vConfig;
	private String mChannelName;
	private VideoLauncher mVideoLauncher;
	private LayoutInflater mInflater = null;
	private VideoConfigManager vManager = null;
	private ImageCacheManager mImageCacheMgr = null;
	private String mChildId = null;
	
	//videos before this index are unlocked, the video at this index can be purchased
	private int mLastAccessibleVideoIndex =0;
	
	
	/**
	 * Screen size category from DeviceUtils; getView compares it with SCREENLAYOUT_SIZE_XLARGE to
	 * pick normal-resolution thumbnail URLs over low-resolution ones.
	 */
	private int mScreenType = 0;
	/**
	 * Passed to loadVideosThumbnails, so it must be set before LoadVideosTask starts.
	 */
	private boolean mUseBigVideoThumbnail=false;
	private VideosAdapter mVideosAdapter = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
				
		String channelName = intent.getStringExtra(ChildLockVideosActivity.INTENT_CHANNEL_NAME_KEY);
		
		try {
			// Without a manager nothing can load, so the activity notifies and finishes; the
			// return stops the rest of onCreate.
			vManager = VideoConfigManager.getInstance(this);
		} catch (ApplicationException e) {
			YLog.e(TAG, "issue with the app", e);
			Notifier.sendApplicationSetupIssueNotification(this);
			finish();
			return;
		}
		
		mImageCacheMgr = ImageCacheManager.getInstance(this);

		vConfig = vManager.getCachedVideoChannelConfig();
		
		if(vConfig == null){
			YLog.e(TAG, "null cached video config!");
			try {
				// Each fetch failure is only logged and leaves vConfig null, which the check below
				// turns into a toast and finish.
				vConfig = vManager.getVideoChannelConfig(this);
			}catch (NetworkUnavailableException e) {
				YLog.e(TAG, "unable to get videoconfig", e);
			} catch (ConnectTimeoutException e) {
				YLog.e(TAG, "unable to get videoconfig", e);
			} catch (ApplicationException e) {
				YLog.e(TAG, "unable to get videoconfig", e);
			} catch (AuthorizationException e) {
				YLog.e(TAG, "unable to get videoconfig", e);
			} catch (StorageException e) {
				YLog.e(TAG, "unable to get videoconfig", e);
			} catch (SystemException e) {
				YLog.e(TAG, "unable to get videoconfig", e);
			}
		}
		
		
		if(vConfig == null){
			YLog.e(TAG, "unable to retrieve video config");
			Toast.makeText(this, "unable to open channel", Toast.LENGTH_LONG).show();
			// No return is needed here, because all remaining setup sits in the else branch.
			finish();
		}
		else{
			
			mChannelName = channelName;
			VideoChannel ch = vConfig.getChannel(channelName);
			// The cast expects getVideos to return an ArrayList; this same list backs the adapter
			// and is indexed by gallery position.
			mVideos = (ArrayList<YogiVideo>) ch.getVideos();
			
			mChildId = String.valueOf(ValnoTro.getInstance(this).getChildId());
			// Example: a value of 3 makes positions 0 to 2 playable, position 3 purchasable, and 4
			// onward locked.
			mLastAccessibleVideoIndex = vConfig.getPermittedVideosIndex(this.mChildId, channelName);
			
			setContentView(R.layout.childchannel);
			
			TextView chTitleView = (TextView)findViewById(R.id.channelTitle);
			chTitleView.setText(mChannelName);
			
			initUI();
			
			//detect screen type
			mScreenType= DeviceUtils.getScreenSizeType(this);
			if( mScreenType == Configuration.SCREENLAYOUT_SIZE_XLARGE ){ //it's a 10inch tablet
				mUseBigVideoThumbnail = true;
			}
			
			// started once the thumbnail size is known
			LoadVideosTask videosTask = new LoadVideosTask();
			videosTask.execute();
		
			// Safe to create after the task starts, because onPostExecute runs on the main thread
			// only after onCreate returns, so bindVideos finds the listener set.
			mVideoLauncher = new VideoLauncher();
				
		}
		
		
		
	}
	
	/**
	 * Returns the difference between the display size and the laid-out main layout. Example: a
	 * display 800 pixels high with a layout 752 high gives 48. When the heights match, the bar is
	 * taken to be at the side and the width difference is used. The layout must already be
	 * measured; otherwise getHeight returns 0.
	 */
	private int calculateNavigationBarSize(){
		
		  DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);

		    int totalHeight = metrics.heightPixels;
		    int totalWidth = metrics.widthPixels;
		    
		    LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		    int actualHeight = mainLayout.getHeight();
		    int actualWidth = mainLayout.getWidth();
		    
		    int barSize;
		    if( (totalHeight - actualHeight) != 0){
		    	barSize = totalHeight - actualHeight;
		    }
		    else{
		    	//nav bar is on side
		    	barSize = totalWidth - actualWidth;
		    }
		    
		    return barSize;
	}
	
	private void initUI(){
	
		mVideoListView =(Gallery)findViewById(R.id.video_gallery);
		
	}
	
	/**
	 * Loads the channel's thumbnails in the background, then binds the gallery on the UI thread
	 * only if loading succeeded.
	 */
	private class LoadVideosTask extends AsyncTask<Void,Void,Integer>{

		private final Integer LOAD_OK = 0; 
		private final Integer LOAD_STORAGE_ISSUE = 1;
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			Integer result = LOAD_OK;
			
			try{
			// Runs off the main thread. A StorageException becomes LOAD_STORAGE_ISSUE and is not
			// rethrown.
			vManager.loadVideosThumbnails(mChannelName,mUseBigVideoThumbnail);
			}
			catch(StorageException e){
				YLog.e(TAG,"error with SD card");
				result = LOAD_STORAGE_ISSUE;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
					
			// On a storage failure the adapter is never set, so the gallery stays empty and only
			// the toast appears.
			if( result == LOAD_OK ){
				bindVideos();
			}
			else if( result==LOAD_STORAGE_ISSUE ){
				
				Toast.makeText(VideoChannelActivity.this, "Unable to load video thumbnails. " +
						"Please check if the device can access the SD card", Toast.LENGTH_LONG).show();
				
			}
			
			super.onPostExecute(result);
		}
		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		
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
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only RESULT_OK is handled, so a cancelled purchase leaves the index and lock badges
		// unchanged.
		if( resultCode == Activity.RESULT_OK){
			
			switch (requestCode) {
			
			case VideoChannelActivity.INTENT_CODE_LAUNCH_VIDEOS: {
				//do nothing
				break;
			}
			
			case VideoChannelActivity.INTENT_CODE_PURCHASE_VIDEO: {
				
				//increment the number of allowed videos for this child
				mLastAccessibleVideoIndex++;
				// The in-memory index is raised first so the refresh redraws the badges at once;
				// the config then records the extra video for this channel and child.
				mVideosAdapter.notifyDataSetChanged();
				
				//update the allowed vids for this child
				vConfig.addAllowedVideo(mChannelName, mChildId);
				
				
				break;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds a new adapter over mVideos each time it is called. The gallery reference is looked up
	 * again in case initUI did not set it.
	 */
	private void bindVideos(){
		
		YLog.d(TAG,"Binding videos");
		
		if(mVideoListView == null){
			mVideoListView =(Gallery)findViewById(R.id.video_gallery);
		}
		
		mVideosAdapter= new VideosAdapter(this,mVideos);
		
		mVideoListView.setAdapter(mVideosAdapter);
		
		mVideoListView.setOnItemClickListener(this.mVideoLauncher);
		mVideoListView.setSpacing(5);
		mVideoListView.setPadding(5,5,5,5);
			
	}
	
	/**
	 * Sorts taps into three cases by comparing position with mLastAccessibleVideoIndex. Positions
	 * below it play, the one equal to it starts a purchase, and later ones are ignored. Without
	 * network, both play and purchase are blocked by a toast.
	 */
	private class VideoLauncher implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> adapterView,View v, int position, long id) {
			
			YogiVideo video = (YogiVideo) adapterView.getItemAtPosition(position);
			
			//video is unlocked or is the next one to purchase
			if( position <= mLastAccessibleVideoIndex){
				
				boolean isOnline =  NetworkUtils.isOnline(VideoChannelActivity.this);
				if( !isOnline  ){
					Toast.makeText(VideoChannelActivity.this, "unable to watch videos without network connectivity",Toast.LENGTH_LONG).show();
				}
				else if( position <= (mLastAccessibleVideoIndex-1) ){
				
					// Without an embedded flash device, the low-resolution stream URL goes to any
					// ACTION_VIEW handler. Otherwise PlayVideoActivity receives the video id and
					// the measured bar size.
					if( DeviceUtils.hasEmbeddedFlashDevice(VideoChannelActivity.this) == false ){
						//use built in android media player
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(video.getLowResStreamUrl()));
						try{
							startActivity(intent);
						}catch(ActivityNotFoundException e){
							YLog.e(TAG,"unable to find activity to play video, for url:" + video.getLowResStreamUrl(),e);
							Toast.makeText(VideoChannelActivity.this, "unable to find video player to play this video", Toast.LENGTH_SHORT).show();
						}
			
					}
					else{
							
							Intent intent = new Intent(VideoChannelActivity.this,PlayVideoActivity.class);
							intent.putExtra(PlayVideoActivity.INTENT_KEY_VIDEO_ID, video.getId());
							
							int navBarSize = calculateNavigationBarSize();
							
							intent.putExtra(PlayVideoActivity.INTENT_KEY_NAV_BAR_SIZE, navBarSize);
							
							startActivity(intent);
					}
			
				}
				else if ( position == mLastAccessibleVideoIndex ){
					
					
					//video is not purchased. Launch video purchase activity
					Intent intent = new Intent(VideoChannelActivity.this,PurchaseVideoActivity.class);
					// The purchase screen gets the channel name, the 1-based position and the
					// video id. Example: a tap at position 3 sends index 4.
					intent.putExtra(PurchaseVideoActivity.INTENT_KEY_CHANNEL_NAME, mChannelName);
			
					//this is the 1-based index of the video in the channel
					intent.putExtra(PurchaseVideoActivity.INTENT_KEY_INDEX_IN_CHANNEL, position + 1);
				

					intent.putExtra(PurchaseVideoActivity.INTENT_KEY_VIDEO_ID, video.getId());
				
					// Started for a result so that a completed purchase comes back to
					// onActivityResult under INTENT_CODE_PURCHASE_VIDEO.
					startActivityForResult(intent, VideoChannelActivity.INTENT_CODE_PURCHASE_VIDEO);
						
				}
			}
		}
		
	}
	
	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs.
	 */
	public void onClickBackButton(View v){
		
		finish();
	}
	
	/**
	 * {@link VideoViewHolder} for caching {@link ImageView} used to render thumbnails in result rows. 
	 */
	 static class VideoViewHolder{
		  ImageView mVideoThumbnailImageView;  
		  ImageView mLockImageView;
		 }
	 
	 
	 /**
	  * Passes 0 as the resource id because getView inflates video_list_item itself and never
	  * relies on the default layout.
	  */
	 private class VideosAdapter extends ArrayAdapter<YogiVideo>{
		 
		  public VideosAdapter(Context context,ArrayList<YogiVideo> videoList) {
			
			  super(context,0,videoList);		
		}
			
		  /**
		   * Called when rendering the row view.
		   */
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  VideoViewHolder holder;
			  // Recycled rows reuse the holder stored in the view's tag, so findViewById runs only
			  // when a row is first inflated.
			  if (convertView == null) {
			   
				  if(mInflater == null){
					  mInflater = getLayoutInflater();
				  }
			   convertView = mInflater.inflate(R.layout.video_list_item, parent, false);
			   holder = new VideoViewHolder();
			   
			   holder.mVideoThumbnailImageView = (ImageView) convertView.findViewById(R.id.videoUri);
			   holder.mLockImageView = (ImageView)convertView.findViewById(R.id.videoLock);
			  			   
			   convertView.setTag(holder);
			  } else {
			   holder = (VideoViewHolder) convertView.getTag();
			  } 
			  
			  //retrieve this video from the video list
			  YogiVideo video = mVideos.get(position);
			  
			  // Shows the placeholder at full opacity with no badge, whatever the lock state. Only
			  // the low-resolution URL is null-checked, even on tablets.
			  if(video == null ||  video.getLowResThumbnailUrl() == null){
				  
				  holder.mVideoThumbnailImageView.setImageResource(R.drawable.novideothumbnail);
				  holder.mVideoThumbnailImageView.setAlpha(255);
				  holder.mLockImageView.setVisibility(View.INVISIBLE);
			  }
			  else{
				  
				  Bitmap thumbNail= null;
				  
				  try{
					  if( mScreenType != Configuration.SCREENLAYOUT_SIZE_XLARGE){ // not a 10inch tablet
						  thumbNail= mImageCacheMgr.getImage(video.getLowResThumbnailUrl());
					  }
					  else{ //10inch tablet
						  thumbNail = mImageCacheMgr.getImage(video.getNormalResThumbnailUrl());
					  }
				  }
				  catch(SystemException e){
					  YLog.e(TAG,"error retrieving image",e);
				  } catch (StorageException e) {
					  YLog.e(TAG,"error with SD card",e);
				  }
				  
				  Drawable d = null;
				  // Placeholder when the cache returned nothing or threw one of the two caught
				  // exceptions.
				  if( thumbNail == null ){
					  YLog.e(TAG,"video thumbnail is null");
					  d = getResources().getDrawable(R.drawable.novideothumbnail);	

				  }
				  else{
					  d = new BitmapDrawable(getResources(),thumbNail);
				  }

				  holder.mVideoThumbnailImageView.setImageDrawable(d);
				  
				  // Alpha and badge visibility are set in every branch because recycled rows keep
				  // earlier state. Playable rows are opaque (255) with no badge. The purchasable
				  // row is dimmed (155) with the coin badge. Later rows are dimmed with the silver
				  // lock.
				  if( position <= mLastAccessibleVideoIndex-1 ){

					  holder.mVideoThumbnailImageView.setAlpha(255);
					 
					  holder.mLockImageView.setVisibility(View.INVISIBLE); 

				  }
				  else if( position == mLastAccessibleVideoIndex ){
					  
					 
					  holder.mVideoThumbnailImageView.setAlpha(155);
					
					  holder.mLockImageView.setVisibility(View.VISIBLE);
					  
					  holder.mLockImageView.setImageResource(R.drawable.coinfivebrownsmall);
				  }
				  else{
					 
					  holder.mVideoThumbnailImageView.setAlpha(155);
					  
					  holder.mLockImageView.setVisibility(View.VISIBLE);
					  holder.mLockImageView.setImageResource(R.drawable.silver_lock);	  
				  }
				  
			 }
			  
			  return convertView;
		  }
	 }

	
}
