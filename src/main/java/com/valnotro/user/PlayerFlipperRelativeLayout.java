/*
 * Builds, in its constructor alone, the card view for one child: an orange background with rounded
 * corners and the child's name in white, centred vertically and pinned to the right or the left
 * edge as isRight says. unitScale multiplies the pixel sizes, and mChild keeps the child for code
 * that holds the card.
 */
package com.valnotro.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotro.config.YogiChild;
import com.valnotro.util.YogiColor;

/**
 * A player's card on the player selection screen: the child's name, facing right or left.
 */
public class PlayerFlipperRelativeLayout extends RelativeLayout {

	private static final String TAG = "PlayerFlipperRelativeLayout";
	private static final int NAME_TEXT_SIZE = 22;
	private static final int NAME_MARGIN = 16;

	public YogiChild mChild;

	public PlayerFlipperRelativeLayout(Context ctx, YogiChild child, boolean isRight, float unitScale,
			String densityExt) {
		super(ctx);
		mChild = child;

		// Corner radius in pixels is 12 units times unitScale, e.g. 18 px at a scale of 1.5.
		// RoundRectShape takes eight values, an x and a y radius for each corner, so all four
		// corners are equally round.
		float radius = 12 * unitScale;
		ShapeDrawable card = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius, radius, radius,
				radius, radius, radius, radius }, null, null));
		card.getPaint().setColor(YogiColor.YogiOrange);
		setBackgroundDrawable(card);

		TextView nameView = new TextView(ctx);
		nameView.setText(child.getName());
		// setTextSize with one argument takes scaled pixels, so the name's size follows the system
		// font setting, not unitScale.
		nameView.setTextSize(NAME_TEXT_SIZE);
		nameView.setTextColor(Color.WHITE);
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams nameLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		nameLP.addRule(CENTER_VERTICAL, TRUE);
		nameLP.addRule(isRight ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT, TRUE);
		// Both side margins are set so whichever edge isRight picks gets the gap; 16 units at a
		// scale of 1.5 give 24 px.
		nameLP.leftMargin = nameLP.rightMargin = (int) (NAME_MARGIN * unitScale);
		nameView.setLayoutParams(nameLP);
		addView(nameView);
	}
}
