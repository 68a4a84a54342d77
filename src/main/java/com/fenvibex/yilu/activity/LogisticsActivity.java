/*
 * Shows shipment tracking for an order. onCreate sends the intent's "type", "postid" and "orderid"
 * to "m_user_get_order_shipdata", then fills the carrier name, tracking number and a vertical
 * timeline from the reply. Each entry of the reply's "data" array becomes a LogisticsView appended
 * to list_view in array order. The first entry is restyled as the latest step, and its text also
 * becomes the overall state label. Each LogisticsView sizes its connector line in onLayout from
 * its own height, so the line follows however tall the wrapped text makes the row.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsActivity extends BaseActivity {
    TextView stateLabel;
    ImageView expressImage;
    TextView nameLabel;
    TextView numberLabel;
    LinearLayout listView;
    /**
     * One timeline row. SetInfo fills the text, and isFirst must be called before layout, because
     * onLayout reads firstItem to place the connector line.
     */
    public class LogisticsView extends BaseView {
        private ImageView roundImage;
        private View lineView;
        private View topLine;
        private TextView infoLabel;
        private TextView timeLabel;
        private boolean firstItem = false;
        public LogisticsView(Context context) {
            super(context);
            roundImage = (ImageView)findViewById(R.id.imground);
            lineView = findViewById(R.id.line);
            topLine = findViewById(R.id.line1);
            infoLabel = (TextView)findViewById(R.id.lab_info);
            timeLabel = (TextView)findViewById(R.id.lab_time);
        }
        public void SetInfo(JSONObject jsonObj) throws JSONException {
            infoLabel.setText(jsonObj.getString("context"));
            timeLabel.setText(jsonObj.getString("time"));
        }

        /**
         * Marks the row as the newest step: green text, no upper connector, no top margin on the
         * text, a different dot icon, and the firstItem flag for onLayout.
         */
        public void isFirst() {
            infoLabel.setTextColor(Color.parseColor("#19BD44"));
            timeLabel.setTextColor(Color.parseColor("#19BD44"));
            topLine.setVisibility(View.GONE);
            RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)infoLabel.getLayoutParams();
            infoParams.topMargin = 0;
            infoLabel.setLayoutParams(infoParams);
            roundImage.setImageResource(R.mipmap.logisticsround1);
            firstItem = true;
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams)lineView.getLayoutParams();
            if (firstItem) {
                lineParams.topMargin = Default.dip2px(5.0F, this.getContext());
            }
            // The line fills the rest of the row below its margin. For example, a 120px row with a
            // 15px margin gets a 105px line.
            lineParams.height = this.getHeight() - lineParams.topMargin;
            lineView.setLayoutParams(lineParams);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.Back();
        this.Title(getResources().getString(R.string.wlxx));
        stateLabel = (TextView)findViewById(R.id.lab_state);
        nameLabel = (TextView)findViewById(R.id.lab_name);
        expressImage = (ImageView)findViewById(R.id.image_kd);
        numberLabel = (TextView)findViewById(R.id.lab_no);
        listView = (LinearLayout)findViewById(R.id.list_view);
        HashMap<String, String> params = new HashMap<String, String>();
        // Each extra is read with toString, so all three must be in the launching intent;
        // "orderid" is sent under the key "order_id".
        params.put("type", GetIntentData("type").toString());
        params.put("postid", GetIntentData("postid").toString());
        params.put("order_id", GetIntentData("orderid").toString());
        Default.PostServerInfo("m_user_get_order_shipdata",params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String json) {
                // A null result leaves the header and timeline empty.
                Object obj = Default.CheckServerStatusNoMessageBox(json);
                try {
                    if (obj != null) {
                        // The result is re-parsed from its string form through Default.GetJson,
                        // not cast directly.
                        JSONObject jsonObj = (JSONObject)Default.GetJson(obj.toString());
                        nameLabel.setText(jsonObj.getString("name"));
                        // The same carrier image is used whatever carrier the reply names.
                        expressImage.setImageResource(R.mipmap.img_kd_wh);
                        numberLabel.setText(jsonObj.getString("nu"));
                        JSONArray datas = jsonObj.getJSONArray("data");
                        for (int i = 0; i < datas.length(); i ++) {
                            LogisticsView view = new LogisticsView(LogisticsActivity.this);
                            // The row is added before isFirst and SetInfo run. Its onLayout
                            // happens later, so the firstItem flag is already set by then.
                            listView.addView(view);
                            if (i == 0) {
                                view.isFirst();
                                stateLabel.setText(datas.getJSONObject(i).getString("context"));
                            }
                            view.SetInfo(datas.getJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    // A missing key stops filling at that entry; rows already added stay on
                    // screen.
                    e.printStackTrace();
                }
            }
        });
    }
}
