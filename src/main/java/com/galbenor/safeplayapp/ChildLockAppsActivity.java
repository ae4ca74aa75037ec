/*
 * Lists the launchable activities stored in the allowed-apps database as an icon grid and starts
 * whichever one the child taps. loadApplications reads flattened component names from the database
 * and resolves each through the PackageManager into an ApplicationInfo. Each entry gets a launch
 * intent and a flag saying whether the app uses the SDK's player selection; the list is then
 * sorted and bound to the grid through ApplicationsAdapter. Taps go to ApplicationLauncher:
 * flagged apps start at once, while the others are held in mNonYogiAppToLaunch and start only when
 * PlayerSelectionActivity returns to onActivityResult. onCreate does not call loadApplications, so
 * the grid stays empty until that method runs.
 */
package com.galbenor.safeplayapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbenor.safeplayapp.util.ApplicationUtils;
import com.valnotro.event.YogiManagedActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the allowed applications to the child
 */
public class ChildLockAppsActivity extends YogiManagedActivity 
{
	
	private static final String LOG_TAG = "ChildLockAppsActivity";
	/**
	 * Request code passed to startActivityForResult for player selection, so onActivityResult can
	 * tell that result apart.
	 */
	private static final int INTENT_CODE_SELECT_PLAYER = 4;
	
    /**
     * Rebuilt on every loadApplications call; both the adapter and getView index into it, so
     * replacing it must be followed by bindApplications.
     */
    private ArrayList<ApplicationInfo> mApplications;
    private GridView mGrid;
    private AllowedAppsDatabase mDbHelper;
    private ApplicationLauncher mApplicationLauncher;
    private PackageManager mPackageManager;
    private LayoutInflater mInflater = null;
    /**
     * App waiting for a player to be chosen: set when a non-Yogi app is tapped, read in
     * onActivityResult, and cleared after that app launches.
     */
    private ApplicationInfo mNonYogiAppToLaunch = null;


    /*************
     **** UI ****
     *************/

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	mPackageManager = getPackageManager();
    	mTrackSessions = false;
    	
    	// set the content view
        setContentView(R.layout.childapps);
        
