/*
 * Draws a bar as two equal-height stripes, opaque white over half-transparent white, and shows a
 * fraction by scaling the whole view horizontally from its left edge.
 */
package com.obrorix.realtime;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

public class CoolBar extends LinearLayout {

	private float currScale;

	public CoolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		currScale = 1f;
		setOrientation(VERTICAL);
		// Height 0 with weight 1 splits the height evenly, and both stripes share this one params
		// object.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		View onView = new View(context);
		onView.setLayoutParams(lp);
		onView.setBackgroundColor(Color.WHITE);
		View offView = new View(context);
		offView.setLayoutParams(lp);
		offView.setBackgroundColor(0x80FFFFFF);
		addView(onView);
		addView(offView);
	}

	/**
	 * Clamps p to 0..1 (e.g. 1.4 becomes 1), then scales X from the last value in currScale;
	 * fillAfter keeps the final width once the animation ends.
	 */
	public void setPercentage(float p, boolean animated) {
		if (p < 0) {
			p = 0;
		}
		if (p > 1) {
			p = 1;
		}
		ScaleAnimation s = new ScaleAnimation(currScale, p, 1, 1);
		s.setFillAfter(true);
		if (animated) {
			s.setDuration(200);
		} else {
			s.setDuration(0);
		}
		startAnimation(s);
		currScale = p;
	}

	public void setPercentage(float p) {
		this.setPercentage(p, true);
	}

}
