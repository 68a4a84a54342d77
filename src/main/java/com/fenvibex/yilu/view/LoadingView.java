/*
 * Overlays a spinning loading icon that also consumes every touch while shown, so views beneath it
 * get no touches. start shows the view and begins the R.anim.loading rotation on img_load2, and
 * stop hides it and clears the animation. Visibility is the only state: start, stop and isRun all
 * read it.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

/**  
 * Description: 加载中遮罩视图
 *   
 */
public class LoadingView extends BaseView implements View.OnTouchListener{

	/**  
	 *  旋转的加载图标
	 */
	public ImageView img_load2 = (ImageView) findViewById(R.id.img_load2);
	/**
	 * 构造函数
	 */
	public LoadingView(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 setOnTouchListener(this);
	}
	
	public LoadingView(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public void start() {
		// Only a hidden view starts, so repeated start calls do not restart the animation from the
		// beginning.
		if (getVisibility()!=View.VISIBLE) {
			setVisibility(View.VISIBLE);
			Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
			// A linear interpolator keeps the rotation at a constant speed instead of easing at
			// each turn.
			rotateAnimation.setInterpolator(new LinearInterpolator());
			img_load2.startAnimation(rotateAnimation);
		}
	}

	public void stop() {
		if (getVisibility()==View.VISIBLE) {
			setVisibility(View.GONE);
			 img_load2.clearAnimation();
		}
	}
	
	/**是否运行*/
	public boolean isRun(){
		return getVisibility()==View.VISIBLE;
	}

	/**拦截所有触摸事件*/
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning true consumes each touch, so nothing behind the overlay reacts while it is
		// visible.
		return true;
	}
}
