/*
 * Shows a product's web content under a row of tab buttons and routes taps, pull gestures and page
 * link actions back to the hosting activity. The is_tuan flag decides which host is expected. When
 * it is true, the host is TuanGouDetailActivity and two tabs load pages. When it is false, the
 * host is OrderDetailActivity and four tabs load pages. Each page request is built from
 * Default.MainURL plus the host's goodsId, read at the moment of the request. CreateView wires the
 * tabs, the scroll listener and the browser listener. SetInfo then loads the details page and
 * fills the tab labels.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.ProductAdvisoryActivity;
import com.fenvibex.yilu.activity.ShowImageActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.WebBrowser;
import com.fenvibex.yilu.control.ScrollChangeListener;
import com.fenvibex.yilu.control.WebBrowserListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsWebView extends BaseView {
	Button btn_details;
	Button btn_evaluation;
	Button btn_advisory;
	Button btn_saleslist;
	/**
	 * Must be set before the first click or SetInfo call, because every branch casts
	 * GetBaseActivity() to the activity type this flag picks, and the wrong host type throws
	 * ClassCastException.
	 */
	public Boolean is_tuan=false;
	public UIScrollView mainscrollview;
	public WebBrowser mainview;
	public ProductDetailsWebView(Context context) {
		super(context);
		CreateView();
	}
	public ProductDetailsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateView();
	}
	public void CreateView(){
		// In a layout editor preview nothing is looked up or wired, so the fields stay null there.
		if(isInEditMode()){
			return;
		}
		// One listener serves all four tabs and tells them apart by the integer tag set below: 0
		// details, 1 evaluation, 2 consult, 3 sales.
		OnClickListener click=new OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Every tab in range is first reset to the unselected background and colour, then
				// the tapped one is highlighted; in tuan mode only tabs 1 and 2 are reset.
				if(is_tuan){
					for(int i=1;i<=2;i++){
						Button tab = (Button)findViewById("btn_list_productdetailswebview"+i);
			            tab.setBackgroundResource(R.drawable.btn_list_productdetailswebview2);
			            tab.setTextColor(Color.parseColor("#666666"));
					}
				}else{
					for(int i=1;i<=4;i++){
						Button tab = (Button)findViewById("btn_list_productdetailswebview"+i);
			            tab.setBackgroundResource(R.drawable.btn_list_productdetailswebview2);
			            tab.setTextColor(Color.parseColor("#666666"));
					}
				}				
	            Button btn=(Button)v;
	            btn.setBackgroundResource(R.drawable.btn_list_productdetailswebview1);
	            btn.setTextColor(Color.parseColor("#000000"));
	            // The unboxing cast relies on the tag having been set to an Integer in CreateView;
	            // a tab without a tag would throw here.
	            int index = (Integer)v.getTag();	           
	            if(!is_tuan){
	            	// The goods id is read from the host's goodsId at click time, not cached.
	            	OrderDetailActivity host=(OrderDetailActivity)GetBaseActivity();
	                if(index==0){
	                    mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_detials&goods_id="+host.goodsId);
	                }else if(index==1){
	                	 mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_evaluat&goods_id="+host.goodsId);
	                }else if(index==2){
	                    //咨询
	                	mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_consult&goods_id="+host.goodsId);
	                }else if(index==3){
	                    //销售
	                	mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_sell&goods_id="+host.goodsId);

	                }
	            }else{
	                // In tuan mode only indexes 0 and 1 load a page; a tap on tag 2 or 3 only
	                // changes the highlight.
	                TuanGouDetailActivity host=(TuanGouDetailActivity)GetBaseActivity();
	                if(index==0){
	                    mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_detials&goods_id="+host.goodsId);
	                }else if(index==1){
	                    //评价
	                	 mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_evaluat&goods_id="+host.goodsId);
	                }
	            }
			}
		};
		btn_details=(Button)findViewById(R.id.btn_list_productdetailswebview1);
		btn_evaluation=(Button)findViewById(R.id.btn_list_productdetailswebview2);
		btn_advisory=(Button)findViewById(R.id.btn_list_productdetailswebview3);
		btn_saleslist=(Button)findViewById(R.id.btn_list_productdetailswebview4);
		btn_advisory.setOnClickListener(click);
		btn_saleslist.setOnClickListener(click);	
		btn_advisory.setTag(2);
		btn_saleslist.setTag(3);
		btn_details.setTag(0);
		btn_evaluation.setTag(1);		
		btn_details.setOnClickListener(click);
		btn_evaluation.setOnClickListener(click);	
		mainscrollview=(UIScrollView)findViewById(R.id.main_scrollview);
		mainview=(WebBrowser)findViewById(R.id.main_view);
		// Pull threshold in pixels, computed once from 50 dp for this context's screen.
		final int maxmove=Default.dip2px(50, getContext());
		mainscrollview.setScrollChange(new ScrollChangeListener() {
			@Override
			public void onScrollChanged(int newY) {
			}
			@Override
			public boolean onScrollEnd(int newY) {
				// Only a scroll that ends beyond the negative threshold asks the host to show its
				// detail page; with maxmove at 150, newY -151 triggers it and -150 does not.
				if(newY<-maxmove){
					if(is_tuan){
						TuanGouDetailActivity host=(TuanGouDetailActivity)GetBaseActivity();
						host.showDetail();
					}else{
						OrderDetailActivity host=(OrderDetailActivity)GetBaseActivity();
						host.showDetailPage();
					}					
				}
				return false;
			}
		});
		mainview.setTarget(new WebBrowserListener() {
			@Override
			public void LoadStart(WebBrowser v) {
				
			}
			@Override
			public void LoadEnd(WebBrowser v) {
				
			}
			@Override
			public boolean NewUrl(WebBrowser v,String newurl) {
				// Link clicks inside the page are turned into actions; only "showimages" and
				// "advisory" are handled, and other actions fall through with no effect.
				String action=WebBrowser.getAction(newurl);
				if("showimages".equals(action)){
					HashMap<String,String> params=WebBrowser.getParams(newurl);
					// The "json" parameter is parsed and cast to JSONArray, so it must hold an
					// array; a null parse result skips the gallery.
					if(params.containsKey("json")){
						Object data=Default.GetJson(params.get("json"));
						if(data!=null){
							JSONArray jdata=(JSONArray)data;
							ArrayList<String> images=new ArrayList<>();
							try {
								for(int i=0;i<jdata.length();i++){
									// Empty entries are dropped, so an array of only empty strings
									// yields no gallery.
									if(!"".equals(jdata.getString(i))){
										images.add(jdata.getString(i));
									}
								}
							} catch (JSONException e) {
								// A JSONException ends the loop early, but images collected before
								// it are still shown.
								e.printStackTrace();
							}
							if(images.size()>0){
								Intent intent=new Intent();
								intent.putExtra("images",images);
								GetBaseActivity().AddActivity(ShowImageActivity.class, 1, intent);
							}
						}
					}
				}else if("advisory".equals(action)){//咨询
					if(is_tuan){
						TuanGouDetailActivity host=(TuanGouDetailActivity)GetBaseActivity();
						String productid=host.goodsId;
						// A null goodsId on the host means the consult screen is not opened.
						if(productid!=null){
							Intent intent=new Intent();
							intent.putExtra("goodsid",productid);
							host.AddActivity(ProductAdvisoryActivity.class, 0, intent);
						}
					}else{
						OrderDetailActivity host=(OrderDetailActivity)GetBaseActivity();
						String productid=host.goodsId;
						if(productid!=null){
							Intent intent=new Intent();
							intent.putExtra("goodsid",productid);
							host.AddActivity(ProductAdvisoryActivity.class, 0, intent);
						}
					}
				}
				// true is returned for every URL, whether or not an action matched.
				return true;
			}
		});
	}
	/**
	 * Both modes load the details page for the host's goodsId. Only the non-tuan mode reads data,
	 * and it needs "evaluat" and "comment" or a JSONException is thrown after the load has already
	 * started.
	 */
	public void SetInfo(JSONObject data) throws JSONException{
		if(is_tuan){
			TuanGouDetailActivity host=(TuanGouDetailActivity)GetBaseActivity();
            mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_detials&goods_id="+host.goodsId);
			btn_details.setText(getResources().getString(R.string.spxq));
			btn_evaluation.setText(getResources().getString(R.string.sppj));
		}else{
			OrderDetailActivity host=(OrderDetailActivity)GetBaseActivity();
			mainview.loadUrl(Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_detials&goods_id="+host.goodsId);
			// The label is prefix string plus the server count plus suffix string; for example, an
			// evaluat of "12" sits between the pjs and bb strings.
			btn_evaluation.setText(getResources().getString(R.string.pjs)+data.getString("evaluat")+getResources().getString(R.string.bb));
			btn_advisory.setText(getResources().getString(R.string.zxs)+data.getString("comment")+getResources().getString(R.string.bb));
		}
	}
	/**
	 * Only the consult and sales tabs are hidden or shown; details and evaluation stay visible.
	 */
	public void setHide(){
		btn_advisory.setVisibility(GONE);
		btn_saleslist.setVisibility(GONE);
	}
	public void setShow(){
		btn_advisory.setVisibility(VISIBLE);
		btn_saleslist.setVisibility(VISIBLE);
	}
}
