/*
 * Tests SelectApprovedApps against AllowedAppsDatabase. Three launcher apps are installed before
 * each test, in the order Zed, Alpha, Mid. Approvals are written and read straight through the
 * database, so each assert sees what the activity stored rather than what it shows.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SelectApprovedAppsTest extends AppTestBase {

	private ComponentName mZed;
	private ComponentName mAlpha;
	private ComponentName mMid;

	@Before
	public void installApps() {
		// Rows are matched by position below: with only Zed approved, the list is expected as Zed,
		// Alpha, Mid.
		mZed = installApp("com.example.zed", "Zed");
		mAlpha = installApp("com.example.alpha", "Alpha");
		mMid = installApp("com.example.mid", "Mid");
	}

	@Test
	public void theListHasTheLauncherAppsButSafePlayApprovedFirstAndChecked() {
		approve(mZed.flattenToString());
		// The package of this component is not installed. The list still counts only the three
		// apps, and after launch the row is gone from the database.
		approve("com.example.gone/com.example.gone.Main");
		SelectApprovedApps select = launch(SelectApprovedApps.class);
		ListView list = (ListView) select.findViewById(R.id.allAppsList);
		assertEquals(3, list.getAdapter().getCount());
		String[] labels = { "Zed", "Alpha", "Mid" };
		for (int i = 0; i < labels.length; i++) {
			CheckedTextView row = (CheckedTextView) list.getAdapter().getView(i, null, list).findViewById(R.id.approve_label);
			assertEquals(labels[i], row.getText().toString());
			assertEquals(i == 0, list.isItemChecked(i));
		}
		assertEquals("an app no longer installed leaves", list(mZed.flattenToString()), approved());
	}

	@Test
	public void savingWritesWhatIsCheckedAndRemovesWhatWasUnchecked() {
		approve(mZed.flattenToString());
		SelectApprovedApps select = launch(SelectApprovedApps.class);
		ListView list = (ListView) select.findViewById(R.id.allAppsList);
		// Unchecking row 0 (Zed) and checking row 2 (Mid) must leave exactly Mid stored.
		list.setItemChecked(0, false);
		list.setItemChecked(2, true);
		// Null stands in for the clicked View, since the method takes one as a click handler
		// would.
		select.saveApprovedApps(null);
		assertEquals(list(mMid.flattenToString()), approved());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertTrue(select.isFinishing());
	}

	@Test
	public void cancelChangesNothingAndTheWelcomeFlowWantsOneApp() {
		SelectApprovedApps select = launch(SelectApprovedApps.class);
		((ListView) select.findViewById(R.id.allAppsList)).setItemChecked(1, true);
		select.cancelAppsChanges(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		assertEquals(list(), approved());

		approve(mZed.flattenToString());
		// In the welcome flow, saving with no row checked shows the error and keeps the screen
		// open; checking Zed again and saving stores it.
		select = launch(SelectApprovedApps.class, new Intent(mApp, SelectApprovedApps.class)
				.setAction(SelectApprovedApps.ACTION_SELECT_APP_WELCOME_FLOW));
		ListView list = (ListView) select.findViewById(R.id.allAppsList);
		list.setItemChecked(0, false);
		select.saveApprovedApps(null);
		assertEquals("Please select at least one application",
				((TextView) select.findViewById(R.id.errorText)).getText().toString());
		assertFalse(select.isFinishing());
		list.setItemChecked(0, true);
		select.saveApprovedApps(null);
		assertEquals("the app checked again is stored again", list(mZed.flattenToString()), approved());
	}

	private void approve(String component) {
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase writable = db.getWritableDatabase();
		// The package name comes from the flattened "package/class" form of the component.
		db.addApp(writable, component, ComponentName.unflattenFromString(component).getPackageName());
		writable.close();
	}

	private List<String> approved() {
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase readable = db.getReadableDatabase();
		Cursor apps = db.selectApps(readable);
		List<String> components = new ArrayList<String>();
		while (apps.moveToNext()) {
			// Column 0 of each row holds the flattened component, read in cursor order.
			components.add(apps.getString(0));
		}
		apps.close();
		readable.close();
		return components;
	}

	private static List<String> list(String... components) {
		return java.util.Arrays.asList(components);
	}
}