        // The helper lives as long as the activity; each loadApplications call opens and closes
        // its own readable database from it.
        mDbHelper = new AllowedAppsDatabase(this);
        initUI();
        // One listener instance is reused by every bindApplications call.
        mApplicationLauncher = new ApplicationLauncher();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    }

    // initialize the ui views
    private void initUI()
    {
        mGrid = (GridView) findViewById(R.id.all_apps);
    }
 
    /********************
     **** data model ****
     ********************/
    
    /**
     * Load the list of applications
     */
    public void loadApplications() 
    {
    	// Opened per load and closed in the finally block, so no database handle is held between
    	// reloads.
    	SQLiteDatabase appDb = mDbHelper.getReadableDatabase();
    	
    	if (mApplications != null) 
    	{
    	   mApplications = null;
        }

        mApplications = new ArrayList<ApplicationInfo>();
    	try
    	{
    	    // Each row holds one flattened component name, read from the COL_APP_NAME column
    	    // below.
    	    Cursor apps_cur = mDbHelper.selectApps(appDb);
    	    apps_cur.moveToFirst();
    	    
    	    if (apps_cur != null)
    	    {
    	        // The column index is looked up once and reused for every row.
    	        int col_idx = apps_cur.getColumnIndex(AllowedAppsDatabase.COL_APP_NAME);
    	        
	    	    while (apps_cur.isAfterLast() == false)
	    	    {
	    	    	// get component name 
	    	    	String component_name = apps_cur.getString(col_idx);
	    	    	
	    	    	// get activity info so we can find package name and title
	    	    	ComponentName comp = ComponentName.unflattenFromString(component_name);
	    	    	// A stored activity that is no longer installed throws NameNotFoundException;
	    	    	// it is logged and left out of the grid, while its database row stays.
	    	    	try
	    	    	{
	    	    		ActivityInfo act_info = mPackageManager.getActivityInfo(comp, 0);
	    	    		String package_name = act_info.applicationInfo.packageName;
		    	    	ApplicationInfo application = new ApplicationInfo();
		    	    	application.title = act_info.loadLabel(mPackageManager);
		    	    	// The intent targets the exact stored activity; NEW_TASK is required to
		    	    	// start it in its own task, and RESET_TASK_IF_NEEDED resets that task when
		    	    	// it is brought forward.
		    	    	application.setLaunchIntent(new ComponentName(package_name, act_info.name),
												    	Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    	    	
		    	    	// This flag picks the path in ApplicationLauncher: direct launch, or
		    	    	// player selection first.
		    	    	application.mIsYogiApp = ApplicationUtils.isUsingSDKYogiPlayerSelection(package_name,
		    	    																				mPackageManager);
		    	    	
		    	    	mApplications.add(application);
	    	    	}
	    	    	catch(PackageManager.NameNotFoundException e)
	    	    	{
	    	    		YLog.e(LOG_TAG, "Cannot find activity to launch: " + component_name, e);
	    	    	}
	    	    	
	    	    	// The cursor advances outside the inner try, so a row that fails to resolve is
	    	    	// still skipped rather than retried forever.
	    	    	apps_cur.moveToNext();
	    	    }
	    	    
	    	    apps_cur.close();
    	    }
        } 
        finally
        {
        	if (appDb != null)
        	{
        		appDb.close();
        	}
        }
        
        // Sorting happens before binding, so the grid shows the comparator's display-name order.
        Collections.sort(mApplications, new ApplicationInfo.DisplayNameComparator());
        bindApplications();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Only RESULT_OK from player selection also tells LockService which child is playing. A
    	// result code of ANONYMOUS_USER_RESULT launches the saved app without that update.
    	// RESULT_CANCELED launches nothing.
    	if (resultCode == RESULT_OK)
    	{
    		// Only the player-selection request code triggers a launch plus the LockService
    		// update.
    		if (requestCode == INTENT_CODE_SELECT_PLAYER)
    		{
    			launchRequestedApp(mNonYogiAppToLaunch);
    			
    			// tell the lock service which child is now playing
    			Intent srvcIntent = new Intent(this, LockService.class);
    			srvcIntent.setAction(LockService.SET_CHILD_ACTION);
    			// The child id is read after selection has returned, so it reflects the player
    			// just chosen.
    			srvcIntent.putExtra("childId", ValnoTro.getInstance(this).getChildId());
    			startService(srvcIntent);
    		}
    	}
    	else if (resultCode != RESULT_CANCELED)
    	{
    		// An anonymous player still gets the app, but LockService is not told which child is
    		// playing.
    		if (resultCode == PlayerSelectionActivity.ANONYMOUS_USER_RESULT)
    		{
    			launchRequestedApp(mNonYogiAppToLaunch);
    		}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Launch the given application
     * @param appInfo
     */
    private void launchRequestedApp(ApplicationInfo appInfo) 
    {
    	// Null means no app was pending, for example when a result arrives without a prior tap;
    	// this is only logged.
    	if (appInfo == null)
    	{
    		YLog.e(LOG_TAG, "launchRequestedApp: appInfo is null!!");
    	}
    	else
    	{
	    	YLog.d(LOG_TAG, "launchRequestedApp():launching app " + appInfo.title);
	    	// The app is started first, and its launch is reported afterwards.
	    	startActivity(appInfo.intent);
	    	
	    	// if this is not a Yogi App, report its launch to ValnoTro
	    	if (!appInfo.mIsYogiApp)
	    	{	
	    		// The package name comes from the launch intent's component and the title from the
	    		// stored label.
	    		ValnoTro.getInstance(this).appLaunched(appInfo.intent.getComponent().getPackageName(),
	    														(String) appInfo.title);
	    		
	    		// Only non-Yogi apps are ever stored in this field, so it is cleared just on this
	    		// path.
	    		mNonYogiAppToLaunch = null;
	    	}
    	}
    }
    
    /**
     * Caches a grid cell's icon and label views, so recycled cells skip findViewById.
     */
    static class ViewHolder
    {
        ImageView icon;
        TextView label;
    }
    
    private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> 
    {
        float mScale = getResources().getDisplayMetrics().density;

        public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) 
        {
            // The resource id is 0 because getView inflates its own layout rather than relying on
            // ArrayAdapter's default.
            super(context, 0, apps);
        }
        
        @Override
        public void sort(Comparator<? super ApplicationInfo> comparator)
        {
            super.sort(comparator);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	ViewHolder holder;
            // The item is read from mApplications, the same list handed to the constructor by
            // bindApplications.
            ApplicationInfo info = mApplications.get(position);
                        
            if (convertView == null) 
            {
            	// The inflater is fetched on the first new cell and then shared by all later
            	// cells.
            	if (mInflater == null)
            	{
            		mInflater = getLayoutInflater();
            	}
            	
                // attachToRoot is false because the GridView adds the returned view itself.
                convertView = mInflater.inflate(R.layout.application, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
                convertView.setTag(holder);
            } 
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
        	try
        	{
        		final PackageManager pm = ChildLockAppsActivity.this.mPackageManager;
                // The activity's own icon is tried first, and the application icon is used when
                // that returns null.
                Drawable icon = pm.getActivityIcon(info.intent.getComponent());
                
                if (icon == null)
                {
                	icon = pm.getApplicationIcon(info.intent.getComponent().getPackageName());
                }
                
                holder.label.setText(info.title);
                holder.icon.setImageDrawable(icon);
        	}
        	catch(PackageManager.NameNotFoundException e)
        	{
        		holder.label.setText(info.title);
        		holder.icon.setImageDrawable(null); // don't show the application's icon if it isn't installed
        		
        		YLog.d(LOG_TAG, "Cannot find app: " + info.intent.getComponent().flattenToString());
        	}
                        
            return convertView;
        }
    }

    /*****************
     ***** general ****
     *****************/
    
    @Override
    public void onBackPressed()
    {
    	// do nothing on back key pressed
    }

    /**
     * Put the applications into the grid
     */
    private void bindApplications() 
    {
        // initUI normally sets mGrid already; it is looked up again here in case that has not
        // happened.
        if (mGrid == null) 
        {
            mGrid = (GridView) findViewById(R.id.all_apps);
        }
        
        // Each reload installs a new adapter, replacing the previous one along with its list.
        mGrid.setAdapter(new ApplicationsAdapter(this, mApplications));
        mGrid.setOnItemClickListener(mApplicationLauncher);
        // Returns the selection to the first cell after a reload.
        mGrid.setSelection(0);
    }
    
    /***********************
     ** click listeners ****
     ***********************/
    
    /**
     * Click listener for the grid
     */
    private class ApplicationLauncher implements AdapterView.OnItemClickListener 
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        {
            ApplicationInfo app = (ApplicationInfo)parent.getItemAtPosition(position);
            
            if (!app.mIsYogiApp)
            {
            	mNonYogiAppToLaunch = app;	// save reference to launch it after player selection
            	// The "origin" extra tells PlayerSelectionActivity which button started it.
            	Intent intent = new Intent(getApplicationContext(),PlayerSelectionActivity.class);
            	intent.putExtra("origin", "YogiPlayerSelectionButton");
            	// The result comes back to onActivityResult with INTENT_CODE_SELECT_PLAYER, where
            	// the stored app is launched.
            	startActivityForResult(intent, INTENT_CODE_SELECT_PLAYER);
            }
            else
            {
            	// Yogi apps skip player selection here.
            	launchRequestedApp(app);
            }
        }
    }
}
