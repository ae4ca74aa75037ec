/*
 * Adds a JavaScript bridge to the inherited mWebView under JS_NAME_VALNOTRO. Page events come back
 * through a listener that can close the activity with a result code or record a launched package
 * in AppManager. Marketplace launches go to the Amazon store when ApplicationUtils selects it, and
 * otherwise to the parent's default behavior.
 */
package com.galbenor.safeplayapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.galbenor.safeplayapp.app.AppManager;
import com.galbenor.safeplayapp.util.ApplicationUtils;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.WebEventListener;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiJsHooks;

public class YogiPadWebViewActivity extends YogiUserRegActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//expose the js hooks to the web page
		if( mWebView != null ){
			
			SafePlayJsHooks jsHooks = new SafePlayJsHooks(this,new YogiPadWebEventListener());
			
			mWebView.addJavascriptInterface(jsHooks, JS_NAME_VALNOTRO);
		}
		
	}

	private class YogiPadWebEventListener implements WebEventListener{

		@Override
		public void onDeviceRegistration() {
			
		}

		@Override
		public void onClose(int resultCode) {
			// The code from the page is set as this activity's result before finishing, so it
			// reaches the caller.
			setResult(resultCode);
			finish();			
		}

		@Override
		public void onLaunchedMarketPlace(String packageName) {			
			AppManager.getInstance(YogiPadWebViewActivity.this).addDiscoveredApp(packageName);
		}
		
	}
	
	private class SafePlayJsHooks extends YogiJsHooks{
		
		public SafePlayJsHooks( Context ctx,WebEventListener webEventListener ) {
			super(ctx, webEventListener);
			// Kept in a field of its own so launchMarketPlaceForAmazon can notify the listener.
			mWebEventListener = webEventListener;
		}

		private static final String TAG = "SafePlayJsHooks";
		
		private static final String AMAZON_STORE_URL="http://www.amazon.com/gp/mas/dl/android?p=";
				
		private WebEventListener mWebEventListener=null;
		
		

		@Override
		public void launchMarketPlace(String packageName) {
			try{
				// If the store choice cannot be read and throws NameNotFoundException, the default
				// marketplace is used instead.
				if( ApplicationUtils.isRecommendationMarketPlaceAmazon(YogiPadWebViewActivity.this) ){
					
					launchMarketPlaceForAmazon(packageName);
				}
				else{
					super.launchMarketPlace(packageName);
				}
							
			}
			catch(PackageManager.NameNotFoundException e){
				//fall back to the default market place
				super.launchMarketPlace(packageName);
				
			}
		}

		public void launchMarketPlaceForAmazon(String packageName){
			
			String deviceModel = Build.MODEL;
			
			Intent intent = new Intent();
			
			if ( deviceModel != null && deviceModel.toLowerCase().contains("kindle") ) //we are on kindle device
			{
				intent.setAction(Intent.ACTION_VIEW);
				String marketUrl = "market://details?id=" + packageName;
				
				Uri mpUri = Uri.parse(marketUrl);
				
				intent.setData(mpUri);
				
			}
			else { //open amazon market place in web browser
				
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_STORE_URL + packageName));
			}
			
			try{
				// The listener is told only after startActivity succeeds. When no activity
				// matches, the failure is just logged and nothing is recorded.
				mCallingActivity.startActivity(intent);
				  
				if( mWebEventListener != null ){
			   		mWebEventListener.onLaunchedMarketPlace(packageName);
			   }
			} catch(ActivityNotFoundException e){
				YLog.d(TAG, "no activity matched",e);
				
			}
		
		}
		
		
		
		
	}
	
}
