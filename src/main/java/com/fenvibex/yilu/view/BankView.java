/*
 * A bottom sheet of five mutually exclusive payment options that slides up over a dimmed mask
 * owned by postOrderActivity. Each option image keeps its state in its tag, 1 for selected and 0
 * for not, and ChangeValue, GetInfo and SendValue all parse it. Show and Hidden each run two
 * parallel 500 ms animations: the mask alpha between 0 and 0.4, and this view's bottom margin
 * between -height and 0. viewFirstLoad records height and parks the sheet below its parent, so it
 * must run before Show or Hidden can move anything. postOrderActivity must be assigned before any
 * of these run or an option is tapped.
 */
package com.fenvibex.yilu.view;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.base.BaseView;

public class BankView extends BaseView {

    private ImageView img_view3, img_view4, img_view5, img_view6;

    /**
     * Supplies maskView and bankLabel. The constructor leaves it null, so the owner has to set it.
     */
    public PostOrderActivity postOrderActivity;

    /**
     * The sheet's measured height in pixels. It stays 0 until viewFirstLoad, and while it is 0 the
     * slide animations run from 0 to 0, so the sheet does not move.
     */
    private int height = 0;

    private ImageView img_view2;

    /** The five payment options, in GetInfo's order. */
    private ImageView[] options;

    public BankView(final Context context) {
        super(context);

        // Cancel only closes the sheet and leaves bankLabel as it was.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hidden();
            }
        });

        img_view2 = (ImageView) findViewById(R.id.img_view2);
        img_view3 = (ImageView) findViewById(R.id.img_view3);
        img_view4 = (ImageView) findViewById(R.id.img_view4);
        img_view5 = (ImageView) findViewById(R.id.img_view5);
        img_view6 = (ImageView) findViewById(R.id.img_view6);
        options = new ImageView[] {img_view2, img_view3, img_view4, img_view5, img_view6};

        View.OnClickListener choose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeValue((ImageView) v);
            }
        };
        for (ImageView img : options) {
            img.setOnClickListener(choose);
        }

    }

    /**
     * The parent must be a RelativeLayout because the params are cast to that type. A negative
     * value pushes the sheet below the parent's bottom edge by that many pixels.
     */
    private void setMarginBottom(int bottom) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.bottomMargin = bottom;
        setLayoutParams(params);
    }


    /**
     * Only an unselected option reacts. Every option is cleared before v is set, so only v stays
     * selected. Every tap then applies the choice and closes the sheet.
     */
    public void ChangeValue(ImageView v) {
        // The tag is parsed as an integer, so every option's tag must hold 0 or 1.
        int value = Integer.parseInt(v.getTag().toString());
        if (value == 0) {
            for (ImageView img : options) {
                img.setTag(0);
                img.setImageResource(R.mipmap.check_box_noselect);
            }
            v.setTag(1);
            v.setImageResource(R.mipmap.check_box_select);
        }
        SendValue();
    }

    /**
     * Returns the JSON for the first selected option in array order, or an empty string when none
     * is selected. ChangeValue keeps at most one option selected.
     */
    public String GetInfo() {
        int value = Integer.parseInt(img_view2.getTag().toString());
        if (value == 1) {
            return "{\"pay_app_id\":\"native_alipay\",\"payment_name\":\"积分原生支付\"}";
        }
        value = Integer.parseInt(img_view3.getTag().toString());
        if (value == 1) {
            return "{\"pay_app_id\":\"native_weixin\",\"payment_name\":\"微信支付\"}";
        }
        value = Integer.parseInt(img_view4.getTag().toString());
        if (value == 1) {
            return "{\"pay_app_id\":\"native_bestpay\",\"payment_name\":\"翼支付\"}";
        }
        value = Integer.parseInt(img_view5.getTag().toString());
        if (value == 1) {
            return "{\"pay_app_id\":\"native_mspdpay\",\"payment_name\":\"上海浦发银行支付\"}";
        }
        value = Integer.parseInt(img_view6.getTag().toString());
        if (value == 1) {
            return "{\"pay_app_id\":\"native_xiaopuzhifu\",\"payment_name\":\"小浦支付\"}";
        }
        return "";
    }

    public void Hidden() {

        // Fades the mask from 0.4 to 0. The end listener then sets it GONE so it no longer takes
        // part in layout or touch handling.
        ValueAnimator alpha = ValueAnimator.ofObject(new FloatEvaluator(), 0.4, 0);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(value);
            }
        });
        alpha.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                postOrderActivity.maskView.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(500).start();
        // Slides the sheet down in step with the fade. With a height of 600, the bottom margin
        // decelerates from 0 to -600 over 500 ms.
        ValueAnimator margin = ValueAnimator.ofObject(new IntEvaluator(), 0, -height);
        margin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                setMarginBottom(value);
            }
        });
        margin.setInterpolator(new DecelerateInterpolator());
        margin.setDuration(500).start();

    }

    public void SendValue() {
        for (ImageView img : options) {
            // Copies the text of the first child of the option's parent into bankLabel, so that
            // child must be a TextView. With no selection the label keeps its old text, but the
            // sheet still closes.
            if (Integer.parseInt(img.getTag().toString()) == 1) {
                postOrderActivity.bankLabel.setText(((TextView) ((ViewGroup) img.getParent()).getChildAt(0)).getText());
            }
        }
        Hidden();
    }


    public void Show() {

        // The mask is made visible before its fade-in starts, so the alpha change shows from the
        // first frame.
        postOrderActivity.maskView.setVisibility(View.VISIBLE);
        ValueAnimator alpha = ValueAnimator.ofObject(new FloatEvaluator(), 0, 0.4);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                postOrderActivity.maskView.setAlpha(value);
            }
        });
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(500).start();
        // The reverse of Hidden's slide. The margin rises from -height to 0, which brings the
        // sheet's bottom edge level with the parent's.
        ValueAnimator margin = ValueAnimator.ofObject(new IntEvaluator(), -height, 0);
        margin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                setMarginBottom(value);
            }
        });
        margin.setInterpolator(new DecelerateInterpolator());
        margin.setDuration(500).start();
    }

    @Override
    protected void viewFirstLoad() {
        // Captures the laid-out height and moves the sheet fully below its parent at once. This is
        // the hidden starting position that Show expects.
        height = getHeight();
        setMarginBottom(-height);
    }

}
