package com.galbenor.safeplayapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galbenor.safeplayapp.R;
import com.valnotro.util.YLog;

/**
 * 
 * This class defines an extended TextView which 
 * allows using different fonts with the same view class.
 *
 * To use a specific font, set the <code>fontName</code>
 * attribute in the XML which defines the TextView:
 * 
 * <br/>
 * &lt;YogiTextView  
 * xmlns:valnotro="http://schemas.android.com/apk/res/com.galbenor.safeplayapp"
 * ...
 * valnotro:fontName="DuperOT-Bold.otf"  
 * /&lt;> 
 */
public class YogiTextView extends TextView {
	private static final String TAG = "TextView";

	private static final String DEFAULT_FONT = "DuperOT-Bold.otf";

	private CharSequence fontName = DEFAULT_FONT;

	
	/**
	 * Constructor - loads the required font file from assets directory 
	 */
	public YogiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only a non-null font attribute replaces the default, so a view without the attribute
		// keeps DuperOT-Bold.otf.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.YogiTextView);
		CharSequence fontNameAttr = attributes.getString(R.styleable.YogiTextView_font);
		attributes.recycle();
		if(fontNameAttr != null) {
			fontName = fontNameAttr;
		}
		
		// The name is looked up under the assets fonts folder, so the default resolves to
		// fonts/DuperOT-Bold.otf.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
		if (tf != null) {
			setTypeface(tf);
		} else {
			YLog.w(TAG, "font file for font" + fontName + " not found");
		}

	}

}
