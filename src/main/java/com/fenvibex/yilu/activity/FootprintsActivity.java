/*
 * Shows the user's browsing history as a paged goods list and lets entries be deleted.
 * loadFootprints posts the current page number, appends the returned goods to the adapter and
 * advances pageIndex. The scroll listener calls it again whenever the footer row comes into view.
 * The loading flag allows one request at a time, and the footer is removed once the server reports
 * the last page, which also stops further loads. deleteFootprint asks for confirmation, deletes
 * the entry on the server and, on success, removes it from the adapter.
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

public class FootprintsActivity extends BaseActivity {

    ListView listView;
    LoadingView loadingView;
    TextView tipsLabel;
    /**
     * Footer row shown while more pages may exist. Its presence is what lets the scroll check ask
     * for the next page.
     */
    TextView loadingFooter;

    GoodsAdapter footprintAdapter;
    int pageSize = 10;
    /**
     * Next page to request, starting at 1. It advances only after a page has been parsed.
     */
    int pageIndex = 1;
    /** True while a page request is in flight; scroll events meanwhile request nothing. */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Line();
        Title(getResources().getString(R.string.wdzj));
        listView = (ListView) findViewById(R.id.list_view);
        loadingView = (LoadingView) findViewById(R.id.loading);
        tipsLabel = (TextView) findViewById(R.id.lab_tips);
        //初始化列表底部栏
        loadingFooter = new TextView(this);
        loadingFooter.setText(getResources().getString(R.string.loding));
        loadingFooter.setTextSize(16);
        loadingFooter.setGravity(Gravity.CENTER);
        loadingFooter.setTextColor(Color.parseColor("#999999"));
        listView.addFooterView(loadingFooter);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44, this));
        loadingFooter.setLayoutParams(params);
        //初始化浏览记录列表
        footprintAdapter = new GoodsAdapter(FootprintsActivity.this, new ArrayList<HashMap<String, String>>(), 1, 1);
        listView.setAdapter(footprintAdapter);
        //滚动到底部时加载更多浏览记录
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                int lastItemPosition = absListView.getLastVisiblePosition();
                // The footer sits at position getCount(). With 10 items, a last visible position
                // of 10 means the footer is on screen, so the next page is requested. Once the
                // footer is removed the position can reach at most 9, so loading stops.
                if (lastItemPosition > footprintAdapter.getCount() - 1) {
                    loadFootprints();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        loadFootprints();
    }

    //region 读取/展示浏览记录

    //加载浏览记录
    public void loadFootprints() {
        if (loading) {
            return;
        }
        loading = true;
        tipsLabel.setVisibility(View.GONE);
        loadingView.start();
        HashMap<String, String> paramsHashMap = new HashMap<String, String>();
        paramsHashMap.put("page", pageIndex + "");
        Default.PostServerInfo("m_user_get_footprint", paramsHashMap, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                // Cleared first so that a failed or empty response still allows a later retry.
                loading = false;
                Object res = Default.CheckServerStatus(data);
                JSONArray array = null;
                // The server answers with an array whose last element is paging info and whose
                // other elements are goods. A null result or an empty array shows the empty tip
                // instead.
                if (res != null && !res.toString().equals("[]")) {
                    try {
                        array = (JSONArray) res;
                        // A length of 1 on the first page means only the paging object came back,
                        // so there is no history to show.
                        if (array.length() == 1 && pageIndex == 1) {
                            tipsLabel.setVisibility(View.VISIBLE);
                        }
                        JSONObject pageObject = array.getJSONObject(array.length() - 1);
                        for (int i = 0; i < array.length() - 1; i++) {
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> goods = new HashMap<String, String>();
                            goods.put("id", object.getString("goods_id"));
                            goods.put("name", object.getString("goods_name"));
                            goods.put("money", object.getString("goods_price"));

                            // These are the fields the goods adapter reads. gx, extend4 and no_gx
                            // get fixed values, and deleteid holds the footprint record id rather
                            // than the goods id.
                            goods.put("gx", "");
                            goods.put("extend4", "0");
                            goods.put("extend5", object.getString("extend5"));
                            goods.put("image", object.getString("pic1"));
                            goods.put("deleteid", object.getString("id"));
                            goods.put("no_gx", "");

                            footprintAdapter.addItem(goods);
                        }
                        // Removing the footer on the last page also stops further loads through
                        // the scroll check.
                        if (isLastPage(pageObject)) {
                            listView.removeFooterView(loadingFooter);
                        }
                        pageIndex++;
                        footprintAdapter.notifyDataSetChanged();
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

    //判断是否为最后一页
    public boolean isLastPage(JSONObject pageObject) throws JSONException {
        // Both values arrive as strings; index 3 with maxpage 3 counts as the last page. A
        // non-numeric value throws NumberFormatException rather than JSONException.
        int index = Integer.parseInt(pageObject.getString("index"));
        int maxPage = Integer.parseInt(pageObject.getString("maxpage"));
        if (index >= maxPage) {
            return true;
        } else {
            return false;
        }
    }

    //endregion

    //region 操作浏览记录

    //删除浏览记录
    public void deleteFootprint(final String footprintId) {
        DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdsc), new String[]{getResources().getString(R.string.sure), getResources().getString(R.string.cancel)}, FootprintsActivity.this, new DialogUtils.ChoiceCallback() {
            @Override
            public void Back(int index) {
                // Index 0 is the first button, the confirm text. Choosing cancel does nothing.
                if (index == 0) {
                    Default.PostServerInfo("m_user_del_footprint", "id", footprintId, new ServerInfo.JsonObjectCallback() {
                        @Override
                        public void OnJsonObject(String data) {
                            Object res = Default.CheckServerStatus(data);
                            // The row is removed locally only after the server confirms the
                            // deletion.
                            if (res != null) {
                                footprintAdapter.removeItem(footprintId);
                            }
                        }
                    });
                }
            }
        });
    }

    //endregion
}
