/*
 * Shows a paged message list with three tabs: tab 0 holds locally cached push messages, tab 1
 * system notices and tab 2 user messages, the last two fetched from the server. onCreate marks
 * both server message kinds as read, adds a "loading" footer, installs the adapter and loads page
 * 1 of tab 1. After that, scrolling onto the footer or switching tabs in btn_list_click calls
 * loadMessages. loadMessages, its callbacks and the tab handler share tabType, pageNumber and
 * loading. In each server reply the last array element holds paging info and the elements before
 * it are messages; isLastPage on that element decides when the footer is removed, which stops
 * further scroll loads.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.LoadingView;
import com.fenvibex.yilu.view.MessageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

	TextView tipsLabel;

	ListView listView;
	LoadingView loadingView;

	/**
	 * 0 is the cache tab, 1 system notices and 2 user messages. It starts at 1 and is later parsed
	 * from the tag of the tab button.
	 */
	int tabType = 1;

	MessageAdapter adapter;

	int pageSize = 10;
	/**
	 * The 1-based page to request next. It advances only after a server page is parsed, and
	 * btn_list_click resets it to 1.
	 */
	int pageNumber = 1;
	/**
	 * While this footer is attached, scrolling it into view loads the next page. Removing it marks
	 * the last page.
	 */
	TextView footerView;
	/** True while a server page request is in flight; scroll and tab triggers meanwhile wait for it. */
	boolean loading = false;

	/**
	 * Appends to the adapter without clearing it. Callers clear it and reset pageNumber when
	 * switching tabs; a reply for a tab or page no longer current loads the current one instead.
	 */
	public void loadMessages() {
		tipsLabel.setVisibility(View.GONE);
		if (loading) {
			return;
		}
		loadingView.start();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", pageNumber + "");
		// Records which tab and page this request is for, so the callbacks can tell whether a tab
		// switch happened while it was in flight.
		final int sentTab = tabType, sentPage = pageNumber;

		// The cache tab loads synchronously in one pass without setting the loading flag, and it
		// has no further pages.
		if (tabType == 0) {
			// 获取本地缓存
			try {
				JSONArray messages = Default.GetPushMessage();
				// Walks the cached array from last to first, so the list shows it in reverse of
				// its stored order. Both the push URL and the id come from "url".
				for (int i = messages.length() - 1; i >= 0; i--) {
					JSONObject message = messages.getJSONObject(i);
					HashMap<String, String> newMessageInfo = new HashMap<String, String>();
					newMessageInfo.put("pushurl", message.getString("url"));
					newMessageInfo.put("id", message.getString("url"));
					newMessageInfo.put("name", message.getString("content"));
					newMessageInfo
							.put("content", message.getString("content"));
					newMessageInfo.put("contentid", message.has("contentid") ? message.getString("contentid"): "");
					newMessageInfo.put("time", message.getString("time"));
					newMessageInfo.put("nowindex", tabType + "");
					adapter.addItem(newMessageInfo);
				}

				// The whole cache is already shown, so the footer is removed and scrolling
				// triggers no further loads.
				listView.removeFooterView(footerView);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			loadingView.stop();
		} else if (tabType == 1) {
			// 系统通知
			loading = true;
			Default.PostServerInfo("m_user_get_sysmsg", params,
					new ServerInfo.JsonObjectCallback() {
						@Override
						public void OnJsonObject(String result) {
							loading = false;
							// Example: page 1 of tab 1 is in flight and the user switches to tab
							// 2. btn_list_click's loadMessages returns early because loading is
							// true. When this reply arrives, sentTab 1 differs from 2, so the
							// reply is discarded and page 1 of tab 2 is requested instead.
							if (sentTab != tabType || sentPage != pageNumber) {
								loadMessages();
								return;
							}
							// A null payload, or one that prints as [], counts as no messages and
							// shows the tips label.
							Object json = Default.CheckServerStatus(result);

							if (json != null && !json.toString().equals("[]")) {
								try {

									JSONArray messages = (JSONArray) json;

									// A single element on page 1 means only the paging info came
									// back, so there are no messages to show.
									if (messages.length() == 1
											&& pageNumber == 1) {
										tipsLabel.setVisibility(View.VISIBLE);
									}

									// The last element holds the paging info, so the loop below
									// stops one short of it.
									JSONObject pageInfo = messages
											.getJSONObject(messages.length() - 1);

									for (int i = 0; i < messages.length() - 1; i++) {
										JSONObject message = messages
												.getJSONObject(i);
										HashMap<String, String> newMessageInfo = new HashMap<String, String>();
										newMessageInfo.put("id",
												message.getString("msg_id"));
										newMessageInfo
												.put("name", message
														.getString("from_username"));
										newMessageInfo.put("content",
												message.getString("subject"));
										newMessageInfo.put("time",
												message.getString("createtime"));
										newMessageInfo.put("contentid", "");
										newMessageInfo.put("nowindex", tabType
												+ "");
										adapter.addItem(newMessageInfo);
									}

									// Advances pageNumber only when the page parsed. After a
									// JSONException the page number stays the same and loading is
									// already false, so the next scroll retries the same page.
									if (isLastPage(pageInfo)) {
										listView.removeFooterView(footerView);
									}

									// 分页处理
									pageNumber++;
									adapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								tipsLabel.setVisibility(View.VISIBLE);
							}
							loadingView.stop();
						}
					});
		} else if (tabType == 2) {
			// 用户消息
			loading = true;
			// Same handling as tab 1, but the name comes from "username" and the time from
			// "dateline".
			Default.PostServerInfo("m_user_get_message", params,
					new ServerInfo.JsonObjectCallback() {
						@Override
						public void OnJsonObject(String result) {
							loading = false;
							if (sentTab != tabType || sentPage != pageNumber) {
								loadMessages();
								return;
							}
							Object json = Default.CheckServerStatus(result);

							if (json != null && !json.toString().equals("[]")) {
								try {
									JSONArray messages = (JSONArray) json;

									if (messages.length() == 1
											&& pageNumber == 1) {
										tipsLabel.setVisibility(View.VISIBLE);
									}

									JSONObject pageInfo = messages
											.getJSONObject(messages.length() - 1);

									for (int i = 0; i < messages.length() - 1; i++) {
										JSONObject message = messages
												.getJSONObject(i);
										HashMap<String, String> newMessageInfo = new HashMap<String, String>();
										newMessageInfo.put("id",
												message.getString("msg_id"));
										newMessageInfo.put("name",
												message.getString("username"));
										newMessageInfo.put("content",
												message.getString("subject"));
										newMessageInfo.put("time",
												message.getString("dateline"));
										newMessageInfo.put("nowindex", tabType
												+ "");
										newMessageInfo.put("contentid", "");
										adapter.addItem(newMessageInfo);
									}

									if (isLastPage(pageInfo)) {
										listView.removeFooterView(footerView);
									}

									// 分页处理
									pageNumber++;
									adapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								tipsLabel.setVisibility(View.VISIBLE);
							}
							loadingView.stop();
						}
					});
		}
	}

	/**
	 * Compares the numeric "index" and "maxpage" strings. For example, index 3 with maxpage 3
	 * returns true and index 2 with maxpage 3 returns false.
	 */
	public boolean isLastPage(JSONObject pageInfo) throws JSONException {
		return Integer.parseInt(pageInfo.getString("index")) >= Integer
				.parseInt(pageInfo.getString("maxpage"));
	}

	public void btn_list_click(View view) {
		for (int i = 1; i <= 3; i++) {
			// Greys out btn_list1 to btn_list3, looked up by name, before the tapped button is
			// highlighted.
			Button b = (Button) findViewById("btn_list" + i);
			b.setTextColor(getResources().getColor(R.color.gry));
		}

		Button b = (Button) view;
		b.setTextColor(getResources().getColor(R.color.yellow));

		// The button's tag must parse as an integer; values other than 0, 1 or 2 make loadMessages
		// request nothing.
		this.tabType = Integer.parseInt(b.getTag().toString());

		adapter.clear();
		adapter.notifyDataSetChanged();
		pageNumber = 1;

		// Re-attaches the footer only if a previous last page or the cache tab removed it, so it
		// is never added twice.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footerView);
		}

		listView.scrollTo(0, 0);

		loadMessages();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Back();

		this.Title(getResources().getString(R.string.ggxx));
		this.Line();

		// Marks both server message kinds as read; the replies are ignored.
		Default.PostServerInfo("m_user_sysmsg_readall",
				new ServerInfo.JsonObjectCallback() {
					@Override
					public void OnJsonObject(String result) {

					}
				});

		Default.PostServerInfo("m_user_message_readall",
				new ServerInfo.JsonObjectCallback() {
					@Override
					public void OnJsonObject(String result) {

					}
				});

		tipsLabel = (TextView) findViewById(R.id.lab_tips);

		listView = (ListView) findViewById(R.id.list_view);
		loadingView = (LoadingView) findViewById(R.id.loading);

		footerView = new TextView(this);
		footerView.setText(getResources().getString(R.string.loding));
		footerView.setTextSize(16);
		footerView.setGravity(Gravity.CENTER);
		footerView.setTextColor(Color.parseColor("#999999"));
		// 44 dp high, converted to pixels for this screen.
		AbsListView.LayoutParams lps = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				Default.dip2px(44, this));
		footerView.setLayoutParams(lps);
		listView.addFooterView(footerView);

		adapter = new MessageAdapter(this, new ArrayList<HashMap<String, String>>());
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Positions count the items first and then the footer. With 10 items the footer is
				// at position 10, so a last visible position of 10 is greater than 9 and starts a
				// load. Once the footer is gone the maximum is 9, so nothing loads. Repeated state
				// changes are stopped by the loading flag.
				if (view.getLastVisiblePosition() > adapter.getCount() - 1) {
					loadMessages();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		loadMessages();
	}

	/**
	 * Keeps the list it is given and changes it in place through addItem and clear.
	 */
	class MessageAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, String>> items;
		private Context context;

		public MessageAdapter(Context context,
				ArrayList<HashMap<String, String>> items) {
			this.context = context;
			this.items = items;
		}

		public void clear() {
			items.clear();
		}

		public void addItem(HashMap<String, String> anItem) {
			this.items.add(anItem);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled MessageView when one is passed in and fills it with the message map
		 * for this row.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			MessageView msgView;
			if (view == null) {
				msgView = new MessageView(context);
			} else {
				msgView = (MessageView) view;
			}

			msgView.SetInfo(items.get(position));
			return msgView;
		}
	}
}
