/*
 * Answers two questions from the manifest through PackageManager: whether a given package uses the
 * SDK player selection, judged by an application meta-data flag or a declared activity, and which
 * recommendations marketplace this app is set up for. The marketplace string is kept in a static
 * field; while that field is non-null, later calls, including the Amazon check, reuse it without
 * another PackageManager lookup.
 */
package com.galbenor.safeplayapp.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.valnotro.util.StringUtils;
import com.valnotro.util.YLog;

public class ApplicationUtils {

    private static final String TAG = ApplicationUtils.class.getSimpleName();
    
    private static final String SDK_PLAYER_SELECTION_ACTIVITY_CLASS_NAME = "com.valnotro.user.PlayerSelectionActivity";
    private static final String SDK_USE_PLAYER_SELECTION_TAG = "usesYogiSdkPlayerSelection";
    private static final String MARKETPLACE_TAG = "marketplace";
    
    /**
     * Shared by all callers: null means not yet resolved, and an empty string means the app has no
     * meta-data bundle at all.
     */
    private static String marketplace = null;
    
    /**
     * The meta-data flag is checked first, so the activity scan runs only when the flag is absent
     * or false. Throws NameNotFoundException when the package is not installed.
     */
    public static boolean isUsingSDKYogiPlayerSelection(final String packageName, final PackageManager pkgManager) throws NameNotFoundException {
        ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        if (null != appInfo.metaData) {
            // getBoolean yields false for a missing key, so an app without the flag falls through
            // to the activity scan.
            boolean foundTag = appInfo.metaData.getBoolean(SDK_USE_PLAYER_SELECTION_TAG);
            if (foundTag) {
                return true;
            }
        }
        
        PackageInfo pkgInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        if (null != pkgInfo) {
            ActivityInfo[] activitiesInfos = pkgInfo.activities;
            // activities is null when the package declares no activities, which ends in false.
            if (null != activitiesInfos) {
                for (ActivityInfo ai : activitiesInfos) {
                    if (SDK_PLAYER_SELECTION_ACTIVITY_CLASS_NAME.equals(ai.name)) {
                        return true;
                    }
                }
            }
        } else {
            YLog.e(TAG, "unable to get packageinfo, assuming it's not a YogiApp");
        }
    
        return false;
    }
    
    public static String getRecommendationsMarketPlace(final Context ctx) throws NameNotFoundException {
        if (ApplicationUtils.marketplace == null) {
            final PackageManager pkgMgr = ctx.getPackageManager();
            final String packageName = ctx.getPackageName();
            final ApplicationInfo appInfo = pkgMgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (null != appInfo.metaData) {
                // getString returns null when the key is absent; the field then stays null, so the
                // next call repeats the lookup.
                ApplicationUtils.marketplace = appInfo.metaData.getString(MARKETPLACE_TAG);
            } else {
                ApplicationUtils.marketplace = "";
            }
        }
        
        return ApplicationUtils.marketplace;    
    }
    
    public static boolean isRecommendationMarketPlaceAmazon(final Context ctx) throws NameNotFoundException {
        String marketplace = getRecommendationsMarketPlace(ctx);
        // Exact, case-sensitive comparison: "amazon" gives true, while "Amazon" or an empty
        // marketplace gives false.
        return !StringUtils.isEmpty(marketplace) && marketplace.equals("amazon");
    }
}
