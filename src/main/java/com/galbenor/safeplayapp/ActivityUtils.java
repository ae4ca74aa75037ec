package com.galbenor.safeplayapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.valnotro.util.YLog;

public class ActivityUtils {
	public static final String RESOLVER_ACTIVITY = "com.android.internal.app.ResolverActivity";
	private static final String TAG = "ActivityUtils";
	
	public static void goToHome(Context ctx) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		ctx.startActivity(i);
	}
	
	public static void goToHome(Context ctx, int flags) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(flags);
		ctx.startActivity(i);
	}
	
	public static class HomeResolutionInfo {
		public Intent resolutionIntent;
		public boolean isDefaultHome;
	}
	
	public static HomeResolutionInfo checkIfDefaultHome(Context context) {
		HomeResolutionInfo resInfo = new HomeResolutionInfo();
		
		PackageManager pm = context.getPackageManager();
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo ri = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		if (!ri.activityInfo.packageName.equals(context.getPackageName())) {
			resInfo.isDefaultHome = false;
			
			if (ri.activityInfo.name.equals(ActivityUtils.RESOLVER_ACTIVITY)) {
				// no default launcher so one would show up.  we are not default.
				YLog.d(TAG, "no default activity, resolver would be used: " + ri.activityInfo.packageName);
				resInfo.resolutionIntent = null;
			} else {
				// launcher won't be launched by home.	not sure why.	provide a different package for user to clear things up.
				YLog.d(TAG, "resolver won't be launched by 'home': " + ri.activityInfo.packageName);
				
				// the problem is that we don't know why it isn't being launched.	it could be a stupid app that sets 'clear top'
				// or sets itself as default home.  too arduous to check this so we simply provide the info for the user.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+ri.activityInfo.packageName));
					resInfo.resolutionIntent = i;
				} else {
					final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
					final String APP_PKG_NAME_22 = "pkg";
					String pkgNameExtra = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) ? APP_PKG_NAME_22: APP_PKG_NAME_21;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
					i.putExtra(pkgNameExtra, ri.activityInfo.packageName);
					resInfo.resolutionIntent = i;
				}
			}
		} else {
			resInfo.isDefaultHome = true;
			YLog.d(TAG, "yogilock already default home "+ri.activityInfo.packageName);
		}
		
		return resInfo;
	}
	
	private static String mCachedPhonePackage = null;
	
	public static String getAnswerPhonePackage(Context ctx) {
		if (mCachedPhonePackage == null) {
			synchronized(ActivityUtils.class) {
				PackageManager pm = ctx.getPackageManager();
				
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
		
				ResolveInfo ri = pm.resolveActivity(i, 0);
				if (ri != null) {
					if (ri.activityInfo != null) {
						mCachedPhonePackage = ri.activityInfo.packageName;
					}
				} else {
					YLog.d(TAG, "unable to resolve intent to get answer phone calls package");
				}
				
				if (mCachedPhonePackage == null) {
					YLog.e(TAG, "unable to identify phone package");
					mCachedPhonePackage = "";
				} else {
					YLog.d(TAG, "answer phone package:" + ri.activityInfo.packageName);
				}
			}
		}
		
		return mCachedPhonePackage;
	}
}
