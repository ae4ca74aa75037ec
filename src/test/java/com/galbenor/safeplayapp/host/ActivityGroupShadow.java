package com.galbenor.safeplayapp.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host fix: the real ActivityGroup and its LocalActivityManager (see TabHostShadow). */
@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends ShadowActivity {
}
