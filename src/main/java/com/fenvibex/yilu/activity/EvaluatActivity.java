/*
 * Shows a store's evaluations in a paged list that grows when the footer row scrolls into view and
 * restarts from page 1 on a pull-down refresh. loadEvaluations posts get_store_evaluat with the
 * current page and store id, turns each returned row into a string map for EvaluatAdapter, and
 * advances page. Together, page and lastRequestedPage keep the same page from being requested
 * twice. The scroll view feeds drag distances to DropDownView, whose refresh callback clears the
 * list and resets the paging state before loading again.
 */
package com.fenvibex.yilu.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.EvaluatAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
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

public class EvaluatActivity extends BaseActivity {

    ExtendListView listView;
    LoadingView loadingView;
    EvaluatAdapter adapter;
    TextView footerView;
    TextView tipsLabel;
    DropDownView dropDownView;
    UIScrollView scrollView;
    Drawable listIcon;
    Drawable mapIcon;

    int pageSize = 10;
    /**
     * Next page to request, starting at 1. It advances only after a page's rows have been added.
     */
    int page = 1;
    /**
     * Last page sent to the server. It equals page while a request is in flight or after a failed
     * one, which blocks further requests until a refresh resets it to -1.
     */
    int lastRequestedPage = -1;
    private String filterKey = "";
    private String filterValue = "-1";
    private int filterType = 1;
    /**
     * Store whose evaluations are listed, from the id intent extra.
     */
    String storeId = "";


