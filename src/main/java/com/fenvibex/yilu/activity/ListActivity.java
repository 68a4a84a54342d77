/*
 * Shows a paged, searchable and sortable goods list. Filters from the intent (classid, key,
 * is_super, is_double) and the sort code in status feed loadGoods, which posts one page at a time
 * to goods_get_data and appends the results to GoodsAdapter. page and lastPage form the paging
 * state: loadGoods skips a page it has already requested, and searching, sorting or
 * pull-to-refresh reset both and clear the list before loading page 1. The last element of each
 * reply is a paging record that decides when the loading footer is removed.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.GoodsAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo.JsonObjectCallback;
import com.fenvibex.yilu.control.ScrollChangeListener;
import com.fenvibex.yilu.view.DropDownView;
import com.fenvibex.yilu.view.ExtendListView;
import com.fenvibex.yilu.view.LoadingView;
import com.fenvibex.yilu.view.UIScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends BaseActivity {
	GoodsAdapter goodAdapter;
	ExtendListView listView;
	DropDownView dropDownView;
	UIScrollView scrollView;
	LoadingView loadingView;
	TextView footerText;
	TextView tipsText;
	EditText editText;
	InputMethodManager inputMethodManager;
	ImageView right;
	int pageSize = 10;
	/**
	 * Next page to request.
	 */
	int page = 1;
	/**
	 * Page most recently requested; loadGoods returns early when it equals page, so each page is
	 * fetched once, and -1 means none requested since the last reset.
	 */
	int lastPage = -1;
	private String classId = "";
	/**默认状态是综合排序*/
	private String status = "-1";
	private String key = "";
	private int click=1;
	/**
	 * True while a page request is in flight; select_view_click ignores taps while it is set.
	 */
	Boolean loading=false;
	/**
	 * Raw goods_class_list reply, handed to SortOneActivity by the right-hand button; empty until
	 * that reply arrives.
	 */
	String goodClass="";
	Boolean isSuper=false;
	Boolean isDouble=false;
	/**
	 * Gap between root and visible height on the previous layout pass; -1 until the first pass.
	 */
	private int keyHeight = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout linearLayout=(LinearLayout) findViewById(R.id.hhv_left);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackActivity();
			}
		});
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		editText = (EditText)findViewById(R.id.txt_input);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(getWindow()
								.getDecorView().getWindowToken(), 0);
					}
					searchGoods(editText.getText().toString());
				}
				return false;
			}
		});
		// Infers the keyboard opening or closing from the change in gap between passes: a larger
		// gap than last time shows the cursor and the normal hint colour, a smaller one hides the
		// cursor and whitens the hint. For example, a gap of 0 followed by 800 counts as opening.
		editText.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						//获取当前界面可视部分
						ListActivity.this.editText.getWindowVisibleDisplayFrame(r);
						//获取根视图的高度
						int screenHeight = ListActivity.this.editText.getRootView().getHeight();
						//此处用来获取键盘高度
						int heightDifference = screenHeight - (r.bottom - r.top);
						if(keyHeight != -1){
							if(heightDifference>keyHeight){
								editText.setCursorVisible(true);
								editText.setHintTextColor(getResources().getColor(R.color.hit));
							}else if(heightDifference<keyHeight){
								editText.setCursorVisible(false);
								editText.setHintTextColor(Color.WHITE);
							}

						}
						// Stored after comparing, so the first pass only records a baseline.
						keyHeight = heightDifference;
					}
				});
		right=(ImageView)findViewById(R.id.hhv_right);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("data", goodClass);
				AddActivity(SortOneActivity.class,0,intent);
			}
		});
		isSuper=getIntent().getBooleanExtra("is_super",false);
		if(isSuper==null)
		{
			isSuper=false;
		}
		isDouble=getIntent().getBooleanExtra("is_double",false);
		if(isDouble==null)
		{
			isDouble=false;
		}
		listView=(ExtendListView)findViewById(R.id.list_view);
		loadingView=(LoadingView)findViewById(R.id.loading);
		tipsText=(TextView)findViewById(R.id.lab_tips);
		// Loading footer: removed once the last page arrives and re-added by every reset if
		// missing.
		footerText=new TextView(this);
		footerText.setText(getResources().getString(R.string.loding));
		footerText.setTextSize(16f);
		footerText.setGravity(Gravity.CENTER);
		footerText.setTextColor(Color.parseColor("#999999"));
		listView.addFooterView(footerText);
		android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44f, ListActivity.this));
		footerText.setLayoutParams(layoutParams);
		Object obj=GetIntentData("classid");
		if(obj!=null)
		{
			classId=obj.toString();
			// This class id alone shows the right-hand button and triggers the class-list request
			// at the end of onCreate.
			if(classId.equals("2491"))
			{
				right.setVisibility(View.VISIBLE);
			}
		}
		obj=GetIntentData("key");
		if(obj!=null)
		{
			key=obj.toString();
		}
		goodAdapter=new GoodsAdapter(this, new ArrayList<HashMap<String, String>>(),1,0);
		listView.setAdapter(goodAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last visible position passes the adapter's last item only when the footer is
				// in view, so reaching the bottom asks for the next page.
				if((view.getLastVisiblePosition()>goodAdapter.getCount()-1)){
					loadGoods();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		dropDownView=(DropDownView)findViewById(R.id.dropdown_view);
		scrollView=(UIScrollView)findViewById(R.id.uiscrollview);
		scrollView.setScrollChange(new ScrollChangeListener() {
            @Override
            public void onScrollChanged(int dy) {
                dropDownView.ChangeValue(dy);
            }

            @Override
            public boolean onScrollEnd(int dy) {
                boolean isRefresh=false;
                // Runs RecoverTopBottomView through a message once the 300 ms pause on the
                // background thread ends.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        scrollView.RecoverTopBottomView();
                    }
                };
                // ChangeEndValue reports whether the drag reached the refresh point; only then is
                // the restore delayed, and the same result is returned to the scroll view.
                isRefresh=dropDownView.ChangeEndValue(dy);
                if(isRefresh){
                    new Thread()
                    {
                        public void run() {
                            try {
                                //休眠300毫秒
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message message = new Message();
                            handler.sendMessage(message);
                        };
                    }.start();
                }
                return isRefresh;
            }
        });
		dropDownView.addRefreshTarget(new DropDownView.DropDownViewRefresh() {
			@Override
			public void onRefresh() {
				// Same reset as search and sort: empty list, footer restored, paging back to page
				// 1 with no page requested.
				goodAdapter.clearItems();
				goodAdapter.notifyDataSetChanged();
				if(listView.getFooterViewsCount()==0)
				{
					listView.addFooterView(footerText);
				}
				page = 1;
				lastPage = -1;
				loadGoods();
			}
        });
		loadGoods();
		if(classId.equals("2491"))
		{
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("parentid", "0");
			map.put("display", "1");
			Default.PostServerInfo("goods_class_list",map,new JsonObjectCallback() {
				@Override
				public void OnJsonObject(String json) {
					Object obj=Default.CheckServerStatusNoMessageBox(json);
					if(obj!=null)
					{
						goodClass=obj.toString();
					}
				}
			});
		}
	}
	/**
	 * Posts the current page with the class, sort and search filters and appends the goods from
	 * the reply. On a parsed reply page advances by one; a null reply or a JSON error leaves page
	 * equal to lastPage, so further calls return early until a reset sets lastPage back to -1.
	 */
	public void loadGoods() {
		loading=true;
		if (page == lastPage) {
			loading = false;
			return;
		}
		tipsText.setVisibility(View.GONE);
		// Recorded before the post so scroll events during the request cannot send the same page
		// again.
		lastPage = page;
		loadingView.start();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", page + "");
		params.put("search[classid]", classId);
		params.put("search[status]", status);
		params.put("search[name]", key);
		// is_double selects gift_erea "2" instead of "0"; the market filter is added only for
		// is_super.
		if(isDouble)
		{
			params.put("search[gift_erea]","2");
		}else
		{
			params.put("search[gift_erea]","0");
		}
		if(isSuper)
		{
			params.put("search[market]","1");
		}
		// Request state captured for comparison when the reply arrives.
		final int sentPage = page;
		final String sentStatus = status, sentKey = key;
		Default.PostServerInfo("goods_get_data", params,
				new JsonObjectCallback() {

			@Override
			public void OnJsonObject(String json) {
				// A reply sent before a search, sort or refresh reset the list is dropped.
				if (sentPage != page || !sentStatus.equals(status) || !sentKey.equals(key)) return;
				Object obj=Default.CheckServerStatus(json);
				if(obj!=null)
				{
					JSONArray infos=(JSONArray) obj;
					try {
						// The reply holds the goods followed by one paging record, so a length of
						// 1 on page 1 means no goods and shows the tip.
						if(page==1&&infos.length()==1)
						{
							tipsText.setVisibility(View.VISIBLE);
						}
						// The last element is read as the paging record, and the loop stops before
						// it.
						JSONObject info=infos.getJSONObject(infos.length()-1);
						for (int i = 0; i < infos.length()-1; i++) {
							JSONObject goodsInfo = infos.getJSONObject(i);
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("id", goodsInfo.getString("goods_id"));
							item.put("name",goodsInfo.getString("name"));
							item.put("money",goodsInfo.getString("price_S"));
							item.put("gx", goodsInfo.getString("mktprice_S"));
							item.put("image",goodsInfo.getString("pic1_thumb"));
							item.put("extend4",goodsInfo.getString("extend4"));
							item.put("extend5",goodsInfo.getString("extend5"));
							item.put("no_gx", classId);
							goodAdapter.addItem(item);
						}
						if(isLastPage(info))
						{
							listView.removeFooterView(footerText);
						}

						page++;
						goodAdapter.notifyDataSetChanged();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				loadingView.stop();
				loading=false;
			}
		});

	}
	/**
	 * Starts a new search for k: the list is cleared and paging reset so loadGoods fetches page 1
	 * with the new key.
	 */
	public void searchGoods(String k){
		key=k;
		goodAdapter.clearItems();
		goodAdapter.notifyDataSetChanged();
		page=1;
		lastPage=-1;
		if(listView.getFooterViewsCount()==0)
		{
			listView.addFooterView(footerText);
		}
		listView.scrollTo(0, 0);
		loadGoods();
	}
	/**
	 *  商品排序
	 * @param v
	 */
	public void select_view_click(View v){
		if(loading)
		{
			return;
		}
		/* 每次点击把总排序对应的所有排序子View属性都初始化为默认状态*/
		for(int i=1;i<5;i++)
		{
			RelativeLayout rl=(RelativeLayout)findViewById("select_view"+i);
			TextView t=(TextView)rl.getChildAt(0);
			ImageView im=(ImageView) rl.getChildAt(1);
			t.setTextColor(getResources().getColor(R.color.black));
			im.setImageResource(R.mipmap.sj_grey);
		}
		/**获取当前点击View 对应的子View设置图片和文字颜色*/
		RelativeLayout rl=(RelativeLayout)v;
		TextView t=(TextView)rl.getChildAt(0);
		ImageView im=(ImageView) rl.getChildAt(1);
		t.setTextColor(getResources().getColor(R.color.yellow));
		int click=Integer.parseInt(v.getTag().toString());
		/**根据当前点击的View获得对应的排序字段再添到请求商品列表请求的Map中*/
		if(click==0)
		{
			status ="-1";
		}else if(click==1){
		if ("0".equals(status)){
				status ="1";
				im.setImageResource(R.mipmap.sj_yellow_up);
			}else{
				status ="0";
				im.setImageResource(R.mipmap.sj_yellow);
			}
		}else if(click==2){
			if ("2".equals(status)){
				status ="3";
				im.setImageResource(R.mipmap.sj_yellow_up);
			}else{
				status ="2";
				im.setImageResource(R.mipmap.sj_yellow);
			}
		}else if(click==3){
			if ("4".equals(status)){
				status ="5";
				im.setImageResource(R.mipmap.sj_yellow_up);
			}else{
				status ="4";
				im.setImageResource(R.mipmap.sj_yellow);
			}
		}
		goodAdapter.clearItems();
		goodAdapter.notifyDataSetChanged();
		page = 1;
		lastPage = -1;
		/**刷新*/
		if(listView.getFooterViewsCount()==0)
		{
			listView.addFooterView(footerText);
		}
		listView.scrollTo(0, 0);
		loadGoods();
	}
	
	/**
	 * Parses the record's index and maxpage as integers and reports whether the current page is
	 * the last; for example index "3" with maxpage "3" gives true. Non-numeric values throw
	 * NumberFormatException.
	 */
	public boolean isLastPage(JSONObject info) throws JSONException {
		int cur = Integer.parseInt(info.getString("index"));
		int max = Integer.parseInt(info.getString("maxpage"));
		return cur >= max;
	}
}
