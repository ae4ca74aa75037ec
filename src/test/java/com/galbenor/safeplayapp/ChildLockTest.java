package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class ChildLockTest extends AppTestBase {

	@Test
	public void theLockShowsTheApprovedAppsInTheGamesTab() {
		ComponentName game = installApp("com.example.game", "Game");
		installApp("com.example.other", "Other");
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase writable = db.getWritableDatabase();
		db.addApp(writable, game.flattenToString(), game.getPackageName());
		writable.close();
		setUpLock();

		ChildLock lock = launch(ChildLock.class);
		ChildLockAppsActivity apps = (ChildLockAppsActivity) lock.getLocalActivityManager().getActivity(ChildLock.TAB_KEY_APPS);
		GridView grid = (GridView) apps.findViewById(R.id.all_apps);
		assertEquals(1, grid.getAdapter().getCount());
		TextView label = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.label);
		assertEquals("Game", label.getText().toString());
	}
}
