/*
 * Scrolls one content area in both directions by nesting a vertical ScrollView inside this
 * horizontal one, with a RelativeLayout inside that. addView sends children into that inner
 * layout, and setContentSize sets how large the scrollable area is. setContentOffset stores a
 * target that onLayout applies through scrollTo until both offsets match it. scrollTo splits a
 * position into the horizontal part, kept here, and the vertical part, passed to the inner view.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

@SuppressWarnings("deprecation")
public class PerfectScrollView extends HorizontalScrollView {
	private RelativeLayout contentview;
	private VerticalScrollview verticalScrollview;
	/**
	 * -1 means no pending offset; onLayout applies a target only when both values are at least 0.
	 */
	private int scrolltox = -1;
	private int scrolltoy = -1;
	/**
	 * True while the base lays out: it then calls scrollTo with its own y, always 0, which is no
	 * offset for the inner vertical view.
	 */
	private boolean baselayout = false;

	public PerfectScrollView(Context context) {
		super(context);
		CreateView();
	}

	public PerfectScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateView();
	}

	private int getOffsetX() {
		return computeHorizontalScrollOffset();
	}

	public void CreateView() {
		if (!isInEditMode()) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			verticalScrollview = new VerticalScrollview(getContext());
			verticalScrollview.setLayoutParams(layoutParams);
			// super.addView is needed here because this class's addView puts children in
			// contentview.
			super.addView(verticalScrollview);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			contentview = new RelativeLayout(getContext());
			contentview.setLayoutParams(flp);
			verticalScrollview.addView(contentview);
			this.setHorizontalScrollBarEnabled(false);
			verticalScrollview.setVerticalScrollBarEnabled(false);
		}
	}

	@Override
	public void addView(View child) {
		// Children added through this one-argument overload go into the inner layout rather than
		// beside the vertical view, since a HorizontalScrollView hosts only one direct child.
		contentview.addView(child);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		baselayout = true;
		super.onLayout(changed, l, t, r, b);
		baselayout = false;
		if (!isInEditMode()) {
			// The target is applied again after each layout until both measured offsets equal it,
			// then cleared; e.g. setContentOffset(100, 50) keeps calling scrollTo(100, 50) until
			// the offsets read 100 and 50.
			if (scrolltox >= 0 && scrolltoy >= 0) {
				if (getOffsetX() == scrolltox
						&& verticalScrollview.getOffsetY() == scrolltoy) {
					scrolltox = -1;
					scrolltoy = -1;
				} else {
					this.scrollTo(scrolltox, scrolltoy);
				}
			}
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		// The y offset goes to the inner vertical view and x to this view. Each keeps 0 on its
		// other axis. The base's own layout leaves the inner vertical offset as it is.
		if (!baselayout)
			verticalScrollview.scrollTo(0, y);
		super.scrollTo(x, 0);
	}

	public void setContentOffset(int x, int y) {
		scrolltox = x;
		scrolltoy = y;
	}

	/**
	 * Both sizes are raised to at least this view's own size; e.g. width 200 on a 480-wide view
	 * becomes 480. The vertical view gets only the width and the content gets both, so the height
	 * is scrolled by the vertical view.
	 */
	public void setContentSize(int width, int height) {
		if (width < getWidth())
			width = getWidth();
		if (height < getHeight())
			height = getHeight();
		Log.d("test", width + "," + height);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalScrollview
				.getLayoutParams();
		layoutParams.width = width;
		verticalScrollview.setLayoutParams(layoutParams);
		layoutParams = (FrameLayout.LayoutParams) contentview
				.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		contentview.setLayoutParams(layoutParams);
	}

	public class VerticalScrollview extends ScrollView {

		public VerticalScrollview(Context context) {
			super(context);
		}

		public VerticalScrollview(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Exposes the protected vertical offset so the outer view can compare it with a pending
		 * target.
		 */
		public int getOffsetY() {
			return computeVerticalScrollOffset();
		}
	}
}
