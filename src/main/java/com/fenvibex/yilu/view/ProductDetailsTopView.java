/*
 * Shows a product's header: a swipeable image gallery with a page indicator, the name, price,
 * market price, sales count and brief. SetInfo builds up to five image pages from pic1_thumb to
 * pic5_thumb and records each page's view and url in list_image and all_image_path, in the same
 * order. ChangeImageBySku uses the sku image map from the same data to jump to the page that shows
 * a spec's image, or to put that image on page 0. ChangeInfo updates only the two prices.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ProductShowImageActivity;
import com.fenvibex.yilu.adapter.FirstViewAdapter;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.FirstViewController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsTopView extends BaseView {
	ViewPager firstview;
	UIPageView pageView;
	TextView lab_name;
	ExtendTextView lab_money;
	ExtendTextView lab_oldmoney;
	private TextView lab_sales;
	String allsales = "";
	TextView lab_sellingpoint;
	/**
	 * Filled together with all_image_path, so index i in both lists refers to the same page.
	 */
	ArrayList<ExtendImageView> list_image = new ArrayList<ExtendImageView>();
	ArrayList<String> all_image_path = new ArrayList<String>();

	public ProductDetailsTopView(Context context) {
		super(context);
		CreateView();
	}

	public ProductDetailsTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateView();
	}

	/**
	 * Spec key to image info, set only when the data's sku model_pic is a JSON object; while it is
	 * null ChangeImageBySku does nothing.
	 */
	JSONObject skupicdic = null;

	public void ChangeImageBySku(String key) {
		try {
			if (skupicdic != null) {
				if (skupicdic.has(key)) {
					JSONObject skupic = skupicdic.getJSONObject(key);
					if (skupic.has("original")) {
						String img = skupic.getString("original");
						// If the spec image is one of the gallery urls, the pager jumps to that
						// page; e.g. a match on the third url shows page 2.
						for (int i = 0; i < all_image_path.size(); i++) {
							String path = all_image_path.get(i);
							if (path.equals(img)) {
								// Page 0 may still show an earlier spec's own image. The loader may
								// have put MainURL in front of the path it shows.
								if (!list_image.get(0).imageurl.endsWith(all_image_path.get(0)))
									list_image.get(0).SetUrl(all_image_path.get(0));
								firstview.setCurrentItem(i);
								return;
							}
						}
						// An image not in the gallery replaces page 0's picture and the pager goes
						// to page 0; an empty string changes nothing.
						if (!"".equals(img)) {
							firstview.setCurrentItem(0);
							if (list_image.size() > 0) {
								list_image.get(0).SetUrl(img);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void ChangeInfo(JSONObject jsonObject) throws JSONException {
		String price = jsonObject.getString("price_S");
		lab_money.setText(price);
		String marketprice = jsonObject.getString("mktprice_S");
		lab_oldmoney.setText(marketprice);
	}

	public void CreateView() {
		if (!isInEditMode()) {
			lab_name = (TextView) findViewById(R.id.lab_name);
			lab_money = (ExtendTextView) findViewById(R.id.lab_money);
			lab_oldmoney = (ExtendTextView) findViewById(R.id.lab_oldmoney);
			lab_sales = (TextView) findViewById(R.id.lab_sales);
			lab_sellingpoint = (TextView) findViewById(R.id.lab_sellingpoint);
			RelativeLayout top_view = (RelativeLayout) findViewById(R.id.top_view);
			LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) top_view
					.getLayoutParams();
			layoutParams.height = Default.ScreenSizeWidth;
			top_view.setLayoutParams(layoutParams);
			pageView = (UIPageView) findViewById(R.id.page_view);
			firstview = (ViewPager) findViewById(R.id.first_view);
			FirstViewController mController = new FirstViewController(
					getContext());
			mController.bind(firstview);
			// Keeps the page indicator in step with the pager by passing it the selected page
			// index.
			android.support.v4.view.ViewPager.OnPageChangeListener listener = new android.support.v4.view.ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int arg0) {
					pageView.setIndex(arg0);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			};
			firstview.setOnPageChangeListener(listener);
		}
	}

	public void SetInfo(JSONObject jsonObject) throws JSONException {
		int count = 0;
		android.widget.LinearLayout.LayoutParams imagelp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
		List<View> list = new ArrayList<View>();
		if (jsonObject.has("sku")) {
			JSONObject skuobj = jsonObject.getJSONObject("sku");
			if (skuobj.get("model_pic") instanceof JSONObject) {
				skupicdic = skuobj.getJSONObject("model_pic");
			}
		}
		// Only non-empty urls make pages, so page indices skip gaps; e.g. only pic1 and pic3 set
		// gives two pages, with pic3 at index 1. getString throws if any of the five keys is
		// missing.
		for (int i = 0; i < 5; i++) {
			String url = jsonObject.getString("pic" + (i + 1) + "_thumb");
			if (!"".equals(url)) {
				ExtendImageView view = new ExtendImageView(getContext());
				view.setLoading();
				view.setLayoutParams(imagelp);
				list.add(view);
				view.SetUrl(url);
				count++;
				list_image.add(view);
				all_image_path.add(url);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ExtendImageView image = (ExtendImageView) view;
						Intent intent = new Intent();
						// Passes the view's current url, which may be a spec image that
						// ChangeImageBySku put on page 0.
						intent.putExtra("image", image.imageurl);
						GetBaseActivity().AddActivity(
								ProductShowImageActivity.class, 1, intent);
					}
				});
			}
		}
		// The indicator gets the number of pages actually built.
		pageView.setCount(count);
		FirstViewAdapter mAdapter = new FirstViewAdapter(list);
		firstview.setAdapter(mAdapter);
		lab_name.setText(jsonObject.getString("name"));
		String price = jsonObject.getString("price_S");
		lab_money.setText(price);
		String marketprice = jsonObject.getString("mktprice_S");
		lab_oldmoney.setText(marketprice);
		allsales = jsonObject.getString("sales");
		lab_sales.setText(getResources().getString(R.string.ys) + allsales
				+ getResources().getString(R.string.jians));
		if (jsonObject.has("brief")) {
			// Shown only when present and non-empty; otherwise the label keeps the text it already
			// has.
			if (jsonObject.getString("brief") != null
					&& !"".equals(jsonObject.getString("brief"))) {
				lab_sellingpoint.setText(jsonObject.getString("brief"));
			}
		}
	}
}
