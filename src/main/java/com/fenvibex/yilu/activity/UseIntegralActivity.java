/*
 * Shows the user's point history as a paged list loaded from m_user_get_point. Each response is a
 * JSON array: its last element holds the two point totals and the paging fields, and every earlier
 * element is one history row. Scrolling until the footer comes into view requests the next page.
 * The loading flag keeps requests from overlapping, and the footer is removed once the last page
 * arrives. The inner adapter holds the rows, and the inner row view binds one entry.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseIntegralActivity extends BaseActivity {

	ListView listView;
	ListHistoricalPointsAdapter adapter;
	TextView footerView;
	LoadingView loadingView;
	TextView redPointLabel;
	TextView pointLabel;

	int pageSize = 10;

	/**
	 * A 1-based page number sent with each request. It advances only after a response parses.
	 */
	int page = 1;

	/**
	 * Set while a request is in flight, so scroll events during that time are dropped.
	 */
	boolean loading = false;

	public void loadNextPage() {
		if (loading)
			return;
		loading = true;
		loadingView.start();
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("page", page + "");
		Default.PostServerInfo("m_user_get_point", postParams,
				new ServerInfo.JsonObjectCallback() {
					@Override
					public void OnJsonObject(String response) {
						Object object = Default.CheckServerStatus(response);
						if (object != null) {
							try {
								JSONArray items = (JSONArray) object;
								// 最后一项为积分与分页信息
								JSONObject pageInfo = items.getJSONObject(items
										.length() - 1);

								redPointLabel.setText(pageInfo.getString("a_point"));
								pointLabel.setText(pageInfo.getString("point"));
								// The loop stops one short of the end to skip the paging element.
								// For example, an 11-element array adds rows 0 to 9 and reads the
								// totals from element 10.
								for (int i = 0; i < items.length() - 1; i++) {
									adapter.AddJSONObject(items
											.getJSONObject(i));
								}
								if (isLastPage(pageInfo)) {
									// Without the footer, the last visible position can no longer
									// exceed the row count, so the scroll test stops asking for
									// pages.
									listView.removeFooterView(footerView);
								}
								page++;
								adapter.notifyDataSetChanged();
							} catch (JSONException e) {
								// A parse failure leaves page unchanged, and loading is cleared
								// below, so the next scroll retries the same page.
								e.printStackTrace();
							}

						}
						loadingView.stop();
						loading = false;
					}
				});
	}
	/**
	 * Compares the two string fields as integers. For example, index "3" with maxpage "3" is the
	 * last page, while index "2" is not.
	 */
	public boolean isLastPage(JSONObject object) throws JSONException {
		return Integer.parseInt(object.getString("index")) >= Integer
				.parseInt(object.getString("maxpage"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Back();
		Line();
		Title(getResources().getString(R.string.kyjf));

		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.list_view);
		redPointLabel = (TextView) findViewById(R.id.lab_redpoint);
		pointLabel = (TextView) findViewById(R.id.lab_point);
		adapter =  new ListHistoricalPointsAdapter(this,new ArrayList<JSONObject>());

		listView.setAdapter(adapter);

		footerView = new TextView(this);
		footerView.setText(getResources().getString(R.string.loding));
		footerView.setTextSize(16);
		footerView.setGravity(Gravity.CENTER);
		footerView.setTextColor(Color.parseColor("#999999"));
		listView.addFooterView(footerView);
		// The footer is 44dp high, converted to pixels for this screen.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				Default.dip2px(44, this));
		footerView.setLayoutParams(lp);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The check runs only when the scroll state changes. A last visible position above
				// count - 1 means the footer row is showing.
				if (view.getLastVisiblePosition() > (adapter.getCount() - 1)) {
					loadNextPage();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Loads page 1 at once. Later pages depend on scrolling.
		loadNextPage();
	}

	/**
	 * Rows are appended through AddJSONObject. The caller must call notifyDataSetChanged
	 * afterwards.
	 */
	class ListHistoricalPointsAdapter extends BaseAdapter {
		
		private Context context;
		private ArrayList<JSONObject> items;
		
		public ListHistoricalPointsAdapter(Context c, ArrayList<JSONObject> items) {
			super();
			this.context = c;
			this.items = items;
		}
		
		public void AddJSONObject(JSONObject json) {
			items.add(json);
		}
		
		@Override
		public int getCount(){
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused as a UseIntegralView, and a new one is built only
			// when none is given.
			UseIntegralView view=null;
			if (convertView==null) {
				view=new UseIntegralView(context);	
			}
			else {
				view=(UseIntegralView)convertView;
			}
			try {
				view.SetInfo(items.get(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}					
			return view;
		}
	}

	class UseIntegralView extends BaseView {

		String logId="";
		
		public UseIntegralView(Context context) {
			super(context);
		}

		/**
		 * These initializers run right after super(context) returns and before the constructor
		 * body.
		 */
		TextView titleView=(TextView)findViewById(R.id.title);
		TextView nameView=(TextView)findViewById(R.id.name);
		TextView timeView=(TextView)findViewById(R.id.time);
		TextView orderIdView=(TextView)findViewById(R.id.orderid);
		TextView moneyView=(TextView)findViewById(R.id.money);

		public void SetInfo(JSONObject json)throws JSONException {
			// logId caches the last bound entry. A recycled view showing the same logid skips
			// rebinding, and a different logid refills all five fields.
			if (!logId.equals(json.getString("logid"))) {
				logId=json.getString("logid");
				titleView.setText(json.getString("reason"));
				nameView.setText(getResources().getString(R.string.czy)+json.getString("operator"));
				timeView.setText(json.getString("addtime_hum"));
				orderIdView.setText(json.getString("remark"));
				moneyView.setText(json.getString("change_point"));
			}
			
		}
		
	}

}
