/*
 * Shows one of the seller's goods with its name, price, image, review status, stock, sales and a
 * type badge, all read from a JSON object. A tap opens the group-buy detail when extend5 is "3",
 * or else the order detail, passing goods_id as "id" in both cases. SetInfo redraws only when
 * goods_id changes. The tap casts the stored context to ManagementActivity, so the view must be
 * created with that activity.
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

public class MyGoodView extends BaseView {

    /**
     * SetInfo sets both fields and the click listener reads them. Before SetInfo, a tap opens the
     * order detail with an empty id.
     */
    String extend5 = "";
    String goods_id = "";
    /**
     * 图片
     */
    RelativeLayout main_img_parent = (RelativeLayout) findViewById(R.id.good_img);
    ExtendImageView main_img = ExtendImageView.CreateImageView(main_img_parent);
    /**
     * 商品信息
     */
    TextView lab_name = (TextView) findViewById(R.id.good_name);
    TextView good_value = (TextView) findViewById(R.id.good_value);
    TextView good_sale = (TextView) findViewById(R.id.good_sale);
    TextView good_status = (TextView) findViewById(R.id.good_status);
    TextView number = (TextView) findViewById(R.id.number);
    TextView textView = (TextView) findViewById(R.id.textView);
    /**
     * Used to build each Intent and cast to ManagementActivity on a tap. Any other kind of context
     * throws ClassCastException there.
     */
    Context context;

    /**
     * 构造函数
     * @param context 上下文
     */
    public MyGoodView(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extend5.equals("3"))
                {
                    Intent intent = new Intent(MyGoodView.this.context, TuanGouDetailActivity.class);
                    intent.putExtra("id", goods_id);
                    ((ManagementActivity) MyGoodView.this.context).AddActivity(TuanGouDetailActivity.class, 0, intent);
                }
                else {
                    Intent intent = new Intent(MyGoodView.this.context, OrderDetailActivity.class);
                    intent.putExtra("id", goods_id);
                    ((ManagementActivity) MyGoodView.this.context).AddActivity(OrderDetailActivity.class, 0, intent);
                }
            }
        });
    }

    /**
     * 设置显示数据
     */
    public void SetInfo(JSONObject data) {
        try {
            // data.get returns the raw JSON value. A numeric goods_id such as 42 never equals the
            // string "42", so such an item redraws on every call. A missing key throws
            // JSONException, which is caught below.
            if (!goods_id.equals(data.get("goods_id"))) {
                // Fields are read in order, so a missing "extend5" stops the method before
                // goods_id changes and the card keeps all of its old values.
                extend5 = data.getString("extend5");
                goods_id = data.getString("goods_id");
                lab_name.setText(data.getString("name"));
                good_value.setText(data.getString("price"));
                main_img.SetUrl(data.getString("pic"));

                //上下架和审核中状态
                String status = "";
                // "0" shows R.string.shz and "1" shows R.string.ysh; any other value leaves the
                // status empty.
                if (data.getString("marketable_ex").equals("0"))
                    status = getResources().getString(R.string.shz);
                else if (data.getString("marketable_ex").equals("1"))
                    status = getResources().getString(R.string.ysh);
                good_status.setText(status);
                //商品库存数量
                number.setText(getResources().getString(R.string.kc)+data.getString("store"));

                //商品种类图标显示
                String goodsType = data.getString("extend4");
                // extend4 "1" shows the tuan badge on blue and "2" the quan badge on yellow; any
                // other value hides the badge. The badge is shown again in each branch because an
                // earlier item in this view may have hidden it.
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

                //商品销售
                good_sale.setText(getResources().getString(R.string.ys) + data.getString("sales"));
            }
        } catch (JSONException e) {
            // A key missing partway leaves the labels already written filled in and the rest
            // unchanged; goods_id is updated by then, so a second call with the same data is
            // skipped.
            e.printStackTrace();
        }
    }
}
