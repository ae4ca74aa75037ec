/*
 * Two brand colours as opaque ARGB ints for paints and views.
 */
package com.valnotro.util;

import android.graphics.Color;

public class YogiColor {

	public static final int YogiTurquoise = Color.rgb(0, 175, 190);
	public static final int YogiOrange = Color.rgb(250, 140, 20);
}
