/*
 * Shows a paged history of money changes for the member id passed in the "id" extra. Each request
 * posts the page and member id and appends every entry except the last, which is paging info, to
 * an adapter of raw JSONObjects. The request also advances the page. The "loading" footer is
 * removed when the server's index reaches maxpage. A scroll-state change with the footer visible
 * fetches the next page, and a loading flag allows one request at a time. Rows are DyIntegralView
 * items filled from each JSONObject.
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

public class DyIntegralActivity extends BaseActivity {

	ListView listView;
	ListHistoricalPointsAdapter adapter;

	LoadingView loadingView;
	TextView footerView;
	int pageSize = 10;
	/**
	 * Next page to request; starts at 1 and advances only after a parsed response.
	 */
	int currentPage = 1;
	/** True while a page request is in flight; scroll events meanwhile request nothing. */
	boolean loading = false;
	String memberId = "";
	
	public void loadHistory() {
		if (loading) return;
		loading = true;
		loadingView.start();
		HashMap<String,String> params = new HashMap<>();
		params.put("page", currentPage + "");
		params.put("member_id", memberId);
		Default.PostServerInfo("m_user_get_money", params, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String response) {
				// Cleared before parsing, so a parse error does not block later loads.
				loading = false;
				Object data = Default.CheckServerStatus(response);
				// On a null result nothing is added and the page does not advance, so the next
				// scroll to the footer retries the same page.
				if (data != null) {
					try {
						JSONArray items = (JSONArray) data;
						// The last element carries the paging info
						JSONObject indexObject = items.getJSONObject(items.length() - 1);
						// For 11 elements, 10 rows are added and the eleventh is read only for
						// paging.
						for (int i = 0; i < items.length() - 1; i++) {
							JSONObject item = items.getJSONObject(i);
							adapter.AddJSONObject(item);
						}
						// With the footer removed, the scroll check can no longer pass, so loading
						// ends.
						if (isLastPage(indexObject))
							listView.removeFooterView(footerView);
						currentPage++;
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				loadingView.stop();
			}
		});
	}

	public boolean isLastPage(JSONObject indexObject) throws JSONException {
		// Index "4" with maxpage "4" returns true; index "1" with maxpage "4" returns false.
		if (Integer.parseInt(indexObject.getString("index")) >= Integer
				.parseInt(indexObject.getString("maxpage"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * One list row; its three labels are filled by SetInfo from a history entry.
	 */
	public class DyIntegralView extends BaseView {

		TextView nameView;
		TextView valueView;
		TextView timeView;
		/**
		 * The "logid" last shown in this row, so a recycled view showing the same entry skips
		 * rewriting its labels.
		 */
		String logId = "";
		public DyIntegralView(Context context) {
			super(context);
			nameView = (TextView)findViewById(R.id.lab_name);
			timeView = (TextView)findViewById(R.id.lab_time);
			valueView = (TextView)findViewById(R.id.lab_value);
		}

		public void SetInfo(JSONObject item) throws JSONException{
			// The labels change only when the entry's logid differs from the cached one. A missing
			// key throws, and the row keeps its old text.
			if(!logId.equals(item.getString("logid"))){
				logId = item.getString("logid");

				nameView.setText(item.getString("reason"));
				timeView.setText(item.getString("addtime_hum"));
				valueView.setText(item.getString("change_money"));
			}
		}
	}


	class ListHistoricalPointsAdapter extends BaseAdapter {
		/**
		 * The list passed to the constructor is stored as given, so callers share it with the
		 * adapter.
		 */
		private ArrayList<JSONObject> items;
		private Context context;

		public ListHistoricalPointsAdapter(Context context, ArrayList<JSONObject> data) {
			this.context = context;
			this.items = data;
		}

		/**
		 * Adds without notifying; loadHistory calls notifyDataSetChanged once after the whole
		 * page.
		 */
		public void AddJSONObject(JSONObject item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the list position as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DyIntegralView dyIntegralView;
			// Reuses a recycled row view when one is offered, else builds a new one.
			if (convertView == null) {
				dyIntegralView = new DyIntegralView(context);
			} else {
				dyIntegralView = (DyIntegralView) convertView;
			}
			try {
				dyIntegralView.SetInfo(items.get(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return dyIntegralView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		Line();
		Title(getResources().getString(R.string.dyjf));
		loadingView = (LoadingView)findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new ListHistoricalPointsAdapter(this, new ArrayList<JSONObject>());
		listView.setAdapter(adapter);
		footerView = new TextView(this);
		footerView.setText(getResources().getString(R.string.loding));
		footerView.setTextSize(16);
		footerView.setGravity(Gravity.CENTER);
		footerView.setTextColor(Color.parseColor("#999999"));
		listView.addFooterView(footerView);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44.0f, this));
		footerView.setLayoutParams(lp);
		// Member whose history is requested on every page.
		memberId = GetIntentData("id").toString();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer sits at position getCount(), so a page is requested only when the
				// footer is visible.
				if (view.getLastVisiblePosition() > adapter.getCount() - 1) {
					loadHistory();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Loads the first page immediately.
		loadHistory();
	}
}
