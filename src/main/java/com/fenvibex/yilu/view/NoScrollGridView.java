/*
 * A GridView that measures itself at its full content height instead of a window it can scroll. It
 * can also report touches that land outside every item to a listener, which decides whether to
 * consume them. With no listener set, touches are handled as in GridView.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class NoScrollGridView extends GridView {
	
	//定义一个接口，用来检测触摸到的点是否有效位置。
    public static interface OnTouchInvalidPositionListener {
        /**
        * return true if the motionEvent need to be consume, otherwise return
        * false
        */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    public NoScrollGridView(Context context) {
         super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
         super(context, attrs);
    }

	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // MeasureSpec keeps the mode in the top two bits, so the size must fit in 30 bits.
        // Integer.MAX_VALUE >> 2 is 536870911, the largest size that fits, and AT_MOST with it
        // lets the grid take the height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,

        MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
	
	private OnTouchInvalidPositionListener mTouchInvalidPosListener;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		// With no listener set, each touch goes straight to GridView.
		if (mTouchInvalidPosListener == null) {
            result = super.onTouchEvent(event);
        } else {
            if (!isEnabled()) {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                result = isClickable() || isLongClickable();
            } else {
                final int motionPosition = pointToPosition((int) event.getX(),
                        (int) event.getY());
                if (motionPosition == INVALID_POSITION) {
                    // The grid still receives the touch here, but its result is ignored, and the
                    // listener's answer decides whether the event is consumed.
                    super.onTouchEvent(event);
                    // The listener gets the masked action, such as ACTION_DOWN, and not the event
                    // itself.
                    result = mTouchInvalidPosListener
                            .onTouchInvalidPosition(event.getActionMasked());
                } else {
                    result = super.onTouchEvent(event);
                }
            }
        }
        return result;
	}
	
	/**
     * 设置点击gridview中item之外的空白位置的监听。
     */
    public void setOnTouchInvalidPositionListener(
            OnTouchInvalidPositionListener l) {
        // Passing null restores the plain GridView touch handling.
        mTouchInvalidPosListener = l;
    }
}
