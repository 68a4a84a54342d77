/*
 * Arrow image for a pull gesture. ChangeValue flips it as the pull distance y crosses a threshold,
 * and ChangeEndValue fires the registered refresh callback once y reaches that threshold.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.Default;

public class DropDownView extends ExtendImageView {
    private int type = 0;
    private DropDownViewRefresh refresh;
    private boolean endanimation=false;

    public DropDownView(Context context) {
        super(context);
        setImageResource(R.mipmap.dropdown);
    }

    public DropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.mipmap.dropdown);
    }

    /**
     * Fires refresh when y is at or below the Default.dip2px(-50, ...) threshold and sets
     * endanimation, which keeps the arrow flipped until y returns to 0.
     */
    public boolean ChangeEndValue(int y) {
        if (y <= Default.dip2px(-50, getContext())) {
            endanimation=true;
            if (refresh != null) refresh.onRefresh();
            return true;
        } else return false;
    }

    /**
     * Runs only when type changes. The rotation is set to the end state, and the animation turns
     * the arrow from its old orientation over 300 ms.
     */
    public void ChangeType(int types) {
        if (type != types) {
            this.type = types;
            clearAnimation();
            Animation animation = null;
            if (type == 1) {
                animation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                setRotation(180);
            } else {
                animation = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                setRotation(0);
            }
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            animation.setRepeatCount(0);
            animation.setDuration(300);

            startAnimation(animation);
        }
    }

    /**
     * If the threshold comes out as -150, a y of -160 flips the arrow. A y of -40 restores it
     * unless a refresh fired, and 0 clears that flag.
     */
    public void ChangeValue(int y) {
        if(y<=Default.dip2px(-50, getContext())) {
            ChangeType(1);
        }else if (y != 0&&endanimation){
            ChangeType(1);
        }else if (y != 0&&!endanimation){
            ChangeType(0);
        } else if (y == 0) {
            endanimation=false;
            ChangeType(0);
        }
    }

    public void addRefreshTarget(DropDownViewRefresh refreshs) {
        this.refresh = refreshs;
    }

    public interface DropDownViewRefresh {
        void onRefresh();
    }
}
