package com.fenvibex.yilu.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.fenvibex.yilu.control.ScrollChangeListener;

/**
 * Pull container. When its content cannot scroll further, a vertical drag pulls the content (at
 * half the finger's distance) past its top or bottom edge; what lies above or below the content
 * comes into view.
 *
 * The value handed to ScrollChangeListener is the pull (negative past the top, positive past the
 * bottom) plus the scroll of every enclosing view, so inside a scroll view it is that view's
 * offset, pull included. It is reported whenever it changes. When a pull is released onScrollEnd
 * is called; false springs the content back, true keeps it until RecoverTopBottomView or the
 * next touch.
 */
public class UIScrollView extends RelativeLayout {

	private ScrollChangeListener scrollChange;
	private int touchSlop;
	private float downX, downY, lastY;
	/**
	 * 0 before a drag is recognised, 1 while pulling, 2 while the drag belongs to others.
	 */
	private int mode = 0;
	private float pull = 0;
	private boolean top;//拉的是顶部还是底部
	private int lastValue = 0;
	private ValueAnimator recover;
	private ViewTreeObserver.OnScrollChangedListener treeScroll = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			report();
		}
	};

	public UIScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public UIScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScrollChange(ScrollChangeListener scrollChange) {
		this.scrollChange = scrollChange;
	}

	/**
	 * Pulls the content to offset as a drag would and releases it, so a negative offset beyond
	 * the refresh point refreshes.
	 */
	public void setVerticalOffset(int offset) {
		setPull(offset);
		release();
	}

	/**
	 * Springs the content back to its edge.
	 */
	public void RecoverTopBottomView() {
		if (recover != null)
			recover.cancel();
		recover = ValueAnimator.ofFloat(pull, 0);
		recover.setDuration(200);
		recover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPull((Float) animation.getAnimatedValue());
			}
		});
		recover.start();
	}

	private void setPull(float value) {
		pull = value;
		scrollTo(0, (int) pull);
		report();
	}

	private void release() {
		if (pull != 0 && (scrollChange == null || !scrollChange.onScrollEnd(getValue())))
			RecoverTopBottomView();
	}

	private int getValue() {
		int value = getScrollY();
		for (ViewParent p = getParent(); p instanceof View; p = p.getParent())
			value += ((View) p).getScrollY();
		return value;
	}

	private void report() {
		int value = getValue();
		if (value != lastValue) {
			lastValue = value;
			if (scrollChange != null)
				scrollChange.onScrollChanged(value);
		}
	}

	/**
	 * Whether the content or an enclosing view can still scroll that way (-1 up, 1 down). A list,
	 * scroll or web view answers for everything inside it.
	 */
	private boolean canScroll(int direction) {
		for (int i = 0; i < getChildCount(); i++)
			if (canScroll(getChildAt(i), direction))
				return true;
		for (ViewParent p = getParent(); p instanceof View; p = p.getParent())
			if (((View) p).canScrollVertically(direction))
				return true;
		return false;
	}

	private static boolean canScroll(View view, int direction) {
		if (view.getVisibility() != VISIBLE)
			return false;
		if (view.canScrollVertically(direction))
			return true;
		if (!(view instanceof ViewGroup) || view instanceof AbsListView || view instanceof ScrollView || view instanceof WebView)
			return false;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++)
			if (canScroll(group.getChildAt(i), direction))
				return true;
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Raw coordinates, because the pull moves the content under the finger.
		float y = ev.getRawY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (recover != null)
				recover.cancel();
			// A pull still held from the last release is dropped when a new touch begins.
			if (pull != 0)
				setPull(0);
			downX = ev.getRawX();
			downY = lastY = y;
			mode = 0;
			// Enclosing scroll views wait until the drag is known not to be a pull.
			getParent().requestDisallowInterceptTouchEvent(true);
			super.dispatchTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mode == 0) {
				float dx = ev.getRawX() - downX, dy = y - downY;
				if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop)
					return super.dispatchTouchEvent(ev);
				if (Math.abs(dy) > Math.abs(dx) && !canScroll(dy > 0 ? -1 : 1)) {
					mode = 1;
					top = dy > 0;
					lastY = y;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				} else {
					mode = 2;
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			if (mode == 2)
				return super.dispatchTouchEvent(ev);
			// A pull past the top stays at or below 0 and one past the bottom at or above 0.
			float next = pull - (y - lastY) / 2;
			lastY = y;
			setPull(top ? Math.min(next, 0) : Math.max(next, 0));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode == 1) {
				mode = 0;
				release();
				return true;
			}
			mode = 0;
			return super.dispatchTouchEvent(ev);
		}
		return mode == 1 || super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnScrollChangedListener(treeScroll);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnScrollChangedListener(treeScroll);
		super.onDetachedFromWindow();
	}
}
