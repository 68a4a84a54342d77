/*
 * Shows the user's orders in a paged list that loads one page per server request, with
 * pull-to-refresh and more loading as the list is scrolled. The constructor wires the adapter,
 * footer and listeners and then calls LoadInfo, which checks the login before GetServerData posts
 * the current pageindex. Each accepted reply appends its orders to the adapter and advances
 * pageindex, and Fresh empties the adapter and sets pageindex back to 1. The is_loading flag and
 * the page captured with each request keep replies from overlapping with one another and with
 * refreshes.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.adapter.OrderAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OrderView extends BaseView {
	/**
	 * Next page to request, starting at 1; it goes up by one after each reply whose array parses,
	 * and Fresh sets it back to 1.
	 */
	public int pageindex = 1;
	private SwipeRefreshLayout srl = null;
	boolean is_loading = false;
	ListView listView;
	public OrderAdapter allOrderAdapter;
	/**
	 * Field initializers run after super(context) returns, so this cast reads the base activity
	 * before the constructor body uses parentactivity.
	 */
	MainActivity parentactivity = (MainActivity) GetBaseActivity();
	TextView footertextView;
	LoadingView loading;
	TextView lab_tips;

	public OrderView(Context context) {
		super(context);
		allOrderAdapter = new OrderAdapter(parentactivity,
				new ArrayList<>());
		listView = (ListView) this.findViewById(R.id.list_view);
		loading = (LoadingView) this.findViewById(R.id.loading);
		lab_tips = (TextView) this.findViewById(R.id.lab_tips);
		listView.setAdapter(allOrderAdapter);
		// The footer is built in code and attached only when a first page starts loading; it shows
		// the loading text below the orders until the last page arrives.
		footertextView = new TextView(parentactivity);
		footertextView.setText(getResources().getString(R.string.loding));
		footertextView.setTextSize(16);
		footertextView.setGravity(Gravity.CENTER);
		footertextView.setTextColor(Color.parseColor("#999999"));
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				Default.dip2px(44, parentactivity));
		footertextView.setLayoutParams(lp);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Fires on every scroll state change. The attached footer counts as a list
				// position, so bringing it into view requests another page; e.g. 10 orders plus
				// footer, last visible position 10, gives 11 > 10.
				if (arg0.getLastVisiblePosition() + 1 > allOrderAdapter.orders
						.size()) {
					GetServerData();
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}

		});
		srl = (SwipeRefreshLayout) this.findViewById(R.id.srl);
		srl.setColorSchemeResources(android.R.color.holo_orange_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_orange_light);
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Fresh();
			}
		});
		// The first load starts from the constructor.
		LoadInfo();
	}

	public void Fresh() {
		allOrderAdapter.clearOrders();
		allOrderAdapter.notifyDataSetChanged();
		// A reply still in flight for a later page no longer matches pageindex and is dropped by
		// its callback. That callback then calls LoadInfo again, because this LoadInfo call is
		// ignored while is_loading is set.
		pageindex = 1;
		LoadInfo();
	}

	public void GetServerData() {
		// is_loading allows one request at a time. It is cleared when the reply arrives.
		if (!is_loading) {
			if (pageindex == 1) {
				// After a refresh the footer of the last load may still be attached.
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footertextView);
				footertextView.setVisibility(VISIBLE);
			} else {
				loading.start();
			}
			is_loading = true;
			// The page this request asked for, kept so the callback can tell whether pageindex
			// moved in the meantime.
			final int page = pageindex;
			HashMap<String, String> request = new HashMap<String, String>();
			request.put("page", pageindex + "");
			Default.PostServerInfo("m_user_get_order", request,
					new ServerInfo.JsonObjectCallback() {

						@Override
						public void OnJsonObject(String string) {
							// A refresh came while this page loaded: the reply is dropped and the
							// first page loads.
							if (page != pageindex) {
								loading.stop();
								is_loading = false;
								LoadInfo();
								return;
							}
							JSONArray jsonarray = (JSONArray) Default
									.CheckServerStatus(string);
							// A null result skips the parsing and shows the tips label.
							if (jsonarray != null) {
								try {
									// An array of length 1 holds only the paging object, so on the
									// first page the user has no orders and lab_tips is shown.
									if (jsonarray.length() == 1
											&& pageindex == 1) {
										lab_tips.setVisibility(VISIBLE);
									} else {
										lab_tips.setVisibility(GONE);
									}
									// the last element holds the paging info
									JSONObject paging = jsonarray
											.getJSONObject(jsonarray.length() - 1);
									for (int j = 0; j < jsonarray.length() - 1; j++) {
										JSONObject jsonobject = jsonarray
												.getJSONObject(j);
										allOrderAdapter.addOrder(jsonobject);
									}
									// Removing the footer on the last page also stops further
									// requests. Without it the last visible position is at most
									// the order count minus 1, so the scroll check no longer
									// passes.
									if (isEnd(paging)) {
										try {
											listView.removeFooterView(footertextView);
										} catch (Exception e) {
											footertextView.setVisibility(GONE);
										}
									}
									pageindex++;
									allOrderAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									footertextView.setVisibility(GONE);
									lab_tips.setVisibility(VISIBLE);
									e.printStackTrace();
								}
							} else {
								footertextView.setVisibility(GONE);
								lab_tips.setVisibility(VISIBLE);
							}
							// Runs after both success and failure. It ends the pull-to-refresh
							// spinner and the loader and lets the next request through.
							srl.setRefreshing(false);
							loading.stop();
							is_loading = false;
						}
					});
		}
	}

	public void LoadInfo() {
		lab_tips.setVisibility(GONE);
		GetBaseActivity().CheckUserIsLogin(false, new BaseActivity.BackCallback() {

			@Override
			public void OnBack(boolean success) {
				// Loads only when the login check reports success; otherwise nothing is requested.
				if (success)
					GetServerData();
			}
		});
	}

	/**
	 * Compares index and maxpage as integers; e.g. "3" and "3" give true, "2" and "3" give false.
	 * A non-numeric value throws NumberFormatException, which is not a JSONException.
	 */
	public boolean isEnd(JSONObject paging) throws JSONException {
		if (Integer.parseInt(paging.getString("index")) < Integer
				.parseInt(paging.getString("maxpage")))
			return false;
		else {
			return true;
		}
	}
}