    public void loadEvaluations() {
        // Example: after page 1 loads, page is 2 and lastRequestedPage is 1, so the next footer
        // scroll requests page 2. A second scroll before the reply arrives sees 2 == 2 and is
        // ignored.
        if (page != lastRequestedPage) {
            tipsLabel.setVisibility(View.GONE);
            lastRequestedPage = page;
            loadingView.start();
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("page", page + "");
            params.put("id", storeId);
            final int sentPage = page;
            Default.PostServerInfo("get_store_evaluat", params, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String jsonText) {
                    // A reply to a page before a refresh is dropped; the refresh's own is on its way.
                    if (sentPage != page) return;
                    Object jsonObject = Default.CheckServerStatus(jsonText);
                    if (jsonObject != null) {
                        JSONObject jsonPageObject = (JSONObject) jsonObject;
                        JSONArray array;
                        try {
                            array = jsonPageObject.getJSONArray("items");
                            // An empty items array means there is nothing at all: the footer is
                            // removed and the tips label is shown.
                            if (array.length() < 1) {
                                listView.removeFooterView(footerView);
                                tipsLabel.setVisibility(View.VISIBLE);
                                loadingView.stop();
                                return;
                            }
                            // On page 1, a single element is only the paging info, so there are no
                            // evaluations to list and the tips label is shown.
                            if (page == 1 && array.length() == 1) {
                                tipsLabel.setVisibility(View.VISIBLE);

                            }

                            // the last element carries the paging info
                            JSONObject pageInfo = array.getJSONObject(array.length() - 1);
                            // Every element except the last is an evaluation, e.g. 11 elements
                            // give 10 rows.
                            for (int i = 0; i < array.length() - 1; i++) {
                                JSONObject obj = array.getJSONObject(i);

                                HashMap<String, String> item = new HashMap<>();
                                // Non-empty photo_1 to photo_5 values are joined with commas in
                                // order, e.g. "a", "", "c" gives "a,c".
                                String imgs = "";
                                if (!obj.getString("photo_1").equals("")){
                                    imgs = obj.getString("photo_1");
                                }
                                if (!obj.getString("photo_2").equals("")){
                                    imgs = imgs+","+obj.getString("photo_2");
                                }
                                if (!obj.getString("photo_3").equals("")){
                                    imgs = imgs+","+obj.getString("photo_3");
                                }
                                if (!obj.getString("photo_4").equals("")){
                                    imgs = imgs+","+obj.getString("photo_4");
                                }
                                if (!obj.getString("photo_5").equals("")){
                                    imgs = imgs+","+obj.getString("photo_5");
                                }
                                // The adapter row's id is the member_id.
                                item.put("id", obj.getString("member_id"));
                                item.put("member_name", obj.getString("member_name"));
                                item.put("point", obj.getString("point"));
                                item.put("group_name",obj.getString("group_name"));
                                item.put("dateline",obj.getString("dateline"));
                                item.put("content",obj.getString("content"));
                                item.put("imgs",imgs);
                                adapter.addItem(item);
                            }
                            // Removing the footer also stops further loads, because the scroll
                            // check needs a visible position past the adapter's last row.
                            if (isLastPage(pageInfo)) {
                                listView.removeFooterView(footerView);
                            }
                            // Advanced only on success, so an empty or failed response leaves page
                            // equal to lastRequestedPage.
                            ++page;
                            adapter.notifyDataSetChanged();
                        } catch (JSONException ex) {
                            listView.removeFooterView(footerView);
                            tipsLabel.setVisibility(View.VISIBLE);
                            loadingView.stop();
                            ex.printStackTrace();
                        }
                    } else {
                        listView.removeFooterView(footerView);
                        tipsLabel.setVisibility(View.VISIBLE);
                        loadingView.stop();
                    }
                    loadingView.stop();
                }
            });
        }
    }

    /**
     * True when the reply's page is at or beyond maxpage. Both arrive as strings and are parsed as
     * integers, e.g. page "3" with maxpage "3" gives true.
     */
    public boolean isLastPage(JSONObject jsonObject) throws JSONException {

        return Integer.parseInt(jsonObject.getString("page")) >= Integer.parseInt(jsonObject.getString("maxpage"));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Back();
        Line();
        Title(getResources().getString(R.string.pj));
        listIcon = getResources().getDrawable(R.mipmap.list_single);
        mapIcon = getResources().getDrawable(R.mipmap.seller_map_grey);

        listIcon.setBounds(0, 0, listIcon.getMinimumWidth(), listIcon.getMinimumHeight());
        mapIcon.setBounds(0, 0, mapIcon.getMinimumWidth(), mapIcon.getMinimumHeight());
        listView = (ExtendListView) findViewById(R.id.list_view);
        loadingView = (LoadingView) findViewById(R.id.loading);
        tipsLabel = (TextView) findViewById(R.id.lab_tips);

        // Footer row showing loading text. Its visibility past the last adapter row triggers the
        // next page, and removing it ends paging.
        footerView = new TextView(this);

        footerView.setText(getResources().getString(R.string.loding));
        footerView.setTextSize(16);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(Color.parseColor("#999999"));
        listView.addFooterView(footerView);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Default.dip2px(44.0F, this));
        footerView.setLayoutParams(params);
        adapter = new EvaluatAdapter(this, new ArrayList<HashMap<String, String>>());
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastItem = view.getLastVisiblePosition();
                // Fires only when the footer, just past the adapter's last row, is visible. The
                // page guard in loadEvaluations drops repeats.
                if (lastItem > adapter.getCount() - 1) {
                    //上拉加载
                    loadEvaluations();

                }

            }
        });

        dropDownView = (DropDownView) findViewById(R.id.dropdown_view);
        scrollView = (UIScrollView) findViewById(R.id.uiscrollview);
        scrollView.setScrollChange(new ScrollChangeListener() {
            @Override
            public void onScrollChanged(int deltaY) {

                dropDownView.ChangeValue(deltaY);
            }

            @Override
            public boolean onScrollEnd(final int scrollY) {
                // Created on the thread running onScrollEnd, so handleMessage and
                // RecoverTopBottomView run on that thread's looper rather than on the sleeping
                // worker thread.
                Handler refreshHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        scrollView.RecoverTopBottomView();
                    }
                };

                boolean intercept = false;
                // When DropDownView accepts the end position, the scroll end is reported as
                // handled, and a background thread restores the top and bottom views through the
                // handler 300 ms later.
                if (dropDownView.ChangeEndValue(scrollY)) {
                    intercept = true;
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            refreshHandler.sendMessage(msg);
                        }
                    };
                    thread.start();
                }

                return intercept;
            }
        });
        // Refresh empties the list, re-adds the footer if an earlier last page or failure removed
        // it, and restarts paging.
        dropDownView.addRefreshTarget(new DropDownView.DropDownViewRefresh() {
            @Override
            public void onRefresh() {
                adapter.clearItems();
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView);
                page = 1;
                // Needed as well: after only page 1 has loaded, lastRequestedPage is 1, so setting
                // page to 1 without this reset would make loadEvaluations ignore the request.
                lastRequestedPage = -1;
                loadEvaluations();
            }
        });

        // Read before the first load and sent as the id parameter of every page request.
        storeId = GetIntentData("id").toString();
        loadEvaluations();

    }

}
