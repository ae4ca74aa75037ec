/*
 * Plays one video, named by an intent extra, in a WebView that hosts an embedded YouTube iframe.
 * onCreate checks the network first. With no connection, or when off Wi-Fi and LockSettingsManager
 * disallows video on mobile data, it shows a toast and finishes. Otherwise it sizes the iframe to
 * the landscape screen minus the caller's navigation-bar height and loads generated HTML.
 * MyWebViewClient handles load failures. onPause and onResume forward the activity lifecycle to
 * the WebView and the JS hooks, which onCreate creates.
 */
package com.galbenor.safeplayapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valnotro.event.ValnoTro;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiJsHooks;

public class PlayVideoActivity extends Activity {
	private static final String LOG_TAG = "PlayVideo";

	/**
	 * These are the intent extra keys the caller sets; when the bar size is absent it defaults to
	 * 0.
	 */
	public static final String INTENT_KEY_NAV_BAR_SIZE = "navBarSize";
	public static final String INTENT_KEY_VIDEO_ID = "videoId";

	private WebView mWebView = null;
	private String mVideoId;
	private YogiJsHooks mJsHooks = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!NetworkUtils.isOnline(this)) {
			Toast.makeText(this, "unable to watch videos without network connectivity", Toast.LENGTH_LONG).show();
			finish();
		} else {
			boolean isOnWifi = NetworkUtils.isOnWIFI(this);
			if (!isOnWifi) {
				boolean threeGAllowed = LockSettingsManager.isVideoAllowedOn3G(this);
				if (!threeGAllowed) {
					Toast.makeText(this, "Sorry, videos not allowed on 3G", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			}

			Intent intent = getIntent();
			
			mVideoId = getIntent().getStringExtra(INTENT_KEY_VIDEO_ID);
			setContentView(R.layout.play_video);

			// This is the screen height in pixels reserved for the navigation bar, and it is
			// subtracted from the player height below.
			int barSize = intent.getIntExtra(INTENT_KEY_NAV_BAR_SIZE, 0);

			// size the player for landscape: width is always the longer side
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int totalHeight = displayMetrics.heightPixels;
			int totalWidth = displayMetrics.widthPixels;
			if (totalHeight > totalWidth) {
				int tmpWidth = totalHeight;
				totalHeight = totalWidth;
				totalWidth = tmpWidth;
			}

			// Example: a display reporting 1080 wide by 1920 high is swapped to 1920 wide by 1080
			// high, and with barSize 96 the iframe becomes 1920 by 984.
			int webHeight = totalHeight - barSize;
			int webWidth = totalWidth;

			ValnoTro.getInstance(this).getChildId();

			mWebView = (WebView) findViewById(R.id.video_view);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setUseWideViewPort(true);
			             // indicates if the WebView should load pages in overview mode
            mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setPluginsEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.setWebViewClient(new MyWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
			    }
			});
			// The hooks are not handed to the page: it embeds YouTube, whose scripts must not reach them.
			mJsHooks = new YogiJsHooks(this);
			
			if (mVideoId != null) {
				// Uri.encode escapes slashes, spaces, ampersands and the like, so the id stays one
				// path segment of the embed URL. The query asks the player to autohide its
				// controls, omit the info bar and skip related videos.
				mWebView.loadData("<html><body align=center><iframe title='YouTube video player' class='youtube-player' type='text/html' width='" + webWidth + "' height='" + webHeight + "' src='https://www.youtube.com/embed/" + Uri.encode(mVideoId) + "?autohide=1&showinfo=0&rel=0' frameborder='0' allowFullScreen></iframe></body></html>", "text/html", "utf-8");
			} else {
				finish();
			}
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			YLog.d(LOG_TAG, "SSL ERROR:" + error);
			// Cancelling refuses the load on any certificate error instead of proceeding.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			YLog.d(LOG_TAG, "Error code:" + errorCode);
			// A missing file ends the activity. The network message below is loaded for every
			// error code, this one included.
			if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
				finish();
			}

			view.loadData(
					"<p style='font-size: 28px'>There seems to be a problem accessing ValnoTro.<br>" +
					"Please check your network connection and try again.</p>", "text/html", "UTF-8");
		}
	}

	@Override
	public void onPause() {
		// The pause is forwarded so the WebView suspends its own processing while the activity is
		// not in the foreground.
		mWebView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mWebView.onResume();
		// mWebView and mJsHooks are assigned only on onCreate's full path, after the network and
		// mobile-data checks pass.
		mJsHooks.resume();
		super.onResume();
	}
}
