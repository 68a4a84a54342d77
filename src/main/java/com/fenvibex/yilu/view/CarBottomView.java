/*
 * Builds text rows from the pmt array of a JSON object, each row pairing one label with its value,
 * below a fixed first child of main_view, and sizes the ad_view_parent area from the screen width.
 * Both constructors run CreateView. SetInfo clears the earlier rows first, so it can be called
 * again and again.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class CarBottomView extends BaseView {
    RelativeLayout adviewparent;
    LinearLayout mainview;
    String addata;

    public CarBottomView(Context context) {
        super(context);
        CreateView();
    }

    public CarBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CreateView();
    }


    private void CreateView() {
        adviewparent = (RelativeLayout) findViewById(R.id.ad_view_parent);
        mainview = (LinearLayout) findViewById(R.id.main_view);
        // The height scales with screen width and goes to dip2px as a dp value. For example, a
        // ScreenWidth of 360 gives 360/5+16 = 88.
        int height = Default.ScreenWidth / 5 + 16;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Default.dip2px(height, getContext()));
        adviewparent.setLayoutParams(params);
    }

    public void SetInfo(JSONObject info) throws JSONException {


        // Keeps child 0 and removes every row added by an earlier call, so repeated calls do not
        // stack rows.
        while (mainview.getChildCount() > 1) {
            mainview.removeViewAt(1);
        }

        // getJSONArray throws JSONException when pmt is missing or is not an array. An empty array
        // hides the whole list.
        JSONArray pmts = info.getJSONArray("pmt");
        if (pmts.length() <= 0) {
            mainview.setVisibility(GONE);
        } else {
            mainview.setVisibility(VISIBLE);
        }
        for (int i = 0; i < pmts.length(); i++) {


            JSONObject pmt = pmts.getJSONObject(i);
            Iterator it = pmt.keys();
            // Only the first key of each object is shown. An object with no keys makes next()
            // throw NoSuchElementException.
            String key = (String) it.next();

            RelativeLayout item = new RelativeLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Default.dip2px(26, getContext()));
            item.setLayoutParams(layoutParams);
            mainview.addView(item);

            TextView textView = new TextView(getContext());
            textView.setText(key);
            textView.setTextSize(13);
            textView.setTextColor(Color.parseColor("#999999"));
            textView.setGravity(15);
            item.addView(textView);

            TextView textView2 = new TextView(getContext());
            textView2.setText(pmt.getString(key));
            textView2.setTextSize(13);
            textView2.setTextColor(Color.parseColor("#999999"));
            textView2.setGravity(15);
            textView2.setEllipsize(TextUtils.TruncateAt.END);
            textView2.setSingleLine(true);
            item.addView(textView2);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Default.dip2px(20, getContext()));
            // The value is pinned to the row's right edge. The 134 dp left margin keeps it clear
            // of the key text, and a value that is too long is ellipsized at its end.
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams1.leftMargin = Default.dip2px(134, getContext());
            textView2.setLayoutParams(layoutParams1);

        }


    }
}
