/*
 * Tests the video side of SafePlay: the Videos tab of ChildLock with its channel grid, a channel's
 * gallery of open, purchasable and locked videos, purchases against the stub service, and the
 * player page. Before each test the device is registered, the lock is set up and the network is
 * Wi-Fi. Per the asserts, child 1 starts with 7 coins and one purchase leaves 2, so the price is
 * 5.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galbenor.safeplayapp.video.PurchaseVideoActivity;
import com.valnotro.security.SecurityConfig;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.video.VideoConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class VideosTest extends AppTestBase {

	@Before
	public void setUpRegisteredLock() throws Exception {
		registerDevice();
		setUpLock();
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void theVideosTabShowsThePlayersChannelsWithTheLockedOnesLocked() {
		ChildLock lock = launch(ChildLock.class);
		ChildLockVideosActivity videos = selectVideosFor(lock, 1);
		GridView grid = (GridView) videos.findViewById(R.id.allChannels);
		assertEquals(2, grid.getAdapter().getCount());
		// Per the asserts, channel 0 is open to child 1 and channel 1 shows the lock.
		assertEquals(View.INVISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.videoLock).getVisibility());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.videoLock).getVisibility());
		assertEquals(View.GONE, videos.findViewById(R.id.errorText).getVisibility());
		assertEquals("the font from the assets", Typeface.createFromAsset(mApp.getAssets(), "fonts/DuperOT-Bold.otf"),
				((TextView) videos.findViewById(R.id.errorText)).getTypeface());

		// A locked channel still opens; the intent carries its name, Space.
		grid.performItemClick(null, 1, 1);
		assertEquals("Space", nextStarted(videos).getStringExtra(ChildLockVideosActivity.INTENT_CHANNEL_NAME_KEY));

		// Going back to tab 0 and then to Videos again, now picking child 3, reuses the same
		// videos activity. The grid held from before loses its adapter and the error text shows.
		lock.getTabHost().setCurrentTab(0);
		selectVideosFor(lock, 3);
		assertEquals(View.VISIBLE, videos.findViewById(R.id.errorText).getVisibility());
		assertEquals(null, grid.getAdapter());
	}

	@Test
	public void offlineTheVideosTabReturnsToTheGames() {
		ChildLock lock = launch(ChildLock.class);
		// -1 stands for no connection here. Selecting the Videos tab then leaves the games tab, 0,
		// current.
		setNetwork(-1);
		TabHost tabs = lock.getTabHost();
		tabs.setCurrentTabByTag(ChildLock.TAB_KEY_VIDEOS);
		assertEquals(0, tabs.getCurrentTab());
	}

	@Test
	public void aChannelShowsItsVideosUnlockedNextAndLockedAndPlaysAnUnlockedOne() {
		VideoChannelActivity channel = openChannel(1, "Animals");
		((Gallery) channel.findViewById(R.id.video_gallery)).performItemClick(null, 0, 0);
		Intent play = nextStarted(channel);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The stream URL is the one the stub builds for video a1.
		assertEquals(mWebService.url() + "/videos/a1.mp4", play.getDataString());
	}

	@Test
	public void withEnoughCoinsThePurchaseSpendsThemAndUnlocksTheVideo() throws Exception {
		VideoChannelActivity channel = openChannel(1, "Animals");
		Gallery gallery = (Gallery) channel.findViewById(R.id.video_gallery);
		// Position 1 is the next video to buy (coin icon); position 2 is still behind the silver
		// lock.
		gallery.performItemClick(null, 1, 1);
		Intent purchaseIntent = nextStarted(channel);
		assertEquals(PurchaseVideoActivity.class.getName(), purchaseIntent.getComponent().getClassName());

		assertEquals(Activity.RESULT_OK, purchase(purchaseIntent));
		assertEquals(2, mWebService.coins("1"));
		// Handing the purchase result back to the channel redraws the gallery: video 1 opens,
		// video 2 becomes the next one to buy, and the cached permitted index moves to 2.
		shadowOf(channel).receiveResult(purchaseIntent, Activity.RESULT_OK, null);
		assertEquals(View.INVISIBLE, lockOf(gallery, 1).getVisibility());
		assertEquals(R.drawable.coinfivebrownsmall, shadowOf(lockOf(gallery, 2).getDrawable()).getCreatedFromResId());
		assertEquals(2, VideoConfigManager.getInstance(mApp).getCachedVideoChannelConfig().getPermittedVideosIndex("1", "Animals"));

		gallery.performItemClick(null, 2, 2);
		// Child 1 now has 2 coins, below the price of 5. The stub answers a negative balance
		// without saving it, so the activity cancels and the coins stay at 2.
		assertEquals("too few coins", Activity.RESULT_CANCELED, purchase(nextStarted(channel)));
		assertEquals(2, mWebService.coins("1"));
	}

	@Test
	public void aPurchaseWithAnUnknownTokenFailsAsAnError() throws Exception {
		VideoChannelActivity channel = openChannel(1, "Animals");
		((Gallery) channel.findViewById(R.id.video_gallery)).performItemClick(null, 1, 1);
		// The stub knows no token "unknown" and answers 401 before looking at the purchase, so the
		// coins stay at 7.
		SecurityConfig.getInstance(mApp).setAccessInfo("unknown", "secret");
		assertEquals(Activity.RESULT_CANCELED, purchase(nextStarted(channel)));
		assertEquals(7, mWebService.coins("1"));
		boolean authError = false;
		// The error only shows in the log, so the log items under the activity's tag are searched
		// for the exception type.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchaseVideoActivity")) {
			authError |= item.throwable instanceof com.valnotro.exception.AuthorizationException;
		}
		assertTrue(authError);
	}

	@Test
	public void aVideoPlaysSizedToTheLandscapeScreenLessTheNavigationBar() {
		PlayVideoActivity player = launch(PlayVideoActivity.class, new Intent(mApp, PlayVideoActivity.class)
				.putExtra(PlayVideoActivity.INTENT_KEY_VIDEO_ID, "a1").putExtra(PlayVideoActivity.INTENT_KEY_NAV_BAR_SIZE, 48));
		DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
		String html = shadowOf(find(player, WebView.class)).getLastLoadData().data;
		// Width is the longer screen side and height the shorter side less the 48-pixel navigation
		// bar; an 800x480 display gives width='800' height='432'.
		assertTrue(html, html.contains("width='" + Math.max(metrics.widthPixels, metrics.heightPixels) + "' height='"
				+ (Math.min(metrics.widthPixels, metrics.heightPixels) - 48) + "'") && html.contains("/embed/a1?"));
		assertNull("the YouTube page gets no hooks", shadowOf(find(player, WebView.class)).getJavascriptInterface("ValnoTro"));

		// Without a video id the player finishes at once.
		assertTrue("no video", launch(PlayVideoActivity.class).isFinishing());
		setNetwork(-1);
		// Offline, only create() is run, and the activity is already finishing afterwards.
		assertTrue("offline", org.robolectric.Robolectric.buildActivity(PlayVideoActivity.class, new Intent(mApp,
				PlayVideoActivity.class).putExtra(PlayVideoActivity.INTENT_KEY_VIDEO_ID, "a1")).create().get().isFinishing());
	}

	/** Selects the Videos tab and, in the player selection it asks for, the child. */
	private ChildLockVideosActivity selectVideosFor(ChildLock lock, int childId) {
		// The tab asks for the player through PlayerSelectionActivity without the guest option.
		// The test makes the choice itself with selectChild and hands the result to the tab's
		// activity, not to ChildLock.
		lock.getTabHost().setCurrentTabByTag(ChildLock.TAB_KEY_VIDEOS);
		ChildLockVideosActivity videos = (ChildLockVideosActivity) lock.getCurrentActivity();
		Intent select = nextStarted(lock);
		assertEquals(PlayerSelectionActivity.class.getName(), select.getComponent().getClassName());
		assertEquals(false, select.getBooleanExtra("GuestPlayer", true));
		selectChild(childId);
		deliverResult(videos, 6, Activity.RESULT_OK, null);
		// Lets the queued work from the result run before the grid is read.
		idle();
		return videos;
	}

	private VideoChannelActivity openChannel(int childId, String channelName) {
		launch(ChildLock.class); // loads the video config
		selectChild(childId);
		VideoChannelActivity channel = launch(VideoChannelActivity.class,
				new Intent(mApp, VideoChannelActivity.class).putExtra("channelName", channelName));
		Gallery gallery = (Gallery) channel.findViewById(R.id.video_gallery);
		// These three positions give the three states that the purchase tests rely on: open, next
		// to buy and locked.
		assertEquals(View.INVISIBLE, lockOf(gallery, 0).getVisibility());
		assertEquals(R.drawable.coinfivebrownsmall, shadowOf(lockOf(gallery, 1).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.silver_lock, shadowOf(lockOf(gallery, 2).getDrawable()).getCreatedFromResId());
		return channel;
	}

	private static ImageView lockOf(Gallery gallery, int position) {
		return (ImageView) gallery.getAdapter().getView(position, null, gallery).findViewById(R.id.videoLock);
	}

	private int purchase(Intent purchaseIntent) {
		PurchaseVideoActivity purchase = launch(PurchaseVideoActivity.class, purchaseIntent);
		purchase.findViewById(R.id.purchaseButton).performClick();
		// Lets the purchase request finish, so the result code has been set before it is read.
		idle();
		return shadowOf(purchase).getResultCode();
	}
}
