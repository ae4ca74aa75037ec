package com.galbenor.safeplayapp.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric fakes TabHost, so tab activities never start. These pass-through shadows
 * (no methods) let the real TabHost, TabActivity and LocalActivityManager run.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
