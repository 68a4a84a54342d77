/*
 * Shows the goods and orders of one shop. onCreate reads the member id and starts two separate
 * paged loads, LoadGoods and LoadOrders. Each adds one view per item to its own list. When a
 * page's paging object is not the last page, the next page is requested from inside the callback,
 * so the pages arrive in order. isLastPage compares the page index with maxpage for both loads.
 */
package com.fenvibex.yilu.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.MyGoodView;
import com.fenvibex.yilu.view.MyOrderView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop management for the member in the "id" extra: the shop's goods (MyGoodView rows) and the
 * shop's orders (MyOrderView cards). The rows open the goods' detail themselves.
 */
public class ManagementActivity extends BaseActivity {

    LinearLayout goodsList;
    LinearLayout orderList;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Line();
        Title("店铺管理");
        goodsList = (LinearLayout) findViewById(R.id.list_goods);
        orderList = (LinearLayout) findViewById(R.id.list_order);
        id = GetIntentData("id").toString();
        // The two loads run side by side and never touch each other's list.
        LoadGoods(1);
        LoadOrders(1);
    }

    /**
     * Pages are read one after another until the last, all rows into the same list. The last
     * array element is the paging object.
     */
    public void LoadGoods(final int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("id", id);
        Default.PostServerInfo("m_store_get_goods", params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String response) {
                JSONArray items = (JSONArray) Default.CheckServerStatus(response);
                if (items != null) try {
                    // The loop stops one short, because the last element is the paging object. An
                    // 11-element array gives 10 rows.
                    for (int i = 0; i < items.length() - 1; i++) {
                        MyGoodView row = new MyGoodView(ManagementActivity.this);
                        goodsList.addView(row);
                        row.SetInfo(items.getJSONObject(i));
                    }
                    // An empty array makes this read at index -1 and throw a JSONException, which
                    // ends the chain.
                    if (!isLastPage(items.getJSONObject(items.length() - 1)))
                        LoadGoods(page + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void LoadOrders(final int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("id", id);
        Default.PostServerInfo("m_store_get_order", params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String response) {
                // A null result ends the paging for orders, and the rows already added stay.
                JSONArray items = (JSONArray) Default.CheckServerStatus(response);
                if (items != null) try {
                    for (int i = 0; i < items.length() - 1; i++) {
                        MyOrderView card = new MyOrderView(ManagementActivity.this);
                        orderList.addView(card);
                        card.SetInfo(items.getJSONObject(i));
                    }
                    if (!isLastPage(items.getJSONObject(items.length() - 1)))
                        LoadOrders(page + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean isLastPage(JSONObject indexObject) throws JSONException {
        // Both values come as strings. With index "2" and maxpage "3" this gives false, so page 3
        // is asked for.
        return Integer.parseInt(indexObject.getString("index")) >= Integer.parseInt(indexObject.getString("maxpage"));
    }
}
