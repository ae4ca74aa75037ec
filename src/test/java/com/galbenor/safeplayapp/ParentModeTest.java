/*
 * Tests the EnterParentMode gate and the lock actions behind it: settings, exit and the parent
 * center. passGate drives the gate that the lock started, answering from
 * R.array.padunlockquestionsanswers, returning the gate's result to the lock and giving back
 * whatever the lock starts next. The settings test also shows that video playback on a mobile
 * network follows the 3G setting changed in LockAdminActivity. The parent-center test checks the
 * signed discover URL and that marketplace installs of launchable packages are approved.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.util.YogiJsHooks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ParentModeTest extends AppTestBase {

	@Test
	public void theParentGateTakesTheAnswerWhateverItsCase() {
		EnterParentMode gate = launch(EnterParentMode.class);
		// An upper-cased correct answer still gives RESULT_OK, so the comparison ignores case.
		answer(gate, answerOf(gate).toUpperCase());
		assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
		assertTrue(gate.isFinishing());

		gate = launch(EnterParentMode.class);
		// Any extra character makes the answer wrong, which gives RESULT_CANCELED and a toast.
		answer(gate, answerOf(gate) + "x");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
		assertEquals("incorrect answer", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterTheGateTheSettingsOpenAndTheirThreeGSettingIsObeyed() {
		setUpLock();
		// On a mobile network with 3G video off, the videos tab falls back to tab 0, and
		// PlayVideoActivity finishes during create.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		ChildLock lock = launch(ChildLock.class);
		lock.onClickEnterSettings(null);
		// After a canceled gate the lock starts nothing, so passGate returns null.
		assertNull("a wrong answer opens nothing", passGate(lock, false));
		lock.onClickEnterSettings(null);
		Intent settings = passGate(lock, true);
		assertEquals(LockAdminActivity.class.getName(), settings.getComponent().getClassName());

		TabHost tabs = lock.getTabHost();
		tabs.setCurrentTabByTag(ChildLock.TAB_KEY_VIDEOS);
		assertEquals("3G is off: back to the games", 0, tabs.getCurrentTab());
		assertTrue(Robolectric.buildActivity(PlayVideoActivity.class, playIntent()).create().get().isFinishing());

		LockAdminActivity admin = launch(LockAdminActivity.class, settings);
		admin.findViewById(R.id.approveappsbutton).performClick();
		assertEquals(SelectApprovedApps.class.getName(), nextStarted(admin).getComponent().getClassName());
		// Clicking the checkbox turns 3G video on, so after returning the videos tab stays
		// selected and asks for a player.
		admin.findViewById(R.id.threeGCheckbox).performClick();
		admin.findViewById(R.id.backtoChildButton).performClick();
		assertTrue(admin.isFinishing());

		tabs.setCurrentTabByTag(ChildLock.TAB_KEY_VIDEOS);
		assertEquals(1, tabs.getCurrentTab());
		assertEquals(PlayerSelectionActivity.class.getName(),
				nextStarted(lock.getCurrentActivity()).getComponent().getClassName());
		assertFalse(launch(PlayVideoActivity.class, playIntent()).isFinishing());
	}

	@Test
	public void exitingTheLockDisablesItStopsTheServiceAndGoesHome() {
		setUpLock();
		ChildLock lock = launch(ChildLock.class);
		lock.onClickExitLock(null);
		Intent home = passGate(lock, true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, ChildLock.class)));
		assertEquals(LockService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertTrue(lock.isFinishing());
		assertTrue(home.hasCategory(HOME));
	}

	@Test
	public void theParentCenterOpensSignedAndApprovesTheAppsItDiscovers() throws Exception {
		registerDevice();
		setUpLock();
		Bundle metaData = new Bundle();
		metaData.putString("marketplace", "google");
		// The marketplace meta-data value becomes the marketplace query parameter of the discover
		// URL.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = metaData;
		ChildLock lock = launch(ChildLock.class);
		// Earlier service starts are cleared so the assertNull after onResume sees only what
		// onResume starts.
		shadowOf(mApp).clearStartedServices();
		lock.onClickEnterParentCenter(null);
		Intent center = passGate(lock, true);
		assertEquals(mWebService.url() + "/parent/discover/discover.php?marketplace=google", center.getStringExtra("goToUrl"));
		assertEquals(LockService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		lock.onResume();
		assertNull("the lock service stays stopped", shadowOf(mApp).getNextStartedService());

		YogiPadWebViewActivity page = launch(YogiPadWebViewActivity.class, center);
		String loaded = shadowOf(find(page, WebView.class)).getLastLoadedUrl();
		// The loaded URL must carry both the access token and a signature.
		assertTrue(loaded, loaded.contains("oauth_token=" + TOKEN) && loaded.contains("oauth_signature="));

		YogiJsHooks hooks = (YogiJsHooks) shadowOf(find(page, WebView.class)).getJavascriptInterface("ValnoTro");
		hooks.launchMarketPlace("com.example.newgame");
		assertEquals("market://details?id=com.example.newgame", nextStarted(page).getDataString());
		// The widget package is never installed with a launcher entry, so its PACKAGE_ADDED
		// broadcast must not approve it.
		hooks.launchMarketPlace("com.example.widget");
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).setData(android.net.Uri.parse("package:com.example.widget")));
		idle(); // a package with nothing to launch is not approved
		ComponentName newGame = installApp("com.example.newgame", "New game");
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).setData(android.net.Uri.parse("package:com.example.newgame")));
		idle();
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase readable = db.getReadableDatabase();
		// The newly installed game with a launcher entry is approved when its PACKAGE_ADDED
		// broadcast arrives.
		assertTrue(db.hasApp(readable, newGame.getPackageName()));
		assertFalse(db.hasApp(readable, "com.example.widget"));
		readable.close();
	}

	/** Answers the parent gate that the lock started, rightly or not, and hands its result back. */
	private Intent passGate(ChildLock lock, boolean rightly) {
		// The intent is kept so that the gate's result can be delivered against the same request.
		Intent gateIntent = nextStarted(lock);
		EnterParentMode gate = launch(EnterParentMode.class, gateIntent);
		answer(gate, rightly ? answerOf(gate) : "no idea");
		shadowOf((Activity) lock).receiveResult(gateIntent, shadowOf(gate).getResultCode(), null);
		return nextStarted(lock);
	}

	private static String answerOf(EnterParentMode gate) {
		String question = ((TextView) gate.findViewById(R.id.enterParentModeQuestion)).getText().toString();
		for (String qa : gate.getResources().getStringArray(R.array.padunlockquestionsanswers)) {
			// Entries have the form question|answer; for "Q|A" the shown question "Q" matches and
			// "A" is returned.
			if (qa.startsWith(question + "|")) {
				return qa.substring(question.length() + 1);
			}
		}
		// A question with no entry in the array fails the test and names the question.
		throw new AssertionError(question);
	}

	/**
	 * Types the answer and clicks verify, which sets the gate's result.
	 */
	private static void answer(EnterParentMode gate, String answer) {
		((EditText) gate.findViewById(R.id.answerEditText)).setText(answer);
		gate.findViewById(R.id.verify_response_button).performClick();
	}

	/**
	 * Asks to play video "a1"; whether it plays depends on the network type and the 3G setting.
	 */
	private Intent playIntent() {
		return new Intent(mApp, PlayVideoActivity.class).putExtra(PlayVideoActivity.INTENT_KEY_VIDEO_ID, "a1");
	}
}
