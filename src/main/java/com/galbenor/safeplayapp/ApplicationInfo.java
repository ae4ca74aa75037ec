/*
 * Holds one launchable app's label, its launch intent and flags for checked and filtered state.
 * Its comparator lists checked apps first and then sorts by locale-aware title. Equality and
 * hashing use only the title and the target class name.
 */
package com.galbenor.safeplayapp;

import android.content.ComponentName;
import android.content.Intent;

import java.text.Collator;
import java.util.Comparator;

/**
 * Represents an installed application.
 */
class ApplicationInfo
{
	/**
	 * The application name.
	 */
	CharSequence title;

	/**
	 * The intent used to start the application.
	 */
	Intent intent;

	boolean mIsYogiApp;
	boolean isChecked;
	boolean filtered;
	
	public static class DisplayNameComparator implements Comparator<ApplicationInfo>
	{
		private final Collator sCollator;

		public DisplayNameComparator()
		{
			sCollator = Collator.getInstance();
		}

		@Override
		public final int compare(ApplicationInfo a, ApplicationInfo b)
		{
			// Checked items sort before unchecked ones, so a checked "Zoo" comes before an
			// unchecked "Atlas"; only items with the same checked state are compared by title.
			if (a.isChecked != b.isChecked)
				return a.isChecked ? -1 : 1;
			return sCollator.compare(a.title, b.title);
		}
	}

	/**
	 * Must run before equals or hashCode, which both read the component of this intent.
	 */
	final void setLaunchIntent(ComponentName className, int launchFlags)
	{
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ApplicationInfo))
			return false;
		ApplicationInfo that = (ApplicationInfo) o;
		return title.equals(that.title)
				&& intent.getComponent().getClassName()
						.equals(that.intent.getComponent().getClassName());
	}

	@Override
	public int hashCode()
	{
		int result;
		result = (title != null ? title.hashCode() : 0);
		final String name = intent.getComponent().getClassName();
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
}
