/*
 * Builds the home screen list from one server request. RefreshView fetches three data blocks and
 * rebuilds all_childview as ordered row items: banner, a SecondView row, an optional ThridView
 * row, a FourthView row, then product rows in pairs. It then hands them to a new HomeChildAdapter.
 * After each load it starts three separate lookups, and each writes a boolean flag into the
 * SecondView item's JSON object. Pulling the drop-down view also calls RefreshView.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.adapter.HomeChildAdapter;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.control.ChildViewItem;
import com.fenvibex.yilu.control.ScrollChangeListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeView extends BaseView {
	ExtendListView main_view;
	DropDownView dropDownView;
	LoadingView loading;
	public TextView city;
	HomeChildAdapter adapter;
	ArrayList<ChildViewItem> all_childview = new ArrayList<ChildViewItem>();
	UIScrollView scrollView;
	public boolean isfirstload = true;// 是否第一次加载
	/**
	 * Member id cached after the first successful login-info lookup; later calls reuse it and skip
	 * that request.
	 */
	String member_id = null;

	public HomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateView();
	}

	public HomeView(Context context) {
		super(context);
		CreateView();
	}

	public void ChangeDistributionSystem() {
		new Handler() {
			public void handleMessage(Message msg) {
			}
		};
		// Both network requests run on a new background thread.
		new Thread() {
			public void run() {
				try {
					if (member_id == null) {
						JSONObject login_info = (JSONObject) Default
								.CheckServerStatusNoMessageBox(Default
										.PostServerInfo(
												"m_user_get_login_info",
												new HashMap<String, String>()));
						if (login_info != null)
							member_id = login_info.getString("member_id");
					}
					// When no member id could be found, the flag is left unchanged.
					if (member_id == null)
						return;
					String resultStr1 = ServerInfo
							.GetString(Default.MainURL
									+ "index.php?moudle=plugin&control=app&method=call&plugin_name=distribution&func=main_show_new_account&member_id="
									+ member_id);
					String resultStr2 = ServerInfo
							.GetString(Default.MainURL
									+ "index.php?moudle=plugin&control=app&method=call&plugin_name=distribution&func=main_show_new_order&member_id="
									+ member_id);

					JSONObject result1 = (JSONObject) Default
							.GetJson(resultStr1);
					JSONObject result2 = (JSONObject) Default
							.GetJson(resultStr2);
					if (result1 == null || result2 == null)
						return;
					// Either endpoint reporting status "1" sets the flag; for example "0" and "1"
					// give true. A missing status key throws and is caught below.
					boolean state = "1".equals(result1.getString("status"))
							|| "1".equals(result2.getString("status"));
					// RefreshView adds the banner item first and the SecondView item second, so
					// index 1 holds the flags object.
					if (all_childview.size() > 0) {
						all_childview.get(1).objects[0].put(
								"distributionsystem", state);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

	public void ChangeMessageState() {
		String url = "m_user_message_unread";
		Default.PostServerInfo(url, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String json) {
				JSONObject jsonObject = (JSONObject) Default
						.CheckServerStatusNoMessageBox(json);
				if (jsonObject != null) {
					int new_msg = 0;
					int new_sysmsg = 0;
					try {
						new_msg = Integer
								.parseInt(jsonObject.getString("new_msg"));
						new_sysmsg = Integer.parseInt(jsonObject
								.getString("new_sysmsg"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Counts that fail to parse stay 0. For example, new_msg 0 and new_sysmsg 2
					// give true without consulting local storage.
					boolean hasmessage = new_msg > 0 || new_sysmsg > 0;
					if (!hasmessage) {// 如果没有新消息，根据本地是否有离线消息，显示红点
						String offlineValue = AppStorage.getSetting(
								"havanewpushmessage", GetBaseActivity());
						if (offlineValue != null && "true".equals(offlineValue)) {
							hasmessage = true;
						} else {
							hasmessage = false;
						}
					}
					try {
						if (all_childview.size() > 0) {
							all_childview.get(1).objects[0].put("messagestate",
									hasmessage);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// RefreshView creates the adapter before calling this method, so it exists
					// here.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void ChangeOrderState() {
		String url = "m_user_order_count";
		Default.PostServerInfo(url, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String json) {
				JSONObject jsonObject = (JSONObject) Default
						.CheckServerStatusNoMessageBox(json);
				if (jsonObject != null) {
					try {
						int shiped = Integer.parseInt(jsonObject
								.getString("shiped"));// 待收货
						int evaluat = Integer.parseInt(jsonObject
								.getString("evaluat"));// 待评价
						// True when anything awaits receipt or review; for example, shiped 0 and
						// evaluat 1 give true.
						boolean hasorder = shiped > 0 || evaluat > 0;
						if (all_childview.size() > 0) {
							all_childview.get(1).objects[0].put("order", hasorder);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Each row item records as its position the list size at the moment it is added, so positions
	 * follow call order.
	 */
	public void CreateFirstView(JSONArray array) throws JSONException {
		JSONObject[] objs = new JSONObject[array.length()];
		for (int i = 0, c = objs.length; i < c; i++) {
			objs[i] = array.getJSONObject(i);
		}
		all_childview.add(new ChildViewItem(objs, FirstView.class,
				all_childview.size()));
	}

	public void CreateSecondView() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("messagestate", false);
			obj.put("distributionsystem", false);
			obj.put("order", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		all_childview
				.add(new ChildViewItem(obj, SecondView.class, all_childview
						.size()));
	}

	public void CreateFourthView() {
		all_childview.add(new ChildViewItem(FourthView.class, all_childview
				.size()));
	}

	public void CreateListView(JSONArray array) throws JSONException {
		// Products are paired two per row: 5 items give rows (0,1) and (2,3), plus a single-item
		// row for 4.
		for (int i = 0; i < array.length(); i += 2) {
			if (array.length() > i + 1) {
				all_childview.add(new ChildViewItem(new JSONObject[] { array.getJSONObject(i), array.getJSONObject(i + 1) },
						ListHomeDoubleView.class, all_childview.size()));
			} else {
				all_childview.add(new ChildViewItem(array.getJSONObject(i),
						ListHomeDoubleView.class, all_childview.size()));
			}
		}
	}

	public void CreateThridView(JSONArray array) throws JSONException {
		// An empty array adds no row, so the items after it sit one position earlier.
		if (array.length() > 0) {
			JSONObject[] objs = new JSONObject[array.length()];
			for (int i = 0, c = objs.length; i < c; i++) {
				objs[i] = array.getJSONObject(i);
			}
			all_childview.add(new ChildViewItem(objs, ThridView.class,
					all_childview.size()));
		}
	}

	public void CreateView() {
		city = (TextView) findViewById(R.id.city);
		main_view = (ExtendListView) findViewById(R.id.uiscrollView_main_view);
		loading = (LoadingView) findViewById(R.id.loading);
		dropDownView = (DropDownView) findViewById(R.id.dropdown_view);
		scrollView = (UIScrollView) findViewById(R.id.uiscrollview);

		scrollView.setScrollChange(new ScrollChangeListener() {
			public void onScrollChanged(int currentY) {
				dropDownView.ChangeValue(currentY);
			}

			// When the drop-down view accepts the end position, the top and bottom views are
			// restored 300 ms later. A background thread sleeps, then posts to the handler, which
			// runs on the thread that created it.
			public boolean onScrollEnd(int currentY) {
				final Handler finsh = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						scrollView.RecoverTopBottomView();
					}
				};
				if (dropDownView.ChangeEndValue(currentY)) {
					new Thread() {
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message mess = new Message();
							finsh.sendMessage(mess);
						};
					}.start();
					return true;
				} else {
					return false;
				}
			}
		});

		dropDownView.addRefreshTarget(new DropDownView.DropDownViewRefresh() {
			@Override
			public void onRefresh() {
				RefreshView();
			}
		});

		// The first load starts as soon as the child views are found.
		RefreshView();
	}

	public void RefreshView() {
		// Returns at once while the loading view reports it is running, so a second request does
		// not overlap the first.
		if (loading.isRun())
			return;
		Default.PostServerInfo("block_get_data_array", "md5value",
				"1477989204,1477989444,1477992506",
				new ServerInfo.JsonObjectCallback() {
					@Override
					public void OnJsonObject(String json) {
						Object jb = Default.CheckServerStatus(json);
						if (jb != null) {
							// When the activity's CheckServerInfo returns true, the loading view
							// stops and the current rows stay unchanged.
							if (GetBaseActivity().CheckServerInfo("homeview",
									jb)) {
								loading.stop();
								return;
							}
							all_childview.clear();
							JSONObject jo = (JSONObject) jb;
							try {
								CreateFirstView(jo
										.getJSONArray("1477989204"));
								CreateSecondView();
								CreateThridView(jo
										.getJSONArray("1477992506"));
								CreateFourthView();
								CreateListView(jo
										.getJSONArray("1477989444"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Also reached when the status check returns null; the adapter is then
						// rebuilt from the list as it already stands.
						loading.stop();
						adapter = new HomeChildAdapter(getContext(),
								all_childview);
						main_view.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						// The flag lookups start only after the adapter exists, because
						// ChangeMessageState calls its notifyDataSetChanged.
						ChangeMessageState();
						ChangeDistributionSystem();
						ChangeOrderState();
						// The hosting activity must be a MainActivity, or this cast throws.
						MainActivity act = (MainActivity) GetBaseActivity();
						act.HomeViewLoadOver();
					}
				});
	}

	public void UpdateView() {
		scrollView.setVerticalOffset(-Default.dip2px(55,getContext()));
	}
}
