/*
 * Slide-up panel that lists delivery options for PostOrderActivity, with one ExpressChildView row
 * per JSON entry. SetInfo rebuilds the rows. Show and Hidden fade the activity's maskView between
 * alpha 0 and 0.4 while animating the panel's bottom margin between -height and 0 over 500 ms.
 * Tapping a row's check box marks only that row as selected, writes its name into the activity's
 * expressLabel, hides the panel and refreshes the price summary. GetInfo later reports the
 * selected row.
 */
package com.fenvibex.yilu.view;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.base.BaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物流快递弹出视图
 */

public class ExpressView extends BaseView {
    /**
     * The constructor does not set this. The owner must assign it before Show, Hidden or SendValue
     * runs, since all three dereference it.
     */
    public PostOrderActivity postOrderActivity;
    LinearLayout content_view;

    public ExpressView(Context context) {
        super(context);
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Hidden();
            }
        });
        content_view = (LinearLayout) findViewById(R.id.content_view);
    }

    private int height = 0;

    /**
     * Records the panel height and pushes the panel below the bottom edge by that amount, e.g.
     * height 600 gives bottomMargin -600. A layout pass sets this again only when the height
     * changed (new rows), not on the passes that Show and Hidden cause by moving the margin.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (height == getHeight())
            return;
        height = getHeight();
        setMarginBottom(-height);
    }

    /**
     * Resets every row's check box to unselected. A row calls this before marking itself, so at
     * most one row stays selected.
     */
    public void Clear() {
        int i = 0;
        while (i < content_view.getChildCount()) {
            ExpressChildView view = (ExpressChildView) content_view.getChildAt(i);
            view.Clear();
            i++;
        }
    }

    /**
     * Returns the first selected row's JSON text, or an empty string when no row is selected or
     * there are no rows.
     */
    public String GetInfo() {
        int i = 0;
        while (i < content_view.getChildCount()) {
            ExpressChildView view = (ExpressChildView) content_view.getChildAt(i);
            String info = view.GetInfo();
            if (info != null) {
                return info;
            }
            i++;
        }
        return "";
    }

    /**
     * Runs two 500 ms animations together. The mask fades from 0.4 to 0 and is set to GONE at the
     * end, while the margin goes from 0 to -height and moves the panel out below the edge.
     */
    public void Hidden() {
        ValueAnimator ani = ValueAnimator.ofObject(new FloatEvaluator(), 0.4, 0);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(val);
            }
        });
        ani.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                postOrderActivity.maskView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(500).start();

        ValueAnimator ani2 = ValueAnimator.ofObject(new IntEvaluator(), 0, -height);
        ani2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                setMarginBottom(val);
            }
        });
        ani2.setInterpolator(new DecelerateInterpolator());
        ani2.setDuration(500).start();
    }

    /**
     * Shows the chosen name in expressLabel, starts the hide animation, then refreshes the price
     * summary without waiting for the animation to end.
     */
    public void SendValue(String value) {
        postOrderActivity.expressLabel.setText(value);
        Hidden();
        postOrderActivity.refreshPriceSummary();
    }

    /**
     * Removes the old rows first, so each call shows only the given array. Every object needs
     * name, ex_id and remark, or getString throws JSONException to the caller and leaves only the
     * rows added so far.
     */
    public void SetInfo(JSONArray array) throws JSONException {
        content_view.removeAllViews();
        int i = 0;
        while (i < array.length()) {
            JSONObject jsonObject = array.getJSONObject(i);
            ExpressChildView view = new ExpressChildView(getContext());
            view.SetInfo(jsonObject);
            content_view.addView(view);
            i++;
        }
    }

    /**
     * The mask is made VISIBLE before its fade from 0 to 0.4 so the fade can be seen. The margin
     * then runs from -height up to 0.
     */
    public void Show() {
        postOrderActivity.maskView.setVisibility(View.VISIBLE);
        ValueAnimator ani = ValueAnimator.ofObject(new FloatEvaluator(), 0, 0.4);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(val);
            }
        });
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(500).start();

        ValueAnimator ani2 = ValueAnimator.ofObject(new IntEvaluator(), -height, 0);
        ani2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                setMarginBottom(val);
            }
        });
        ani2.setInterpolator(new DecelerateInterpolator());
        ani2.setDuration(500).start();
    }

    /**
     * The parent must be a RelativeLayout, because the params are cast to
     * RelativeLayout.LayoutParams. Calling setLayoutParams applies the new margin through a layout
     * pass.
     */
    private void setMarginBottom(int val) {
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) getLayoutParams();
        rp.bottomMargin = val;
        setLayoutParams(rp);
    }

    // ----------------------- ExpressChildView -----------------------

    class ExpressChildView extends BaseView {
        TextView lab_name;
        TextView lab_value;
        ImageView check_box;
        /**
         * The raw ex_id text from the JSON, which GetInfo inserts without quotes.
         */
        String ex_id;

        public ExpressChildView(Context context) {
            super(context);
            lab_name = (TextView) findViewById(R.id.lab_name);
            lab_value = (TextView) findViewById(R.id.lab_value);
            check_box = (ImageView) findViewById(R.id.check_box);
            // Tag 0 means unselected and 1 means selected. Clear and GetInfo read the same tag.
            check_box.setTag(0);
            check_box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An unselected row clears every row, itself included, and then marks itself.
                    // Either way the name is sent and the panel hides.
                    int i = (int) check_box.getTag();
                    if (i == 0) {
                        ExpressView.this.Clear();
                        check_box.setTag(1);
                        check_box.setImageResource(R.mipmap.check_box_select);
                    }
                    SendValue(lab_name.getText().toString());
                }
            });
        }

        public void Clear() {
            check_box.setTag(0);
            check_box.setImageResource(R.mipmap.check_box_noselect);
        }

        public String GetInfo() {
            int i = (int) check_box.getTag();
            if (i == 0) return null;
            // For example, ex_id 3 and name Standard give {"id":3,"name":"Standard"}.
            return "{\"id\":" + ex_id + ",\"name\":\"" + lab_name.getText().toString() + "\"}";
        }

        public void SetInfo(JSONObject info) throws JSONException {
            lab_name.setText(info.getString("name"));
            ex_id = info.getString("ex_id");
            lab_value.setText(info.getString("remark"));
        }
    }
}
