/*
 * Builds a slide-up panel of form rows from a JSON array and collects the answers. SetInfo creates
 * one LeaveContentView per JSON object inside listview. Each row is either a typed text field or a
 * tappable label backed by a date or time picker dialog. viewFirstLoad records the panel height
 * and parks the panel below the bottom edge; Show and Hidden then animate the bottom margin
 * between -height and 0 while fading the maskView of postOrderActivity, which must be assigned
 * before either is called. GetInfo returns the answers keyed by field id, or null while any row is
 * blank.
 */
package com.fenvibex.yilu.view;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.base.BaseView;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveView extends BaseView {
    LinearLayout listview;
    /**
     * Measured panel height, captured in viewFirstLoad. The slide animations run between -height
     * and 0, so the panel does not move until that has run.
     */
    private int height = 0;
    /**
     * True only between Show and Hidden, so setParentMarginBottom cannot pull a hidden panel back
     * into view.
     */
    private boolean canchenge = false;
    public PostOrderActivity postOrderActivity;

    public LeaveView(Context context) {
        super(context);
        this.findViewById(R.id.btn_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Hidden();
                    }
                });
        listview = (LinearLayout) this.findViewById(R.id.list_view);
    }

    /**
     * The parent must be a RelativeLayout, since the layout params are cast to that type. A
     * negative margin pushes the panel below the parent's bottom edge.
     */
    private void setMarginBottom(int margin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = margin;
        setLayoutParams(layoutParams);
    }

    /**
     * Only clears focus from each row's text field; entered values are kept.
     */
    public void Clear() {
        for (int i = 0; i < listview.getChildCount(); i++) {
            LeaveContentView liv = (LeaveContentView) listview.getChildAt(i);
            liv.Clear();
        }
    }

    /**
     * Keys are "form_" plus the row's fieldid, so a row with fieldid 12 answering abc gives
     * form_12=abc, and rows sharing a fieldid overwrite each other. The first row whose answer is
     * null or empty discards the whole map and null is returned. With no rows the result is an
     * empty map, not null.
     */
    public HashMap<String, String> GetInfo() {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < listview.getChildCount(); i++) {
            LeaveContentView liv = (LeaveContentView) listview.getChildAt(i);
            String info = liv.GetInfo();
            if (info == null || info.equals("")) {
                map = null;
                break;
            }
            map.put("form_" + liv.fieldid, info);
        }
        return map;
    }

    public void Hidden() {
        canchenge = false;
        InputMethodManager imm = (InputMethodManager) this.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is closed first so a focused text field does not leave it open over
        // the sliding panel.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        // Fades the mask from 0.4 to 0 over 500 ms. The mask is set GONE only when this animation
        // ends, so it stays in place during the fade.
        ValueAnimator alpha = ValueAnimator.ofObject(new FloatEvaluator(), (float) 0.4,
                0);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(currentValue);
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
        // Runs alongside the fade and slides the panel from a bottom margin of 0 down to -height.
        ValueAnimator margin = ValueAnimator.ofObject(new IntEvaluator(), 0,
                -height);
        margin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                setMarginBottom(currentValue);
            }
        });
        margin.setInterpolator(new DecelerateInterpolator());
        margin.setDuration(500).start();
    }

    /**
     * Replaces all rows. A JSONException from any object propagates and rows built before it
     * remain. The failing row is not added, because addView runs only after its SetInfo returns.
     */
    public void SetInfo(JSONArray jsonArray) throws JSONException {
        listview.removeAllViews();
        for (int i = 0; i < jsonArray.length(); i++) {
            LeaveContentView liv = new LeaveContentView(this.getContext());
            liv.SetInfo(jsonArray.getJSONObject(i));
            listview.addView(liv);
        }
    }

    public void Show() {
        canchenge = true;
        // The mask is made visible before the fade-in, so it appears gradually from alpha 0 to
        // 0.4.
        postOrderActivity.maskView.setVisibility(View.VISIBLE);
        ValueAnimator alpha = ValueAnimator.ofObject(new FloatEvaluator(), 0,
                (float) 0.4);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();
                postOrderActivity.maskView.setAlpha(currentValue);
            }
        });
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(500).start();
        // Slides the panel up from -height to a bottom margin of 0 over 500 ms with deceleration.
        ValueAnimator margin = ValueAnimator.ofObject(new IntEvaluator(),
                -height, 0);
        margin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                setMarginBottom(currentValue);
            }
        });
        margin.setInterpolator(new DecelerateInterpolator());
        margin.setDuration(500).start();
    }

    /**
     * Lets the host move the panel by setting its bottom margin; the call is ignored while the
     * panel is hidden.
     */
    public void setParentMarginBottom(int margin) {
        if (canchenge) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.bottomMargin = margin;
            setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void viewFirstLoad() {
        // The negative margin equal to the measured height places the panel just below its
        // parent's bottom edge.
        height = this.getHeight();
        setMarginBottom(-height);
    }

    /**
     * One form row: a label plus either the EditText txt_value or, for date and time formats, the
     * clickable TextView txt_svalue that opens a picker.
     */
    class LeaveContentView extends BaseView implements
            DatePickerDialog.OnDateSetListener,
            TimePickerDialog.OnTimeSetListener, View.OnClickListener {
        /**
         * Field initializers run after BaseView's constructor returns, so these lookups see the
         * views it has added.
         */
        TextView lab_name = (TextView) this.findViewById(R.id.lab_name);
        EditText txt_value = (EditText) this.findViewById(R.id.txt_value);
        TextView txt_svalue = (TextView) this.findViewById(R.id.txt_svalue);
        DatePickerDialog datePickerDialog;
        TimePickerDialog timePickerDialog;
        /**
         * Taken from the JSON; the panel's GetInfo uses it to build the form_ key.
         */
        String fieldid;

        public LeaveContentView(Context context) {
            super(context);
        }

        public void Clear() {
            txt_value.clearFocus();
        }

        /**
         * Date and time rows answer with the label text, or null while that text compares equal to
         * the qxz string resource. Other rows return the typed text, which may be empty.
         */
        public String GetInfo() {
            if (txt_value.getVisibility() == View.GONE) {
                if (txt_svalue.getText() != null
                        && !getResources().getString(R.string.qxz).equals(
                                txt_svalue.getText()))
                    return txt_svalue.getText().toString();
            } else
                return txt_value.getText().toString();
            return null;
        }

        public void SetInfo(JSONObject json) throws JSONException {
            lab_name.setText(json.getString("name"));
            // An unknown dataformat leaves the EditText's input type unchanged. getString throws
            // JSONException if name, dataformat or fieldid is missing.
            String dataformat = json.getString("dataformat");
            fieldid = json.getString("fieldid");
            if ("email".equals(dataformat)) {
                txt_value.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if ("id_no".equals(dataformat)) {
                txt_value.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if ("mobile".equals(dataformat)) {
                txt_value.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if ("date".equals(dataformat)) {
                // 日期选择器
                txt_svalue.setVisibility(View.VISIBLE);
                txt_value.setVisibility(View.GONE);
                txt_svalue.setOnClickListener(this);
                // The picker opens on the current date. The dialog is built once here and reused
                // on each tap.
                final Calendar c = Calendar.getInstance();
                datePickerDialog = new DatePickerDialog(getContext(), this,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
            } else if ("time".equals(dataformat)) {
                // 时间选择器
                txt_svalue.setVisibility(View.VISIBLE);
                txt_value.setVisibility(View.GONE);
                txt_svalue.setOnClickListener(this);
                final Calendar c = Calendar.getInstance();
                // Opens on the current time in 24-hour mode, because the last argument is true.
                timePickerDialog = new TimePickerDialog(getContext(), this,
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                        true);
            }
        }

        @Override
        public void onClick(View v) {
            // Clears focus in every row of the panel, then shows the dialog, checking for the date
            // dialog first.
            LeaveView.this.Clear();
            if (datePickerDialog != null)
                datePickerDialog.show();
            else if (timePickerDialog != null)
                timePickerDialog.show();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // monthOfYear is zero-based, so month index 2 and day 7 print as -03-07, with
            // two-digit padding.
            txt_svalue.setText(String.format("%d-%02d-%02d", year,
                    monthOfYear + 1, dayOfMonth));
            // Black text replaces the label's earlier colour once a value has been picked.
            txt_svalue.setTextColor(Color.BLACK);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Hour 9 and minute 5 print as 09:05.
            txt_svalue
                    .setText(String.format("%02d:%02d", hourOfDay, minute));
            txt_svalue.setTextColor(Color.BLACK);
        }
    }
}
