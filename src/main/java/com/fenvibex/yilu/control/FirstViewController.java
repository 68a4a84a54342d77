package com.fenvibex.yilu.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Gives a picture pager a slower, easing page change, so the timed and tapped page changes of the
 * banners glide instead of jumping.
 */
public class FirstViewController {
    private static final int DURATION = 600;
    private Context context;

    public FirstViewController(Context context) {
        this.context = context;
    }

    public void bind(ViewPager pager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, new Scroller(context, new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, DURATION);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
