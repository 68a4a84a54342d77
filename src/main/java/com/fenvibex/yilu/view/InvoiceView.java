/*
 * Slide-up invoice panel on PostOrderActivity: the user enters an invoice header and content and
 * picks one of three type rows. Confirming copies the header into the activity's invoiceLabel and
 * hides the panel; GetInfo packs the activity's invoiceRequired flag, the chosen type, the header
 * and the content into a string list. Show and Hidden move the panel between a bottom margin of
 * -height and 0 while fading the activity's maskView between 0 and 0.4 over 500 ms.
 * postOrderActivity must be set before these run, and height comes from viewFirstLoad.
 */
package com.fenvibex.yilu.view;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.base.BaseView;

import java.util.ArrayList;

public class InvoiceView extends BaseView {

    public EditText txt_invoicehead,txt_invoicecontent;
    private int height=0;
    /**
     * True from Show until Hidden; setParentMarginBottom only applies while it is set.
     */
    private boolean canchenge=false;
    public PostOrderActivity postOrderActivity;
    LinearLayout list_view;
    public InvoiceView(Context context) {
        super(context);
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Hidden();
            }
        });
        Button btn_ok=findViewById(R.id.btn_ok);
        txt_invoicehead=findViewById(R.id.txt_invoicehead);//抬头
        txt_invoicecontent=findViewById(R.id.txt_invoicecontent);//内容
        list_view=findViewById(R.id.list_view);


        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the header text reaches the label; the content is read later through
                // GetInfo.
                postOrderActivity.invoiceLabel.setText(txt_invoicehead.getText());
                Hidden();
            }
        });
        // One listener serves all three type rows; the cast requires each of them to be a
        // LinearLayout.
        OnClickListener onClickListener=new OnClickListener() {
            @Override
            public void onClick(View v) {
                type_view_click((LinearLayout)v);
            }
        };
        findViewById(R.id.type_view1).setOnClickListener(onClickListener);
        findViewById(R.id.type_view2).setOnClickListener(onClickListener);
        findViewById(R.id.type_view3).setOnClickListener(onClickListener);

    }

    @Override
    protected void viewFirstLoad() {
        height=getHeight();

        // Starts the panel hidden below its parent; the RelativeLayout.LayoutParams cast in
        // setMarginBottom requires a RelativeLayout parent.
        setMarginBottom(-height);
    }

    private void setMarginBottom(int margin){
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin=margin;
        setLayoutParams(layoutParams);
    }

    int selectindex=0;//抬头不需要;
    /**
     * Items go in this order: required flag, type, header, content. selectindex 0 gives "false", 1
     * "personal" and 2 "company"; any other value adds no type entry and leaves three items, so
     * header and content shift down one place.
     */
    public ArrayList<String> GetInfo(){
        ArrayList<String> list=new ArrayList<>();
        list.add(postOrderActivity.invoiceRequired?"true":"false");
        if(selectindex==0){
            list.add("false");
        }else if(selectindex==1){
            list.add("personal");
        }else if(selectindex==2){
            list.add("company");
        }
        list.add(txt_invoicehead.getText().toString());
        list.add(txt_invoicecontent.getText().toString());

        return list;
    }

    public void Hidden() {
        canchenge=false;
        // Hides the soft keyboard and clears focus from both fields before the panel slides out.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        txt_invoicehead.clearFocus();
        txt_invoicecontent.clearFocus();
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
                // The mask goes GONE only once its fade to 0 ends, so the backdrop fades out
                // rather than vanishing at once.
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

        // Slides from 0 to -height over the same 500 ms as the fade.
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
    public void Show(){
        canchenge=true;
        postOrderActivity.maskView.setVisibility(View.VISIBLE);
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
    public void setParentMarginBottom(int margin){
        // Ignored while hidden, so the panel stays parked at -height.
        if(canchenge) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.bottomMargin = margin;
            setLayoutParams(layoutParams);
        }
    }

    public void type_view_click(LinearLayout l){
        // Every child of list_view must be a LinearLayout whose first child is an ImageView; all
        // are reset to unchecked, then the clicked row is checked.
        for (int i=0;i<list_view.getChildCount();i++){
            LinearLayout layout=(LinearLayout) list_view.getChildAt(i);
            ImageView imageView= (ImageView)layout.getChildAt(0);
            imageView.setImageResource(R.mipmap.check_box_noselect);
        }
        ImageView imageView= (ImageView) l.getChildAt(0);
        imageView.setImageResource(R.mipmap.check_box_select);
        // The row's tag must parse as an int; a tag of "2" selects company in GetInfo, and a
        // non-numeric tag throws NumberFormatException.
        selectindex= Integer.parseInt(l.getTag().toString());
    }
}
