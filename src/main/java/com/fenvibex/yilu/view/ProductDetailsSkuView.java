/*
 * Lets the user pick a product variant from spec groups and maps the chosen combination to a
 * product id. SetInfo fills the promotion tags and adds one ListSkuView row per spec group; each
 * row adds a slot to select_sku, and a tap stores the chosen spec key in that row's slot.
 * get_product_id joins the slots with commas and looks the string up among productlist's values.
 * On a match it passes the new id to the hosting activity, and for the order detail host also the
 * stock and market price for that combination. GetProductID returns the id to buy with.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.FlowLayout;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsSkuView extends BaseView {
	TextView kc;
	public LinearLayout bottom_view;
	LinearLayout listsku;
	FlowLayout listactivity;
	TextView down_view;
	/**
	 * "0" marks that no combination matched; get_product_id resets it before each lookup.
	 */
	String productid = "0";
	String defaultproduct_id = "0";
	/**
	 * One entry per spec row, at the row's index; an empty string means nothing is chosen in that
	 * row yet.
	 */
	ArrayList<String> select_sku = new ArrayList<String>();
	JSONObject productlist, productstore, productmarket;

	public ProductDetailsSkuView(Context context) {
		super(context);
		CreateView();
	}

	public ProductDetailsSkuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateView();
	}

	public void CreateView() {
		if (!isInEditMode()) {
			kc = (TextView) findViewById(R.id.kc);
			down_view = (TextView) findViewById(R.id.sku_down_view);
			listactivity = (FlowLayout) findViewById(R.id.list_activity);
			listsku = (LinearLayout) findViewById(R.id.listsku);
			bottom_view = (LinearLayout) findViewById(R.id.bottom_view_sku);
		}
	}

	public String GetProductID() {
		String pid = null;
		// With no spec rows the single product found by SetInfo is used. Otherwise a matched
		// choice is needed; without one an alert is shown and null returned.
		if (listsku.getVisibility() == GONE) {
			pid = defaultproduct_id;
		} else {
			if (productid == "0") {
				DialogUtils.showAlert(
						getResources().getString(R.string.yzgm), getContext());
			} else {
				pid = productid;
			}
		}
		return pid;
	}

	public String GetProductIDNoDefault() {
		String pid = "";
		// Empty string when there are no spec rows, so callers never get the default product from
		// this method.
		if (listsku.getVisibility() != GONE) {
			pid = productid;
		}
		return pid;
	}

	public void SetInfo(JSONObject jsonObject) throws JSONException {
		kc.setText(getResources().getString(R.string.kc)
				+ jsonObject.getString("store"));
		int height = Default.dip2px(18, getContext());
		int padding = Default.dip2px(6, getContext());
		if (jsonObject.has("pmt")) {
			JSONObject json = jsonObject.getJSONObject("pmt");
			if (json.length() == 0) {
				listactivity.setVisibility(View.GONE);
			} else {
				listactivity.setVisibility(View.VISIBLE);
			}
			// Each pmt entry becomes one red tag. Only the first key inside the entry is read, and
			// the tag shows it and its value joined by a colon, e.g. {"a":{"X":"Y"}} gives "X:Y".
			Iterator<String> its = json.keys();
			while (its.hasNext()) {
				String pmtkey = its.next();
				JSONObject pmtobj = json.getJSONObject(pmtkey);
				Iterator<String> pmtkeys = pmtobj.keys();
				String label = pmtkeys.next();
				TextView tag = new TextView(getContext());
				listactivity.addView(tag);
				// Read after addView, so the FlowLayout has supplied the params; a TextView not
				// yet added has none.
				android.view.ViewGroup.LayoutParams lp = tag.getLayoutParams();
				lp.height = height;
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				tag.setSingleLine(true);
				tag.setText(label + ":" + pmtobj.getString(label));
				tag.setTextColor(Color.WHITE);
				tag.setTextSize(13);
				tag.setGravity(Gravity.CENTER);
				tag.setPadding(padding, 0, padding, 0);
				tag.setBackgroundColor(Color.RED);
				tag.setLayoutParams(lp);
			}
		} else {
			listactivity.setVisibility(View.GONE);
		}
		JSONObject skuobj = jsonObject.getJSONObject("goods_sku");
		productlist = skuobj.getJSONObject("productlist");
		productstore = skuobj.getJSONObject("productstore");
		productmarket = skuobj.getJSONObject("productmarket");
		JSONArray switchArray = jsonObject.getJSONObject("sku").getJSONArray(
				"model_sku");
		// With no spec groups the row list is hidden and the first key of productlist becomes the
		// default product id; an empty productlist makes next() throw NoSuchElementException.
		if (switchArray.length() <= 0) {
			listsku.setVisibility(View.GONE);
			Iterator<String> its = productlist.keys();
			defaultproduct_id = its.next();
		} else {
			for (int i = 0; i < switchArray.length(); i++) {
				JSONObject group = switchArray.getJSONObject(i);
				Iterator<String> its = group.keys();
				// Each group is an object whose first key wraps the group's data; only that key is
				// read.
				String key = its.next();
				group = group.getJSONObject(key);
				ListSkuView skuview = new ListSkuView(getContext());
				skuview.index = i;
				// The group count is passed so a row can filter its options when there is only one
				// group.
				skuview.SetInfo(group, jsonObject, switchArray.length());
				listsku.addView(skuview);
			}
		}
	}

	/**
	 * Joins the selected spec keys in row order with commas, e.g. ["12","34"] gives "12,34" and
	 * ["12",""] gives "12,". This string is what productlist's values are compared against.
	 */
	public String get_now_sku() {
		String joined = "";
		for (int i = 0; i < select_sku.size(); i++) {
			String s = select_sku.get(i);
			if (i != 0) {
				joined += ",";
			}
			joined += s;
		}
		return joined;
	}

	public void get_product_id() {
		try {
			String sku = get_now_sku();
			// Every entry is scanned and the last key whose value equals the joined string is
			// kept. Without a match productid stays "0" and no host is notified.
			productid = "0";
			Iterator<String> its = productlist.keys();
			while (its.hasNext()) {
				String key = its.next();
				String value = productlist.getString(key);
				if (sku.equals(value)) {
					productid = key;
				}
			}
			if (!"0".equals(productid)) {
				// Any host other than TuanGouDetailActivity is cast to OrderDetailActivity, which
				// also gets the stock and market price looked up by the joined string.
				if (GetBaseActivity() instanceof TuanGouDetailActivity)
					((TuanGouDetailActivity) GetBaseActivity()).refreshSkuState(productid);
				else
				((OrderDetailActivity) GetBaseActivity()).refreshSkuState(productstore.getString(sku), 
						productmarket.getString(sku), productid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class ProductButton extends TextView {
		public String skuname = "";

		public ProductButton(Context context) {
			super(context);
		}

		/**
		 * Reads getLayoutParams, so it must run after the button has a parent, as SetInfo does.
		 */
		public void ChangeSize(String str) {
			int padding = Default.dip2px(12, getContext());
			int color = Color.parseColor("#383838");
			android.view.ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = Default.dip2px(30, getContext());
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(lp);
			setText(str);
			setBackgroundResource(R.drawable.lab_value);
			setTextColor(color);
			setTextSize(13);
			setGravity(Gravity.CENTER);
			setPadding(padding, 0, padding, 0);
		}
	}

	class ListSkuView extends BaseView implements OnClickListener {
		TextView lab_name = (TextView) this.findViewById(R.id.lab_name);
		FlowLayout listview = (FlowLayout) this.findViewById(R.id.list_view);
		public int index = 0;

		public ListSkuView(Context context) {
			super(context);
		}

		public ListSkuView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void SetInfo(JSONObject jsonObject, JSONObject allobj, int length)
				throws JSONException {
			// Reserves this row's slot before any tap, so the index later passed to select_sku.set
			// exists.
			select_sku.add("");
			lab_name.setText(jsonObject.getString("title"));
			JSONObject attr = jsonObject.getJSONObject("skulist");
			Iterator<String> items = attr.keys();
			while (items.hasNext()) {
				String key = items.next();
				// With a single spec group, options with no sellable item are skipped; with
				// several groups every option is shown.
				if (length == 1) {
					if (getCount(allobj, key) == false) {
						continue;
					}
				}
				ProductButton button = new ProductButton(getContext());
				this.listview.addView(button);
				button.skuname = key;
				button.ChangeSize(attr.getString(key));
				button.setOnClickListener(this);
			}
		}

		/**
		 * Finds the first product item whose spec_desc equals the key. Gives true only if it is
		 * marketable ("1") and its store is not 0, and false when no item matches; a non-numeric
		 * store throws NumberFormatException.
		 */
		public boolean getCount(JSONObject allobj, String key)
				throws JSONException {
			boolean available = false;
			JSONObject items = allobj.getJSONObject("product_items");
			Iterator<String> its = items.keys();
			while (its.hasNext()) {
				String itemkey = its.next();
				JSONObject item = items.getJSONObject(itemkey);
				String skuname = item.getString("spec_desc");
				if (key.equals(skuname)) {
					if ("1".equals(item.getString("marketable"))) {
						if (Integer.parseInt(item.getString("store")) != 0) {
							available = true;
						}
					}
					return available;
				}
			}
			return available;
		}

		@Override
		public void onClick(View arg0) {
			ProductButton button = (ProductButton) arg0;
			int color = Color.parseColor("#383838");
			// Every button in the row is reset before the tapped one is highlighted, so only one
			// option per row looks selected.
			for (int i = 0; i < listview.getChildCount(); i++) {
				ProductButton childbutton = (ProductButton) listview
						.getChildAt(i);
				childbutton.setBackgroundResource(R.drawable.lab_value);
				childbutton.setTextColor(color);
			}
			button.setTextColor(Color.parseColor("#f63b80"));
			button.setBackgroundResource(R.drawable.lab_value1);
			select_sku.set(index, button.skuname);
			get_product_id();
		}
	}

	@Override
	protected void viewFirstLoad() {
		if (!isInEditMode()) {
			// Height left below down_view: the activity view's height minus down_view's top, this
			// view's top and down_view's height; e.g. 1000 - 300 - 200 - 50 = 450 added to
			// listactivity. A negative value changes nothing.
			int height = GetBaseActivity().view.getHeight() - down_view.getTop()
					- getTop() - down_view.getHeight();
			if (height >= 0) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listactivity
						.getLayoutParams();
				layoutParams.height = height + layoutParams.height;
				listactivity.setLayoutParams(layoutParams);
			}
		}
	}

}
