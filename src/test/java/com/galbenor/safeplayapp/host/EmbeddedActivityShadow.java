package com.galbenor.safeplayapp.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric answers getParent() from a field of its own, which the real
 * LocalActivityManager never sets; a tab activity gets the parent that the framework gave it.
 */
@Implements(Activity.class)
public class EmbeddedActivityShadow extends ShadowActivity {

	@RealObject
	private Activity mRealActivity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(mRealActivity, "mParent");
	}
}
