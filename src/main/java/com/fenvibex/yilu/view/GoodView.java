/*
 * Shows one product row with its name, sold count, price and an optional type tag, and opens a
 * detail screen when tapped. The click handler reads the id and extend5 that SetInfo last stored,
 * so a tap goes to the product most recently bound.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.base.BaseView;

import java.util.HashMap;

public class GoodView extends BaseView {
	TextView commodity_title;
	TextView commodity_jf;
	TextView commodity_saled;
	TextView q_tag;
	String id = "";
	String extend5 = "";

	public GoodView(Context context) {
		super(context);
		q_tag = (TextView) findViewById(R.id.q_tag);
		commodity_title = (TextView) findViewById(R.id.commodity_title);
		commodity_jf = (TextView) findViewById(R.id.commodity_jf);
		commodity_saled = (TextView) findViewById(R.id.commodity_saled);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An extend5 of "3" opens TuanGouDetailActivity; any other value, including the
				// initial empty string, opens OrderDetailActivity. Both pass the stored id.
				if (extend5.equals("3")) {
					Intent intent = new Intent(GetBaseActivity(),
							TuanGouDetailActivity.class);
					intent.putExtra("id", id);
					GetBaseActivity().AddActivity(TuanGouDetailActivity.class,
							0, intent);
				} else {
					Intent in = new Intent(GetBaseActivity(),
							OrderDetailActivity.class);
					in.putExtra("id", id);
					GetBaseActivity().AddActivity(OrderDetailActivity.class, 0,
							in);
				}
			}
		});
	}

	public void SetInfo(HashMap<String, String> info) {
		try {
			// Rebinding is skipped when the id matches the one already shown, so a recycled row
			// given the same product keeps its text.
			if (!id.equals(info.get("id"))) {
				extend5 = info.get("extend5");
				id = info.get("id");// 商品编号
				commodity_title.setText(info.get("name"));
				commodity_saled.setText(getResources().getString(R.string.ys)
						+ info.get("count"));
				commodity_jf.setText(info.get("price"));
				// Types "1" and "2" show the tag with their own text and colour; other types hide
				// it with INVISIBLE, which keeps its space.
				if (info.get("type").equals("1")) {
					q_tag.setText(getResources().getString(R.string.tuan));
					q_tag.setBackgroundResource(R.color.blue);
					q_tag.setVisibility(View.VISIBLE);
				} else if (info.get("type").equals("2")) {
					q_tag.setText(getResources().getString(R.string.quan));
					q_tag.setBackgroundResource(R.color.yellow);
					q_tag.setVisibility(View.VISIBLE);
				} else {
					q_tag.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
