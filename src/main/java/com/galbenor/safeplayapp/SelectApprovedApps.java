package com.galbenor.safeplayapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.valnotro.util.YLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list view activity to select approved applications to allow 
 * the child use
 */
public class SelectApprovedApps extends Activity {
	private static final String STARTED_DEFAULT_HOME_SELECTION_INSTRUCTIONS_EVENT =
			"StartedDefaultHomeSelection";
	private static final String HIT_DONE_WITH_NO_APPS_SELECTED_EVENT = "HitDoneWithNoAppsSelected";
	private static final String CANCELED_APP_SELECTION_EVENT = "CanceledAppSelection";
	private static final String WENT_BACK_FROM_APP_SELECTION_EVENT = "WentBackFromAppSelection";
	/**
	 * A tag that is used in calls to the logging tool  
	 */
	private static final String LOG_TAG = "SelectApprovedApps";
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_WELCOME_FLOW = 1;
	
	public static final String ACTION_SELECT_APP_WELCOME_FLOW =
			"ACTION_SELECT_APP_WELCOME_FLOW";
	
	/** 
	 * A List View that contains the all the available apps for the user to select
	 */
	private ListView mAppsListView;

	private boolean mListOfAppsVisible;
	private PackageManager mManager;
	private int mMode = MODE_DEFAULT;
	private float mScale;
	private LayoutInflater mInflater;
	private AllowedAppsDatabase mDbHelper;
	private LoadListedAppsTask mAppsTask;
	private ArrayList<SelectAppListInfo> mListedApplications;
	private ApplicationsAdapter mAdapter = null;

	private boolean mDoneSavingApps = false;
	
	/**
	 *  Called when the Activity is first created to start loading the layout with apps
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		YLog.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mDbHelper = new AllowedAppsDatabase(this);		
		mManager = this.getPackageManager();
		mScale = this.getResources().getDisplayMetrics().density;
		
		Intent startingIntent = this.getIntent();
		String action = startingIntent.getAction();
		if (action != null && action.equals(ACTION_SELECT_APP_WELCOME_FLOW)) {
			mMode = MODE_WELCOME_FLOW;
		}
		loadUI();

		mListedApplications = new ArrayList<SelectAppListInfo>();
		mAdapter = new ApplicationsAdapter(this, mListedApplications);
		mAppsListView.setAdapter(mAdapter);
		
		// Multiple choice mode is what makes the list track per-row check state for
		// getCheckedItemPositions.
		mAppsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mAppsTask = new LoadListedAppsTask();
		mListOfAppsVisible = false;
		mAppsTask.execute();
	}
	
	/**
	 * Load the basic UI for this Activity
	 * It is called once during onCreate
	 */
	public void loadUI() {
		setContentView(R.layout.approve_apps);

		mAppsListView = (ListView) findViewById(R.id.allAppsList);
		mAppsListView.setVisibility(View.VISIBLE);
		findViewById(R.id.loadingAppsMessage).setVisibility(View.VISIBLE);
	}
		
	/**
	 * Turn on the apps list view and turn off the 
	 * "loading" message.
	 */
	private void makeAppListVisible() {
		mAppsListView.setVisibility(View.VISIBLE);
		findViewById(R.id.loadingAppsMessage).setVisibility(View.GONE);
		mListOfAppsVisible = true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from running after the activity is gone, so the progress
		// dialog is dismissed here. The list is cleared so that addAppsToView adds nothing if it
		// still runs.
		mAppsTask.cancel(true);
		mAppsTask.mProgressDialog.dismiss();
		mListedApplications = null;
		super.onDestroy();
	}

