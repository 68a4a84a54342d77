/*
 * Shows a paged list of reports for the store named by the "id" intent extra and fetches the next
 * page from "get_store_report" each time the user scrolls the loading footer into view. Each
 * response is a JSON array whose last element holds paging info and whose earlier elements are
 * report rows. The rows are appended to the adapter and pageNumber advances. The footer is removed
 * on the last page or on an empty array, which ends further loading. ReportView renders each row
 * and picks its time field by status.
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

public class ReportsActivity extends BaseActivity {
	ListView listView;
	LoadingView loadingView;
	TextView footerView;
	int pageSize = 10;
	/**
	 * Next page to request, starting at 1; it advances only after a non-empty response parses.
	 */
	int pageNumber = 1;
	/** True while a page request is in flight; scroll events meanwhile request nothing. */
	boolean loading = false;
	String storeId = "";
	ListReportsAdapter adapter;

	public void loadNextPage() {
		if (loading) {
			return;
		}
		loading = true;
		loadingView.start();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", pageNumber + "");
		params.put("id", storeId);
		Default.PostServerInfo("get_store_report", params, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String jsonString) {
				// Cleared before parsing, so a failed or unparsable response still allows a retry
				// on the next scroll.
				loading = false;
				Object data = Default.CheckServerStatus(jsonString);
				if (data != null) {
					try {
						JSONArray reports = (JSONArray) data;
						if (reports.length() < 1) {
							loadingView.stop();
							listView.removeFooterView(footerView);
							return;
						}
						// Example: an array of 11 elements yields rows 0 to 9 and reads paging
						// info from element 10.
						JSONObject pageInfo = reports.getJSONObject(reports.length() - 1);
						for (int i = 0; i < reports.length() - 1; i++) {
							adapter.AddJSONObject(reports.getJSONObject(i));
						}
						if (isLastPage(pageInfo)) {
							listView.removeFooterView(footerView);
						}
						pageNumber++;
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				loadingView.stop();
			}
		});
	}

	/**
	 * Both values arrive as strings and are parsed; page "3" with total_page "3" ends paging, and
	 * so does any page above the total.
	 */
	public boolean isLastPage(JSONObject data) throws JSONException {
		int page = Integer.parseInt(data.getString("page"));
		int max = Integer.parseInt(data.getString("total_page"));
		return page >= max;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		Title(getResources().getString(R.string.lsbb));
		Line();
		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new ListReportsAdapter(this, new ArrayList<JSONObject>());
		listView.setAdapter(adapter);
		footerView = new TextView(this);
		footerView.setText(getResources().getString(R.string.loding));
		footerView.setTextSize(16);
		footerView.setGravity(Gravity.CENTER);
		footerView.setTextColor(Color.parseColor("#999999"));
		// The footer sits at list position adapter.getCount(), after all rows.
		listView.addFooterView(footerView);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44, this));
		footerView.setLayoutParams(p);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 10 rows the footer is position 10, so a last visible position of
				// 10 (> 9) loads more. This runs on scroll-state changes only, and once the footer
				// is removed the condition can no longer hold.
				if (view.getLastVisiblePosition() > adapter.getCount() - 1) {
					loadNextPage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// The extra's string form becomes the id sent with every page request.
		storeId = GetIntentData("id").toString();
		loadNextPage();
	}


	class ListReportsAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<JSONObject> items;

		public void AddJSONObject(JSONObject object) {
			items.add(object);
		}

		public ListReportsAdapter(Context context, ArrayList<JSONObject> item) {
			super();
			this.context = context;
			this.items = item;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReportView v;
			// Reuses a recycled row view when one is given, otherwise inflates a new ReportView.
			if (convertView == null) {
				v = new ReportView(context);
			} else {
				v = (ReportView) convertView;
			}
			try {
				v.SetInfo(items.get(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	class ReportView extends BaseView {
		TextView contentView;
		TextView timeView;

		public ReportView(Context context) {
			super(context);
			contentView = (TextView) findViewById(R.id.content);
			timeView = (TextView) findViewById(R.id.time);
		}


		public void SetInfo(JSONObject jsonObject) throws JSONException {
			String status = "";
			String time = "";
			// Status "2" shows last_modified, "1" shows evaluattime, and any other status shows
			// createtime; each uses its own label string.
			if (jsonObject.getString("status").equals("2")) {
				status = getResources().getString(R.string.gb);
				time = jsonObject.getString("last_modified");
			} else if (jsonObject.getString("status").equals("1")) {
				status = getResources().getString(R.string.complete);
				time = jsonObject.getString("evaluattime");
			} else {
				status = getResources().getString(R.string.ddyz);
				time = jsonObject.getString("createtime");
			}
			// Builds one line from pam_mobile, order_id and the chosen status, with resource
			// strings between them.
			contentView.setText(getResources().getString(R.string.yh) + jsonObject.getString("pam_mobile") + getResources().getString(R.string.de) + jsonObject.getString("order_id") + getResources().getString(R.string.dds) + status);
			timeView.setText(time);
		}
	}
}
