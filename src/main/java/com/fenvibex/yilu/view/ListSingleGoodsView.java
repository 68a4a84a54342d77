/*
 * Shows one goods card with its name, price, image and cart icon, and opens the goods by its id on
 * a tap. SetInfo fills the card from a string map and records goodsid. The click listener passes
 * that goodsid to GetBaseActivity().OpenLinkCheckIsInt, so a tap before SetInfo passes an empty
 * id.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import java.util.HashMap;

public class ListSingleGoodsView extends BaseView {

	/**
	 * 商品价格
	 */
	TextView lab_money = (TextView) findViewById(R.id.lab_money);
	
	/**
	 * 商品图片
	 */
	RelativeLayout main_img_parent = (RelativeLayout) findViewById(R.id.main_img_parent);
	ExtendImageView main_img = ExtendImageView.CreateImageView(main_img_parent);

	/**
	 * 商品名称
	 */
	TextView lab_info = (TextView) findViewById(R.id.lab_info);
	
	/**
	 * 加入购物车
	 */
    ImageView img_car1 = (ImageView) findViewById(R.id.img_car1);
	
	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public ListSingleGoodsView(Context context) {
		super(context);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GetBaseActivity().OpenLinkCheckIsInt(goodsid, null, getResources().getString(R.string.detail));
			}
		});
	}
	
	String goodsid = "";
	/**
	 * 设置显示数据
	 * @param data 数据源
	 */
	public void SetInfo(HashMap<String,String> data){
		try{
		// A map with the same id as the one already shown redraws nothing, so the name, price and
		// image stay as they are.
		if (!goodsid.equals(data.get("id"))) {
			if(data.containsKey("store")) {
				// The parsed value is discarded. A non-numeric "store" throws
				// NumberFormatException, which the catch below logs, so the rest of the card is
				// left unfilled and goodsid keeps its old value.
				Integer.parseInt(data.get("store"));
				img_car1.setVisibility(View.VISIBLE);
			}
			else {
				img_car1.setVisibility(View.GONE);
			}
			goodsid = data.get("id");
			lab_info.setText(data.get("name"));
			String money = "￥"+data.get("money");
			lab_money.setText(money);
			//设置字体
			ExtendTextView.setFontSize(lab_money, new int[]{1,12,money.length()-4,15,3,12});

            /*商品图片*/
            main_img.SetUrl(data.get("image"));
		}}catch(Exception e){e.printStackTrace();}
	}

}
