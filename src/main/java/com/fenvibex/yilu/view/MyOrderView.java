/*
 * Shows one order card: SetInfo writes the order number, creation time, payment and memo after
 * their resource prefixes. It then rebuilds list_item with one MyOrderItemView per entry of the
 * "goods" array, giving each row the order's statustext. The card redraws only when order_id
 * changes. The empty click listener makes the card clickable, but a tap on it does nothing.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**  
 * Description: 订单页面
 *   
 */
public class MyOrderView extends BaseView {

    String order_id = "";
    /**
     * 订单信息
     */
    TextView order_code = (TextView) findViewById(R.id.order_code);
    TextView order_time = (TextView) findViewById(R.id.order_time);
    TextView order_pay = (TextView) findViewById(R.id.order_pay);
    TextView order_message = (TextView) findViewById(R.id.order_message);
    LinearLayout list_item = (LinearLayout) findViewById(R.id.list_item);
    Context context;
    /**
     * This starts empty for each order, so an order with at least one goods entry builds its rows.
     * An order with no goods builds none.
     */
    JSONArray datas = new JSONArray();

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public MyOrderView(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * 设置显示数据
     */
    public void SetInfo(JSONObject data) {
        try {
            // A numeric order_id never equals the stored string, so such an order rebuilds its
            // rows on every call.
            if (!order_id.equals(data.get("order_id"))) {
                order_id = data.getString("order_id");
                order_code.setText(getResources().getString(R.string.ddbh) + data.getString("order_id"));
                order_time.setText(getResources().getString(R.string.xdss) + data.getString("createtime"));
                order_pay.setText(getResources().getString(R.string.zfff) + data.getString("payment"));
                order_message.setText(getResources().getString(R.string.mjly) + data.getString("memo"));

                //*列表商品显示*//
                // A card reused for another order drops the goods rows of the one before.
                datas = new JSONArray();
                list_item.removeAllViews();
                if (datas.length() != data.getJSONArray("goods").length()) {
                    datas = data.getJSONArray("goods");
                    // Each row is built with this view's context, and the row's tap later casts
                    // that context to ManagementActivity.
                    for (int i = 0; i < datas.length(); i++) {
                        MyOrderItemView item = new MyOrderItemView(context);
                        item.SetInfo(datas.getJSONObject(i), data.getString("statustext"));
                        list_item.addView(item);
                    }
                }
            }
        } catch (JSONException e) {
            // order_id has already been updated here, so after an error a second call with the
            // same order is skipped. The labels written so far and the rows added so far stay on
            // screen.
            e.printStackTrace();
        }

    }

}
