/*
 * Shows one goods line inside an order card: name, price, image, a status text from the caller, an
 * "X" count and a type badge from extend4. A tap opens the group-buy detail when extend5 is "3",
 * or else the order detail, passing goods_id as "id" in both cases. MyOrderView creates these rows
 * with its own context, and the tap casts that context to ManagementActivity.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ManagementActivity;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.base.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**  
 * Description: 订单项目
 *   
 */
public class MyOrderItemView extends BaseView {

    /**
     * SetInfo sets these fields and the click listener reads them. Before SetInfo, a tap opens the
     * order detail with an empty id.
     */
    String goods_id = "";
    String extend5 = "";
		/**
		 * 图片
		 */
		RelativeLayout main_img_parent = (RelativeLayout) findViewById(R.id.order_img);
		ExtendImageView main_img = ExtendImageView.CreateImageView(main_img_parent);
		/**
		 * 商品信息
		 */
		TextView lab_name = (TextView) findViewById(R.id.order_name);
		TextView good_value = (TextView) findViewById(R.id.order_value);
		TextView good_status = (TextView) findViewById(R.id.order_status);
        TextView number = (TextView) findViewById(R.id.number);
		TextView textView = (TextView) findViewById(R.id.textView);
        /**
         * The tap casts this context to ManagementActivity; any other kind of context throws
         * ClassCastException there.
         */
        Context context;

	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public MyOrderItemView(Context context) {
		super(context);
        this.context = context;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extend5.equals("3"))
                {
                    Intent intent = new Intent(MyOrderItemView.this.context, TuanGouDetailActivity.class);
                    intent.putExtra("id", goods_id);
                    ((ManagementActivity) MyOrderItemView.this.context).AddActivity(TuanGouDetailActivity.class, 0, intent);
                }
                else {
                    Intent intent = new Intent(MyOrderItemView.this.context, OrderDetailActivity.class);
                    intent.putExtra("id", goods_id);
                    ((ManagementActivity) MyOrderItemView.this.context).AddActivity(OrderDetailActivity.class, 0, intent);
                }
            }
        });
	}
	
	/**
	 * 设置显示数据
	 */
	public void SetInfo(JSONObject data, String statustext){
        try {
            // The status text is only applied inside this check, so a second call with the same
            // goods_id and a new statustext leaves the old status shown. A numeric goods_id never
            // equals the stored string, so such a row always redraws.
            if (!goods_id.equals(data.get("goods_id"))) {
                extend5 = data.getString("extend5");
                goods_id = data.getString("goods_id");
                lab_name.setText(data.getString("name"));
                good_value.setText(data.getString("price"));
                main_img.SetUrl(data.getString("pic"));
                good_status.setText(statustext);
                // For nums "2" the count reads "X2".
                number.setText("X" + data.getString("nums"));

                //商品种类图标显示
                String goodsType = data.getString("extend4");
                // "1" shows the tuan badge on blue and "2" the quan badge on yellow; any other
                // value hides it. Each branch sets the visibility because a reused row may have
                // been hidden before.
                if (goodsType.equals("1"))
                {
                    textView.setText(getResources().getString(R.string.tuan));
                    textView.setBackgroundResource(R.color.blue);
                    textView.setVisibility(VISIBLE);
                }
                else if(goodsType.equals("2"))
                {
                    textView.setText(getResources().getString(R.string.quan));
                    textView.setBackgroundResource(R.color.yellow);
                    textView.setVisibility(VISIBLE);
                }
                else {
                    textView.setVisibility(GONE);
                }
            }
        } catch (JSONException e) {
            // A missing key leaves the fields written so far in place; goods_id is already
            // updated, so a second call with the same data does nothing.
            e.printStackTrace();
        }
    }
}
