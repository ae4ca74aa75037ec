package com.galbenor.safeplayapp.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host fix: the real TabHost.TabSpec (see TabHostShadow). */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
