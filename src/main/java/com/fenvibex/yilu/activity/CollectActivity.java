/*
 * Shows the user's favorite goods as a paged list. Each request posts the current page number,
 * appends the returned goods to a GoodsAdapter and advances the page. The "loading" footer is
 * removed once the server's page index reaches maxpage. A scroll-state change fetches the next
 * page when the footer is visible, and the loading flag allows only one request at a time.
 * removeFavorite asks for confirmation, posts the delete and then drops the item from the adapter.
 */
package com.fenvibex.yilu.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.GoodsAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity {

	GoodsAdapter adapter;
	ListView listView;

	LoadingView loadingView;
	TextView footerView;
	TextView tipsLabel;
	int pageSize = 10;
	/**
	 * Next page to request; starts at 1 and is incremented after each parsed response.
	 */
	int currentPage = 1;
	/** True while a page request is in flight; scroll events meanwhile request nothing. */
	boolean loading = false;

	public void loadFavorites(){
		if (loading) return;
		loading = true;
		tipsLabel.setVisibility(View.GONE);
		loadingView.start();
		HashMap<String,String> params = new HashMap<>();
		params.put("page", currentPage + "");
		Default.PostServerInfo("m_user_get_favorite", params, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String response) {
				
				// Cleared as soon as a response arrives, so a later parse error does not block
				// further loads.
				loading = false;
				Object data = Default.CheckServerStatus(response);
				if(data != null){
					try {
						JSONArray items = (JSONArray)data;
						// A one-element array on page 1 holds only the paging object, meaning no
						// favorites, so the empty tip is shown.
						if(items.length() == 1 && currentPage == 1) tipsLabel.setVisibility(View.VISIBLE);
						// The last element carries the paging info
						JSONObject indexObject = items.getJSONObject(items.length() - 1);
						// The last element is skipped because it is paging info: for 11 elements,
						// 10 goods are added.
						for(int i=0;i < (items.length() - 1);i++){
							
							JSONObject item = items.getJSONObject(i);
							HashMap<String, String> goods = new HashMap<>();
							goods.put("id", item.getString("goods_id"));
							goods.put("name", item.getString("goods_name"));
							goods.put("money", item.getString("goods_price"));
							goods.put("gx", "");
							goods.put("extend4", "0");
							goods.put("extend5", item.getString("extend5"));
							goods.put("image", item.getString("pic1"));
							// Keeps the favorite record id apart from the goods id stored under
							// "id".
							goods.put("deleteid", item.getString("id"));
							goods.put("no_gx", "");
							adapter.addItem(goods);
						}
						// Once the footer is gone, the last visible position can no longer exceed
						// the last item, so the scroll listener stops requesting pages.
						if(isLastPage(indexObject)) listView.removeFooterView(footerView);
						currentPage++;
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null server result shows the tip label, and the page number is not
					// advanced.
					tipsLabel.setVisibility(View.VISIBLE);
				}
				loadingView.stop();
			}
		});
	}
	
	public void removeFavorite(final String id){
		DialogUtils.showChoiceDialog(Default.AppName
				, getResources().getString(R.string.qdsc), new String[] {getResources().getString(R.string.sure), getResources().getString(R.string.cancel) }
		, CollectActivity.this, new DialogUtils.ChoiceCallback() {
			@Override
			public void Back(int entry) {
				// Entry 0 is the confirm button; cancel does nothing.
				if (entry == 0) {
					Default.PostServerInfo("m_user_delete_favorite", "id", id, new ServerInfo.JsonObjectCallback() {
						@Override
						public void OnJsonObject(String response) {
							Object data = Default.CheckServerStatus(response);
							// The row is removed locally only when the server returns a non-null
							// result.
							if(data != null){
								adapter.removeItem(id);
							}
						}
					});
				}
			}
		});
	}
	
	public boolean isLastPage(JSONObject indexObject) throws JSONException{
		// Both values arrive as strings and are parsed as ints: index "3" with maxpage "3" is the
		// last page, index "2" with maxpage "3" is not.
		if(Integer.parseInt(indexObject.getString("index")) >= Integer.parseInt(indexObject.getString("maxpage"))){
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		Line();
		Title(getResources().getString(R.string.wdsc));
		tipsLabel = (TextView)findViewById(R.id.lab_tips);
		listView = (ListView) findViewById(R.id.list_view);
		loadingView = (LoadingView)findViewById(R.id.loading);
		footerView = new TextView(this);
		footerView.setText(getResources().getString(R.string.loding));
		footerView.setTextSize(16);
		footerView.setGravity(Gravity.CENTER);
		footerView.setTextColor(Color.parseColor("#999999"));
		// Added before setAdapter; on older Android versions footers can only be added before an
		// adapter is set.
		listView.addFooterView(footerView);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44.0f, this));
		footerView.setLayoutParams(lp);
		
		adapter = new GoodsAdapter(this, new ArrayList<HashMap<String, String>>(), 1, 2);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer sits at position getCount(), so this is true only when it is visible.
				// With 10 items the footer is position 10, and 10 > 9 triggers a load.
				if (view.getLastVisiblePosition() > adapter.getCount() - 1) {
					loadFavorites();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		// Loads the first page right away.
		loadFavorites();
	}
}
