/*
 * Robolectric tests of the ChildLock activity. They cover a games tab that lists approved apps and
 * rebuilds on package-change broadcasts, onCreate guards that redirect to whichever setup step is
 * missing, shutdown and boot broadcasts that disable the lock component, and a tapped game that
 * passes through player selection before it launches and reports an appLaunched event. Each test
 * builds its state first, using installs, approvals and setUpLock from AppTestBase, and only then
 * launches the activity, because the grid reads its list when the activity is created. The private
 * helpers write approvals straight into AllowedAppsDatabase and idle the looper after each
 * broadcast, so receivers have run before any assertion.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galbenor.safeplayapp.install.TutorialDefaultHomeActivity;
import com.galbenor.safeplayapp.install.TutorialParentCenterInstructionsActivity;
import com.valnotro.config.YogiConfig;
import com.valnotro.user.ChildWorldActivity;
import com.valnotro.user.PlayerSelectionActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChildLockTest extends AppTestBase {

	@Test
	public void theLockShowsTheApprovedAppsInTheGamesTabAndReloadsThemWhenAnotherAppChanges() {
		ComponentName game = installApp("com.example.game", "Game");
		ComponentName other = installApp("com.example.other", "Other");
		// Only the game is approved here, so the grid starts with one cell even though two apps
		// are installed.
		approve(game);
		setUpLock();

		ChildLock lock = launch(ChildLock.class);
		GridView grid = appsGrid(lock);
		assertEquals(1, grid.getAdapter().getCount());
		TextView label = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.label);
		assertEquals("Game", label.getText().toString());

		approve(other);
		// This names the lock's own activity as the changed component, while "other" is already
		// approved in the database; the count staying at 1 shows that such a change triggers no
		// reload.
		changed(mApp.getPackageName() + "/" + ChildLock.class.getName());
		assertEquals("a change of the lock itself reloads nothing", 1, appsGrid(lock).getAdapter().getCount());
		// Naming the other app's component does rebuild the list, which now picks up both approved
		// rows.
		changed(other.flattenToString());
		assertEquals(2, appsGrid(lock).getAdapter().getCount());

		// Removing the package without a change broadcast leaves the adapter holding the entries
		// it loaded earlier, so cell 0 still shows "Game".
		shadowOf(mApp.getPackageManager()).removePackage(game.getPackageName());
		View cell = appsGrid(lock).getAdapter().getView(0, null, grid);
		assertEquals("an app gone before the reload keeps its cell", "Game",
				((TextView) cell.findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void theGuardsSendToTheSetupStepThatIsMissing() {
		// each guard finishes the lock in onCreate, where Android stops its lifecycle
		ChildLock lock = Robolectric.buildActivity(ChildLock.class).create().get();
		// Without setUpLock the first guard applies, and the lock hands over to MainEntryActivity.
		assertEquals(MainEntryActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
		assertTrue(lock.isFinishing());

		setUpLock();
		// The static flag sends the lock to the parent-center instructions, and the guard clears
		// the flag, as the next assertion checks.
		ChildLock.mInTutorial = true;
		lock = Robolectric.buildActivity(ChildLock.class).create().get();
		assertEquals(TutorialParentCenterInstructionsActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
		assertFalse(ChildLock.mInTutorial);

		// With another launcher answering HOME, the inTutorial extra leads to the default-home
		// step instead.
		addHomeApp("com.example.launcher", "com.example.launcher.Home");
		lock = Robolectric.buildActivity(ChildLock.class, new Intent(mApp, ChildLock.class).putExtra("inTutorial", true))
				.create().get();
		assertEquals(TutorialDefaultHomeActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
	}

	@Test
	public void theBackKeyDoesNothingAndShutdownDisablesTheLock() {
		setUpLock();
		ChildLock lock = launch(ChildLock.class);
		lock.onBackPressed();
		assertFalse(lock.isFinishing());

		// idle() lets the shutdown receiver run before the component state and the stopped-service
		// record are read.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, lockState());
		assertEquals(LockService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bootDisablesTheLock() {
		setUpLock();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, lockState());
	}

	@Test
	public void aGameIsLaunchedForThePlayerChosenAndReported() throws Exception {
		registerDevice();
		YogiConfig.getInstance(mApp).refreshConfig();
		ComponentName game = installApp("com.example.game", "Game");
		approve(game);
		setUpLock();
		ChildLock lock = launch(ChildLock.class);
		// The apps tab's embedded activity is fetched because it is the one that started player
		// selection, so the result must be delivered to it.
		ChildLockAppsActivity apps = (ChildLockAppsActivity) lock.getLocalActivityManager().getActivity(ChildLock.TAB_KEY_APPS);
		GridView grid = appsGrid(lock);
		grid.performItemClick(null, 0, 0);
		Intent select = nextStarted(lock);
		assertEquals(PlayerSelectionActivity.class.getName(), select.getComponent().getClassName());

		PlayerSelectionActivity players = launch(PlayerSelectionActivity.class, select);
		players.findViewById(2002).performClick(); // Ann, after the guest
		// The player screen's own result code and intent are passed back under request code 4.
		deliverResult(apps, 4, shadowOf(players).getResultCode(), shadowOf(players).getResultIntent());
		assertEquals(game, nextStarted(lock).getComponent());
		Intent setChild = shadowOf(mApp).getNextStartedService();
		// Other services may have been started before it, so started-service records are skipped
		// until the SET_CHILD_ACTION intent appears.
		while (!"SET_CHILD_ACTION".equals(setChild.getAction())) {
			setChild = shadowOf(mApp).getNextStartedService();
		}
		// Ann, the player picked above, carries child id 1.
		assertEquals(1, setChild.getIntExtra("childId", 0));
		// The event reaches the web service asynchronously, so the test polls until it has
		// arrived.
		await(() -> !mWebService.events().isEmpty());
		Map<String, String> event = mWebService.events().get(0);
		assertEquals("appLaunched", event.get("type"));
		assertEquals("com.example.game", event.get("app_id"));
		assertEquals("1", event.get("childId"));
	}

	@Test
	public void theYogiWorldTabOpensTheRewardsOfThePlayerAndItsEndReturnsToTheGames() throws Exception {
		registerDevice();
		selectChild(2);
		setUpLock();
		ChildLock lock = launch(ChildLock.class);
		TabHost tabs = lock.getTabHost();
		tabs.setCurrentTabByTag(ChildLock.TAB_KEY_YOGIWORLD);
		Intent world = nextStarted(lock);
		assertEquals(ChildWorldActivity.class.getName(), world.getComponent().getClassName());

		ChildWorldActivity rewards = launch(ChildWorldActivity.class, world);
		String url = shadowOf(find(rewards, WebView.class)).getLastLoadedUrl();
		// The rewards URL must carry the player chosen by selectChild(2) and the device token.
		assertTrue(url, url.startsWith(mWebService.url() + "/child/rewards/child_rewards.php?") && url.contains("&id_chd=2")
				&& url.contains("oauth_token=" + TOKEN));
		// A canceled result from the world tab's activity sends the tab host back to tab 0, the
		// games.
		deliverResult(lock.getLocalActivityManager().getActivity(ChildLock.TAB_KEY_YOGIWORLD), 0, Activity.RESULT_CANCELED, null);
		assertEquals(0, tabs.getCurrentTab());
	}

	/**
	 * Adds a row keyed by the flattened component name and the package name, then closes the
	 * handle it opened.
	 */
	private void approve(ComponentName app) {
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase writable = db.getWritableDatabase();
		db.addApp(writable, app.flattenToString(), app.getPackageName());
		writable.close();
	}

	/**
	 * Only the changed-component list varies between calls; the data URI is the same each time.
	 */
	private void changed(String component) {
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED).setData(android.net.Uri.parse("package:x"))
				.putExtra("android.intent.extra.changed_component_name_list", new String[] { component }));
		idle();
	}

	/**
	 * The grid is looked up afresh on every call, so each assertion sees the adapter that is
	 * current at that moment.
	 */
	private static GridView appsGrid(ChildLock lock) {
		return (GridView) lock.getLocalActivityManager().getActivity(ChildLock.TAB_KEY_APPS).findViewById(R.id.all_apps);
	}

	/**
	 * Reports the enabled state of the lock component, which the shutdown and boot receivers
	 * switch to disabled.
	 */
	private int lockState() {
		return mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, ChildLock.class));
	}
}
