/*
 * Shows a web view that plays a YouTube video when a "videoId" extra is given, or otherwise loads
 * the questions page from the parent server for the app named in the "app_name" and "package_name"
 * extras. Only the questions page can call two objects from JavaScript: the shared hooks as
 * "ValnoTro" and ComprehensionJSHooks as "YogiComprehension". The inner hooks either record an
 * event through ValnoTro or close the screen. The web view client keeps navigation on the parent
 * server and finishes the activity when a noquestion.php page is reached or a file cannot be
 * found.
 */
package com.galbenor.safeplayapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnotro.event.YogiManagedActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.YogiJsHooks;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CheckComprehension extends YogiManagedActivity {
	private static final String LOG_TAG = "CheckComprehension";
	
	private WebView mWebView = null;
	private String mAppName = null;
	private String mPackageName = null;
	private String mVideoId = null;
	
	/**
	 * Created in onCreate, resumed in onResume and auto-paused on exit; onResume relies on
	 * onCreate having set it.
	 */
	YogiJsHooks mJsHooks = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mAppName = getIntent().getStringExtra("app_name");
		mPackageName = getIntent().getStringExtra("package_name");
		mVideoId = getIntent().getStringExtra("videoId");
		
		setContentView(R.layout.check_comprehension);
		
		ValnoTro.getInstance(this).getChildId();
		
		mWebView = (WebView) this.findViewById(R.id.comprehension_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		final int currentProfileId = ValnoTro.getInstance(getParent()).getChildId();
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		mJsHooks = new YogiJsHooks(this);
		// only the questions page, from the ValnoTro server, gets the hooks; the video page embeds YouTube
		if (mVideoId == null) {
			mWebView.addJavascriptInterface(mJsHooks, "ValnoTro");
			mWebView.addJavascriptInterface(new ComprehensionJSHooks(), "YogiComprehension");
		}
		
		// The video id is URL-encoded before it goes into the embed src, so a space becomes "+"
		// and a quote becomes "%27" instead of ending the attribute.
		if (mVideoId != null) { //viewing a video, load it from YouTube.
			try {
				mWebView.loadData("<html><body>"
						+"<iframe title='YouTube video player' class='youtube-player' type='text/html' "
						+"width='640' height='390' "
						+"src='http://www.youtube.com/embed/" 
						+ URLEncoder.encode(mVideoId, "UTF8") +"' frameborder='0' allowFullScreen>"
						+"</iframe></body></html>", 
								"text/html", "utf-8");
			} catch (UnsupportedEncodingException e) { // ought not be possible
				Log.e(LOG_TAG, "error with url encoding", e);
				// Setting the result before finishing lets the caller tell this early exit apart,
				// as RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
			
		} else { // starting a new app
			try {
				// App name and package are URL-encoded, so "My App" becomes "My+App"; the profile
				// id is an int and is appended as is.
				mWebView.loadUrl(SDKConfig.getParentServerUrl() + "/child/questions/questions.php?" +
						"app_name=" + URLEncoder.encode(mAppName, "UTF8") +
						"&app_id=" +  URLEncoder.encode(mPackageName, "UTF8") +
						"&currentProfileId=" + currentProfileId);
			} catch (UnsupportedEncodingException e) { // ought not be possible
				Log.e(LOG_TAG, "error with url encoding", e);
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		mTrackSessions = false;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		// Pauses the web view's extra processing, such as plugins and media, while the activity is
		// hidden; onResume resumes it.
		mWebView.onPause();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		mWebView.onResume();
		mJsHooks.resume();
		
		super.onResume();
	}
	
	/**
	 * Reached both from the layout and from page JavaScript through ComprehensionJSHooks, so both
	 * paths pause the shared hooks before closing.
	 */
	public void exitQuestionaire(View v) {
		mJsHooks.autoPause();
		
		finish();
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Log.d(LOG_TAG, "URL OVERRIDE");
			// Returning true means the web view never follows a link itself: the no-question page
			// closes the activity, URLs under the parent server are loaded explicitly, and any
			// other link is dropped.
			if(url.contains("noquestion.php")) {
				finish();
			} else if (url.startsWith(SDKConfig.getParentServerUrl() + "/")) { // links to other sites are not followed
				view.loadUrl(url);
			}
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(LOG_TAG, "Started loading: " + url);
			// Pages loaded by loadUrl in code skip shouldOverrideUrlLoading, so the no-question
			// page is caught here as well.
			if(url.contains("noquestion.php")) {
				// no need to let more load that that
				finish();
			}

			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
			Log.d(LOG_TAG,"SSL ERROR:"+error);
			// Cancelling stops the load of any page with a certificate error instead of
			// proceeding.
			handler.cancel();
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(LOG_TAG, "Error code:" + errorCode);
			// A missing file closes the activity; for every error, that one included, the page is
			// also replaced with a network-problem message.
			if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
				finish();
			}
			view.loadData("<p style='font-size: 28px'>There seems to be a problem accessing ValnoTro.<br>Please check your network connection and try again.</p>", "text/html", "UTF-8");
		}
	}
	
	private class ComprehensionJSHooks {
		public ComprehensionJSHooks() {
			
		}
		
		/**
		 * Called from page JavaScript; passes the event type, level counts and completion rate to
		 * ValnoTro together with this screen's package, app name and inherited event service.
		 */
		public void registerEvent(int eventType, int num_levels, int level, int completionRate){
			ValnoTro play = ValnoTro.getInstance(CheckComprehension.this);
			play.registerExternalEvent(mPackageName, mAppName, CheckComprehension.this, eventType, num_levels, level, completionRate,mREventService);
			Log.d("Comprehension","done registerEvent");
			
		}
		
		/**
		 * Lets the page close the screen exactly as the exit button does, passing the currently
		 * focused view.
		 */
		public void exitQuestionaire() {
			CheckComprehension.this.exitQuestionaire(getCurrentFocus());
		}
	}
	
	
}
