/*
 * Shows the items of one order that can be returned and submits the chosen return types and
 * comments. onCreate reads the order id from the intent, labels it and calls loadRefunds, which
 * fills itemList with one ServiceView per entry of the reply's "order_items" array. btn_sure_click
 * then reads those same views back, so what is submitted depends on the rows loadRefunds built.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.ServiceView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends BaseActivity {
    private LayoutInflater inflater;
    LinearLayout itemList;
    TextView orderIdLabel;
    /**
     * Empty until onCreate copies the "orderid" intent extra, which the launching intent must
     * carry; both requests send it.
     */
    String orderId = "";

    /**
     * 加载退货信息
     */
    public void loadRefunds() {
        // Rows are cleared before the request, so a reload does not append to the old list.
        itemList.removeAllViews();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", orderId);
        Default.PostServerInfo("m_get_refounds", params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String s) {
                Object result = Default.CheckServerStatus(s);
                if (result != null) {
                    try {
                        JSONObject obj = (JSONObject) result;
                        JSONArray arr = obj.getJSONArray("order_items");
                        for (int i = 0; i < arr.length(); i++) {
                            ServiceView serviceView = new ServiceView(ServiceActivity.this);
                            serviceView.SetInfo(arr.getJSONObject(i));
                            itemList.addView(serviceView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void btn_sure_click(View v) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < itemList.getChildCount(); i++) {
            ServiceView serviceView = (ServiceView) itemList.getChildAt(i);
            // Only items whose refund_status is "0" or "2" are submitted and the others are
            // skipped; for item_id 17 with selectindex 1 the form gets "refunds_type[17]" = "1"
            // and "comment[17]" = the typed text.
            if (serviceView.refund_status.equals("0") || serviceView.refund_status.equals("2")) {
                params.put("refunds_type[" + serviceView.item_id + "]", "" + serviceView.selectindex);
                params.put("comment[" + serviceView.item_id + "]", serviceView.txt_coment.getText().toString());
            }
        }
        // order_id is added only after this check, so a size of zero means no eligible item and
        // the alert is shown instead of posting.
        if (params.size() == 0) {
            DialogUtils.showAlert(getResources().getString(R.string.mykss), this);
        } else {
            params.put("order_id", orderId);
            Default.PostServerInfo("m_member_refounds", params, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String s) {
                    Object result = Default.CheckServerStatus(s);
                    if (result != null) {
                        // The screen closes only on a non-null checked reply; otherwise it stays
                        // open for another try.
                        BackActivity();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Line();
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Title(getResources().getString(R.string.shcl));
        itemList = (LinearLayout) findViewById(R.id.list_control);
        orderIdLabel = (TextView) findViewById(R.id.orderId);
        orderId = GetIntentData("orderid").toString();
        orderIdLabel.setText(getResources().getString(R.string.ddh) + orderId);

        loadRefunds();
    }
}