	public void saveApprovedApps(View v) {
		// If we are still loading the list of apps to select from then
		// we must wait until that operation completes
		if (!mListOfAppsVisible || mDoneSavingApps) {
			return;
		}

		// The array also keeps positions the user unchecked, stored as false, so each key's state
		// is read again below and unchecked entries remove their stored component.
		SparseBooleanArray checkedItems = mAppsListView.getCheckedItemPositions();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		boolean isOneAppSelected;
		try {
			isOneAppSelected = false;
			for (int i = 0; i < checkedItems.size(); i++) {
				int key = checkedItems.keyAt(i);
				SelectAppListInfo appCompInfo = (SelectAppListInfo) mAppsListView.getItemAtPosition(key);
				if (mAppsListView.isItemChecked(key)) {
					if (mListedApplications.size() == 0) {
						YLog.e(LOG_TAG, "mApplications is empty");
					}
					// Only changes are written: an app already stored is not added twice, and only
					// stored apps are deleted when unchecked.
					if (!appCompInfo.mIsWhiteListed) {
						mDbHelper.addApp(db, appCompInfo.mCompName.flattenToString(),
								appCompInfo.mCompName.getPackageName());
						appCompInfo.mIsWhiteListed = true;
					}
					isOneAppSelected = true;
				} else {
					if (appCompInfo.mIsWhiteListed) {
						mDbHelper.deleteComponent(db,
								appCompInfo.mCompName.flattenToString());
						appCompInfo.mIsWhiteListed = false;
					}
				}
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		// In the welcome flow the screen stays open until at least one app is checked. The
		// database has already been updated above even when nothing is checked.
		if (mMode == MODE_WELCOME_FLOW) {
			TextView errorText = (TextView) findViewById(R.id.errorText);
			if (!isOneAppSelected) {
				errorText.setText("Please select at least one application");
				Apsalar.event(HIT_DONE_WITH_NO_APPS_SELECTED_EVENT);
			} else {
				errorText.setText("");
				setResult(Activity.RESULT_OK);
				Apsalar.event(STARTED_DEFAULT_HOME_SELECTION_INSTRUCTIONS_EVENT);
				finish();
				// Set after finish() so that a click arriving before the activity closes returns
				// early.
				mDoneSavingApps = true;
			}
		} else {
			setResult(Activity.RESULT_OK);
			finish();
			mDoneSavingApps = true;
		}
	}
	
	@Override
	public void onBackPressed() {
		Apsalar.event(WENT_BACK_FROM_APP_SELECTION_EVENT);
		super.onBackPressed();
	}
	
	public void cancelAppsChanges(View v) {
		setResult(Activity.RESULT_CANCELED);
		Apsalar.event(CANCELED_APP_SELECTION_EVENT); 
		finish();
	}
	
	/**
	 * Wrapper for describing the application components that
	 * can be used by the ApplicationsAdapter. Makes it easier
	 * for use to sort that information. 
	 * 
	 */
	private class SelectAppListInfo {
		
		/** A label for the activity component  */
		public String mLabel;
		
		/** The activity component */
		public ComponentName mCompName;

		/** Whether the component is already stored in the database
		 *  as an allowed app. Used when sorting the list and in
		 *  saveApprovedApps to update the database for items that
		 *  the user has selected or deselected
		 */
		public boolean mIsWhiteListed;
	}

	/**
	 * This class is used to compare two SelectAppListInfo objects
	 * and is used to sort the applications that the user can select from
	 * to unlock on the high level, so the allowed applications are always
	 * at the top of the list.
	 * 
	 * The "less than" semantics is that an already selected app is less than
	 * an app that is not selected. If both are selected or both are not selected
	 * then we compare using an alphabetical sort among the labels of the apps.
	 * This allows us to leave the already selected ones on the top of the list
	 * and alphabetize the rest.
	 * 
	 */
	public static class AppComparator
		implements Comparator<SelectAppListInfo> {
		private final Collator sCollator = Collator.getInstance();
		
		public final int compare(SelectAppListInfo a, SelectAppListInfo b) {
			// Stored apps sort before unstored ones, and ties are ordered by locale-aware label
			// comparison.
			if (a.mIsWhiteListed != b.mIsWhiteListed) {
				if (a.mIsWhiteListed) {
					return -1;	
				} else {
					return 1;

				}
			}
			
			return sCollator.compare(a.mLabel, b.mLabel);
		}
	}

	/**
	 * This Async Task adds the applications to the UI in the background
	 */
	private class LoadListedAppsTask extends AsyncTask<Void, SelectAppListInfo, Void> {
		ProgressDialog mProgressDialog;
		  
		List<SelectAppListInfo> mAllLoadedAppsInfo;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(SelectApprovedApps.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Loading apps...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			
			super.onPreExecute();	
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			loadListedAppsComponents();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			addAppsToView(mAllLoadedAppsInfo);
			
			makeAppListVisible();
			
			try {
				// dismiss() can throw if the dialog's window is no longer attached; the error is
				// logged and ignored.
				mProgressDialog.dismiss(); 
			} catch (IllegalArgumentException e) {
				YLog.e(LOG_TAG, "Failed to dismiss dialog");
			}
			super.onPostExecute(result);
		}

		
		/** 
		 * Queries all the applications that can be fit into the Launcher. Commonly these are
		 * the applications that the user can select from, so we will allow him to select from
		 * the launchers.
		 * 
		 * We also query for all the white listed apps and then mark each app as white listed.
		 * At the end of this function all the white listed components that don't match
		 * any of the queried applications will be deleted from the database.
		 */
		private void loadListedAppsComponents() {
			mAllLoadedAppsInfo = new ArrayList<SelectAppListInfo>();
			
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			Intent homeIntent = new Intent(Intent.ACTION_MAIN,null);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> mainAppsResolveInfos = mManager.queryIntentActivities(mainIntent, 0);
			
			// The maximum counts every launcher entry, but the skipped own entry adds no progress,
			// so the bar can stop one short of the maximum.
			mProgressDialog.setMax(mainAppsResolveInfos.size());

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor apps_cur = null;
			
			ArrayList<String> whiteListedComponents = new ArrayList<String>();
			try {
				apps_cur = mDbHelper.selectApps(db);
				// On an empty cursor moveToFirst leaves it after the last row, so the loop reads
				// nothing.
				apps_cur.moveToFirst();
				int col_idx = apps_cur.getColumnIndex(AllowedAppsDatabase.COL_APP_NAME);
				while (!apps_cur.isAfterLast()) {
					String compName = apps_cur.getString(col_idx);
					whiteListedComponents.add(compName);
					apps_cur.moveToNext();
				}

				for (int i = 0; i < mainAppsResolveInfos.size(); i++) {
					ResolveInfo resolveInfo = mainAppsResolveInfos.get(i);
					// This app's own launcher entry is never offered for approval.
					if (getPackageName().equals(resolveInfo.activityInfo.applicationInfo.packageName)) {
						continue;
					}

					SelectAppListInfo app = new SelectAppListInfo();
					app.mCompName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
					String fullAppCompName = app.mCompName.flattenToString();
					// remove() returns whether the name was stored and takes it out. After the
					// loop the list holds only stored components with no launcher activity, and
					// those are deleted below.
					app.mIsWhiteListed = whiteListedComponents.remove(fullAppCompName);
					app.mLabel = resolveInfo.loadLabel(mManager).toString();
					mProgressDialog.incrementProgressBy(1);

					mAllLoadedAppsInfo.add(app);
				}
				// Sorting before the list is shown keeps stored apps at the top, matching the
				// checked positions set in addAppsToView.
				Collections.sort(mAllLoadedAppsInfo, new AppComparator());

				removeOrphanedWhiteListedComponents(db, whiteListedComponents);
			} finally {
				if (apps_cur != null) apps_cur.close();
				if(db != null) db.close();
			}
		}

		private void removeOrphanedWhiteListedComponents(SQLiteDatabase db,
				ArrayList<String> whiteListedComponentsToClean) {
			for (String compName : whiteListedComponentsToClean) {
				mDbHelper.deleteComponent(db, compName);
				YLog.d(LOG_TAG, "removed orphaned component from the db:" + compName);
			}
		}

		/**
		 * Adds the new application data to the ListView
		 * 
		 * @param listToAdd List of application information
		 */
		private void addAppsToView(List<SelectAppListInfo> listToAdd) {
			for (SelectAppListInfo app : listToAdd) {
				if (mListedApplications != null) {
					mListedApplications.add(app);

					if (app.mIsWhiteListed) {
						// The index of the item just appended is the last one; for example, the
						// third app added is at position 2.
						mAppsListView.setItemChecked(mListedApplications.size() - 1, true);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * This private class holds a pointer to a CheckedTextView. There is a single
	 * view holder created for each TextView in the apps list view
	 * 
	 * This is done to avoid unnecessary calls to findViewById
	 */
	static class ViewHolder {
		CheckedTextView textView;
	}

	/**
	 * The task of this class is to create the application labels and icons into the
	 * appropriate text views on the list of the components. 
	 *
	 */
	private class ApplicationsAdapter extends ArrayAdapter<SelectAppListInfo> {
		
		public ApplicationsAdapter(Context context,
				ArrayList<SelectAppListInfo> applications) {
			// The resource id is 0 because getView inflates its own row layout.
			super(context, 0, applications);
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are read from the same list that backs this adapter, so positions match the
			// ListView's.
			SelectAppListInfo app = mListedApplications.get(position);

	        ViewHolder viewHolder;

	        View view;
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = getLayoutInflater();
				}
	            view = mInflater.inflate(R.layout.approve_application, parent, false);
				viewHolder = new ViewHolder();
	            viewHolder.textView = (CheckedTextView) view.findViewById(R.id.approve_label);
	            view.setTag(viewHolder);
			} else {
				view = convertView;
	            viewHolder = (ViewHolder) view.getTag();
			}
	        CheckedTextView textView = viewHolder.textView;

			try {
                // If the activity has no icon, the application's icon is used instead.
                Drawable appIconDrawable = mManager.getActivityIcon(app.mCompName);
                if (appIconDrawable == null) {
                    appIconDrawable = mManager.getApplicationIcon(app.mCompName.getPackageName());
                }
				// The icon is 55 density-independent pixels square; at density 2.0 that is 110 by
				// 110 pixels.
				int imgHeight = (int) (55 * mScale);
				int imgWidth = (int) (55 * mScale);
				appIconDrawable.setBounds(0, 0, imgWidth, imgHeight);
				textView.setCompoundDrawables(appIconDrawable, null, null, null);
				textView.setText(app.mLabel);
			} catch (PackageManager.NameNotFoundException e) {
				YLog.d(LOG_TAG, "Cannot find package: " + app.mCompName.getPackageName());
			}

	        return view;
	    }
	}
}
