package com.galbenor.safeplayapp.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host fix: the real TabActivity (see TabHostShadow). */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivity {
}
