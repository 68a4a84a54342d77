/*
 * Slide-up panel on PostOrderActivity where the user picks how many points to redeem. SetInfo
 * loads the available (able_point) and already-used (unpoint) values from JSON and fills the
 * field; the TextWatcher previews the discount while typing; the confirm button caps the entry at
 * allpoint, stores it in nowpoint, writes the summary to the activity's integrationLabel and calls
 * refreshPriceSummary. Show and Hidden animate the bottom margin between -height and 0 while
 * fading the activity's maskView between 0 and 0.4 over 500 ms. postOrderActivity must be set
 * before any of these run, and height is only known after viewFirstLoad.
 */
package com.fenvibex.yilu.view;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.base.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationView extends BaseView {

    public PostOrderActivity postOrderActivity;
    private TextView lab_tips;//积分减免
    private EditText txt_integration;//调整积分
    /**
     * Measured panel height from viewFirstLoad; until then it is 0 and Show and Hidden slide by
     * nothing.
     */
    private int height=0;
    /**
     * True from Show until Hidden; setParentMarginBottom only moves the panel while it is set.
     */
    private boolean canchenge=false;
    TextView lab_point;
    /**
     * Points chosen, as text, returned by GetInfo: unpoint after SetInfo, then the field's text
     * after each confirm.
     */
    String nowpoint="0";
    /**
     * Upper limit on points, from able_point; confirm clamps any entry above it.
     */
    String allpoint="0";

    public IntegrationView(Context context) {
        super(context);
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Hidden();
            }
        });
        Button btn_integration=findViewById(R.id.btn_integration);
        txt_integration=findViewById(R.id.txt_integration);
        lab_tips=findViewById(R.id.lab_tips);
        lab_point=findViewById(R.id.lab_point);

        txt_integration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Points map 1:1 to yuan in this preview. Empty text, or a lone decimal point as
                // the typing starts, shows 0.00 rather than being parsed.
                float money=0;
                if(txt_integration.getText().length()>0 && !".".equals(String.valueOf(txt_integration.getText()))) {
                    money = Float.parseFloat(String.valueOf(txt_integration.getText()));
                }
                lab_tips.setText(String.format("可抵扣%.2f元",money));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_integration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                double money=0;
                double maxpoint = 0;

                // A lone decimal point is no points, as an empty field.
                if(".".equals(String.valueOf(txt_integration.getText()))) {
                    txt_integration.setText("");
                }
                if(txt_integration.getText().length()>0) {
                    money = Double.parseDouble(String.valueOf(txt_integration.getText()));
                }
                // An empty allpoint leaves the cap at 0, so any positive entry is replaced by the
                // empty string and counts as 0.
                if(allpoint.length()>0) {
                    maxpoint =Double.parseDouble(allpoint);
                }

                // Clamping example: allpoint "200" and an entry of 350 set the field to "200" and
                // money to 200, so the label reads 使用200积分抵扣￥200.00.
                if(money>maxpoint){
                    txt_integration.setText(allpoint);
                    money=maxpoint;
                }
                // Read after the clamp, so nowpoint holds either the typed text as is or allpoint;
                // an empty field stores "" here.
                nowpoint= txt_integration.getText().toString();
                lab_tips.setText(String.format("可抵扣%.2f元",money));
                postOrderActivity.integrationLabel.setText(String.format("使用%.0f积分抵扣￥%.2f", money, money));
                Hidden();
                postOrderActivity.refreshPriceSummary();
            }
        });
    }



    @Override
    protected void viewFirstLoad() {
        // Parks the panel below its parent with a negative bottom margin equal to its height,
        // which is where Show's slide starts.
        height=getHeight();

        setMarginBottom(-height);
    }

    private void setMarginBottom(int margin){
        // The cast requires the parent to be a RelativeLayout; any other LayoutParams type throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin=margin;
        setLayoutParams(layoutParams);
    }

    public void Show(){
        canchenge=true;
        postOrderActivity.maskView.setVisibility(View.VISIBLE);
        // FloatEvaluator reads both ends as Number, so the boxed int 0 and double 0.4 both work,
        // and it yields Float values that the listener unboxes.
        ValueAnimator valueAnimator=ValueAnimator.ofObject(new FloatEvaluator(),0,0.4);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha= (float) valueAnimator.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(alpha);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(500).start();

        // Same 500 ms and interpolator as the fade, so the slide from -height to 0 and the mask
        // finish together.
        ValueAnimator valueAnimator2=ValueAnimator.ofObject(new IntEvaluator(),-height,0);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int margin= (int) valueAnimator.getAnimatedValue();
                setMarginBottom(margin);
            }
        });
        valueAnimator2.setInterpolator(new DecelerateInterpolator());
        valueAnimator2.setDuration(500).start();;

    }

    public void Hidden() {
        canchenge=false;
        // Hides the soft keyboard for this window and drops the field's focus before the panel
        // slides out.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        txt_integration.clearFocus();
        ValueAnimator valueAnimator=ValueAnimator.ofObject(new FloatEvaluator(),0.4,0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha= (float) valueAnimator.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(alpha);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The mask is set GONE only at the end of the fade, so it stays visible while its
                // alpha drops from 0.4 to 0.
                postOrderActivity.maskView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(500).start();

        ValueAnimator valueAnimator2=ValueAnimator.ofObject(new IntEvaluator(),0,-height);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int margin= (int) valueAnimator.getAnimatedValue();
                setMarginBottom(margin);
            }
        });
        valueAnimator2.setInterpolator(new DecelerateInterpolator());
        valueAnimator2.setDuration(500).start();;

    }
    /**
     * able_point and unpoint are required keys; getString throws JSONException if one is missing.
     * The field starts at unpoint unless it is "0": able_point "300" with unpoint "0" starts at
     * 300 and previews 300.00, while unpoint "50" starts at 50.
     */
    public void SetInfo(JSONObject object) throws  JSONException{
        allpoint=object.getString("able_point");
        nowpoint=object.getString("unpoint");
        String startpoint=allpoint;
        if(!"0".equals(nowpoint)){
            startpoint=nowpoint;
        }
        txt_integration.setText(startpoint);
        float money=0;
        // startpoint is "" when unpoint is "", or when unpoint is "0" and able_point is "", so this
        // check avoids parsing an empty string and shows 0.00.
        if(startpoint.length()>0) {
            money = Float.parseFloat(startpoint);
        }
        lab_tips.setText(String.format("可抵扣%.2f元",money));
        // The balance line joins two string resources with member_point and a_point;
        // SetMemberPoint rebuilds the same line without touching the input.
        String memberpoint=object.getString("member_point");
        lab_point.setText(getResources().getString(R.string.dqzhzjf)+memberpoint+"  "+getResources().getString(R.string.dqzhxjf)+object.getString("a_point"));
    }
    public void SetMemberPoint(JSONObject object) throws  JSONException{
        String memberpoint=object.getString("member_point");
        lab_point.setText(getResources().getString(R.string.dqzhzjf)+memberpoint+"  "+getResources().getString(R.string.dqzhxjf)+object.getString("a_point"));
    }
    public String GetInfo(){

        return nowpoint;
    }
    /**
     * Ignored while the panel is hidden, so an outside margin change cannot pull it back from
     * -height.
     */
    public void setParentMarginBottom(int margin){
        if(canchenge) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.bottomMargin = margin;
            setLayoutParams(layoutParams);
        }
    }
}
