/*
 * Keeps the allowed apps in one SQLite table of text columns, a component name and a package name,
 * opened through SQLiteOpenHelper. Callers get the SQLiteDatabase themselves and pass it into each
 * query, insert, delete and clear method. An upgrade from version 1 to 2 reads the rows through
 * the old "app_name" column, recreates the table and reinserts them under "comp_name"; any other
 * upgrade drops the table and starts empty.
 */
package com.galbenor.safeplayapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.List;

public class AllowedAppsDatabase extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "allowed_apps_db";
	private static final String ALLOWED_APPS_TABLE_NAME = "allowed_apps";
	/**
	 * The table has no key or unique constraint, so the same package or component can be stored
	 * more than once.
	 */
	private static final String ALLOWED_APPS_TABLE_CREATE =
		"CREATE TABLE " + ALLOWED_APPS_TABLE_NAME + " (" +
		AllowedAppsDatabase.COL_APP_NAME + " TEXT," + AllowedAppsDatabase.COL_PKG_NAME + " TEXT" + ");";
	private static final String TAG = "AllowedAppsDatabase";

	public static final String OLD_COL_APP_NAME = "app_name";
	
	public static final String COL_PKG_NAME = "pkg_name";
	public static final String COL_APP_NAME = "comp_name";

	public AllowedAppsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Errors are only logged, so whoever triggers onCreate, including the upgrade path,
			// never sees a creation failure.
			db.execSQL(ALLOWED_APPS_TABLE_CREATE);
		} catch (Exception ex) {
			YLog.e(TAG, "error creating db", ex);
		}
	}
	
	/**
	 * Returns both columns for every row, ordered by component name; the caller owns the cursor
	 * and must close it.
	 */
	public Cursor selectApps(SQLiteDatabase db) {
    	return db.query(ALLOWED_APPS_TABLE_NAME,
    			new String[] {COL_APP_NAME, COL_PKG_NAME},
    			null, null, null, null, COL_APP_NAME);
	}
	
	/**
	 * Used only during the version 1 to 2 upgrade, while the table still has its old name column.
	 */
	private Cursor selectAppsFromOldDb(SQLiteDatabase db) {
    	return db.query(ALLOWED_APPS_TABLE_NAME,
    			new String[] {OLD_COL_APP_NAME, COL_PKG_NAME},
    			null, null, null, null, OLD_COL_APP_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		YLog.w(TAG, "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which might destroy all old data");
		
		if (oldVersion == 1 && newVersion ==2){
			YLog.d(TAG, "upgrading to AllowedAppsDatabase version 2");
			Cursor c = selectAppsFromOldDb(db);
			
			// Holds rows read before the table is dropped; the constructor takes the package first
			// and the component second.
			class App {
				public App(String pkgName, String compName) {
					this.mPkgName = pkgName;
					this.mCompName = compName;
				}
				
				String mCompName;
				String mPkgName;
			}
			
			List<App> appsToMigrate = new ArrayList<App>();
			c.moveToFirst();
			if (c != null) {
				int nameColumn = c.getColumnIndex(OLD_COL_APP_NAME);
				int pkgColumn = c.getColumnIndex(COL_PKG_NAME);
			
				while (!c.isAfterLast()) {
					String name = c.getString(nameColumn);
					String pkg = c.getString(pkgColumn);
					
					appsToMigrate.add(new App(pkg, name));
					
					c.moveToNext();
				}
				c.close();
			}
			
			// The rows must already be copied into the list here, since dropping the table
			// discards the old data.
			db.execSQL("DROP TABLE IF EXISTS " + ALLOWED_APPS_TABLE_NAME);
			onCreate(db);
			
			for (App a : appsToMigrate) {
				YLog.d(TAG, "migrating record to the new db:"+a.mCompName+";"+a.mPkgName);
				this.addApp(db, a.mCompName, a.mPkgName);
			}
		} else {
			// Any upgrade other than 1 to 2 keeps no data: the table is recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + ALLOWED_APPS_TABLE_NAME);
			onCreate(db);
		}
	}
	
	/**
	 * Removes every row but keeps the table.
	 */
	public void clearDatabase(SQLiteDatabase db) {		
		db.execSQL("DELETE FROM "+ALLOWED_APPS_TABLE_NAME);
	}
	
	public void addApp(SQLiteDatabase db, String name, String pkgName) {
		try {
			ContentValues initialValues = new ContentValues();
	        initialValues.put(COL_APP_NAME, name);
	        initialValues.put(COL_PKG_NAME, pkgName);
	        
	        
	        // insert reports failure by returning -1 rather than throwing, hence the separate
	        // check.
	        long ret = db.insert(ALLOWED_APPS_TABLE_NAME, null, initialValues);
	        if(ret == -1) {
	        	YLog.e(TAG,"error inserting app record");
	        }
		} catch (Exception ex) {
			YLog.e(TAG, "error inserting db record", ex);
		}
	}
	
	public boolean hasApp(SQLiteDatabase db, String pkgName) {
    	Cursor c = null;
    	boolean contains_pkg = false;
    	try {
    		// The package name is quoted with sqlEscapeString and inlined into the where clause;
    		// any matching row, or several duplicates, gives true.
    		c = db.query(ALLOWED_APPS_TABLE_NAME, null, COL_PKG_NAME + "=" + DatabaseUtils.sqlEscapeString(pkgName), null,
    				null, null, null);
    		
    		if(c.getCount() > 0) {
    			contains_pkg = true;
    		}
    		
    	} catch (Exception ex) {
    		YLog.e(TAG, "error in hasApp()", ex);
    	} finally {
    		if (c != null) c.close();
    	}
    	
    	return contains_pkg;
	}
	public int deleteComponent(SQLiteDatabase db, String name) {
		int rowCount = db.delete(ALLOWED_APPS_TABLE_NAME, COL_APP_NAME + "=?", new String[] {name});
		// Any count other than one, for example 0 for an unknown name or 2 for a name stored
		// twice, is logged as an error; every matching row is deleted either way.
		if(rowCount != 1) {
			YLog.e(TAG, "unable to delete compName with name "+name);
		} else {
			YLog.d(TAG, "successfully deleted compName with name "+name);
		}
		return rowCount;
	}
}
