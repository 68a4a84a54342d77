package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.base.BaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**  
 * Description: 订单商品列表项
 *   
 */
public class ListOrderView extends BaseView {

	/**  
	 *  商品类型，"3" 为团购
	 */
	String extend5 = "";

	/**
	 * Field initializers run after the BaseView constructor returns, so these lookups only find
	 * views that constructor has already put in place.
	 */
	TextView lab_name = (TextView) findViewById(R.id.lab_name);
	TextView lab_attributes = (TextView) findViewById(R.id.lab_attributes);
	TextView lab_money = (TextView) findViewById(R.id.lab_money);
	TextView lab_count = (TextView) findViewById(R.id.lab_count);
	RelativeLayout main_image_parent =  (RelativeLayout) findViewById(R.id.main_image_parent);
	/**
	 * The image is created inside main_image_parent, so the parent lookup above must stay before
	 * this line.
	 */
	public ExtendImageView img_image = ExtendImageView.CreateImageView(main_image_parent);
	
	public ListOrderView(Context context) {
		super(context);

        /*商品图片监听*/
        img_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// "3" opens the group-buy detail page and any other value opens the order detail
            	// page. The tag is set in SetInfo and SetCartInfo, so a click before either finds a null
            	// tag.
            	if (extend5.equals("3"))
            	{
            		Intent intent = new Intent(GetBaseActivity(), TuanGouDetailActivity.class);
					intent.putExtra("id", v.getTag().toString());
					GetBaseActivity().AddActivity(TuanGouDetailActivity.class, 0, intent);
            	}else {
					Intent intent = new Intent();
					intent.putExtra("id", v.getTag().toString());
					GetBaseActivity().AddActivity(OrderDetailActivity.class, 0, intent);
				}
            }
        });
	}

	/**
	 * 设置显示数据
	 * @param obj 数据源
	 */
	public void SetInfo(JSONObject obj) throws JSONException {
		lab_name.setText(obj.getString("name"));
		// This value decides which detail page the image click opens.
		extend5 = obj.getString("extend5");
		String sku = obj.getString("sku");
		lab_money.setText(obj.getString("price_S"));
		// The attribute line shows only when sku differs from the name. When they match, it is
		// hidden.
		if(!sku.equals(lab_name.getText().toString()))lab_attributes.setText(getResources().getString(R.string.sx)+sku);
		else lab_attributes.setVisibility(View.GONE);
		lab_count.setText("×"+obj.getString("nums"));
        /*获取商品的id*/
        img_image.setTag(obj.getString("goods_id"));
		// Only the first entry's thumbnail is used. An empty array shows the load-failure image.
		JSONArray goodsImgs = obj.getJSONArray("goods");
		if (goodsImgs.length() > 0) {
			JSONObject imgJson = goodsImgs.getJSONObject(0);
			String imgUrl = imgJson.getString("pic1_thumb");
			img_image.SetUrl(imgUrl);
		} else {
			img_image.setLoadingFail();
		}
	}

	/**
	 * This reads a different shape from SetInfo: sku, price and the goods id for the image tag
	 * come from "options" and the count from "qty". It does not set extend5.
	 */
	public void SetCartInfo(JSONObject obj) throws JSONException {
		lab_name.setText(obj.getString("name"));
		JSONObject data = obj.getJSONObject("options");
		String sku = data.getString("sku");
		// The price is shown with two decimals, so "12.5" becomes "￥12.50". A non-numeric price
		// throws NumberFormatException.
		lab_money.setText("￥"+String.format("%.2f", Double.parseDouble(data.getString("price"))));
		if(!sku.equals(lab_name.getText().toString()))lab_attributes.setText(getResources().getString(R.string.sx)+sku);
		else lab_attributes.setVisibility(View.GONE);
		lab_count.setText("×"+obj.getString("qty"));
		img_image.setTag(data.optString("goods_id"));
		img_image.SetUrl(obj.getString("pic"));
	}
	
	/**
	 * 去掉下边框显示
	 */
	public void removeBottomLine() {
		((RelativeLayout)findViewById(R.id.main_view)).setBackgroundResource(R.drawable.view_no_border);
	}

}
