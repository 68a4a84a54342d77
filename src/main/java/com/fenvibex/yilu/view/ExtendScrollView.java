/*
 * A ScrollView that exposes its vertical scroll offset and can scroll to a y position either
 * gliding or at once, always keeping horizontal position 0.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ExtendScrollView extends ScrollView {

	public ExtendScrollView(Context context) {
		super(context);
	}

	public ExtendScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVerticalOffset() {
		return computeVerticalScrollOffset();
	}

	/**
	 * Scrolls to y, gliding when animated is true.
	 */
	public void scrollToY(int y, boolean animated) {
		if (animated)
			smoothScrollTo(0, y);
		else
			scrollTo(0, y);
	}
}
