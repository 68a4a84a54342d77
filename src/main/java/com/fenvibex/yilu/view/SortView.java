/*
 * Shows the top-level goods categories from the server as a two-column grid and sends taps to the
 * next screen. The constructor binds the container and the "all" button, then calls LoadInfo at
 * once, so the request goes out as soon as the view is created. LoadInfo posts the query through
 * Default.PostServerInfo. Its callback rebuilds list_sort from the returned array, with one
 * inflated row per pair of categories. Each cell keeps its category object as its view tag, and a
 * tap reads that tag to open SortActivity when the category has entries under "one", or
 * ListActivity otherwise.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ListActivity;
import com.fenvibex.yilu.activity.SortActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortView extends BaseView {

    /**
     * Obtained from the context in the constructor and used only to inflate one row layout per
     * category pair.
     */
    private LayoutInflater layoutInflater;
    /**
     * Last array returned by the server; replaced on each successful load.
     */
    private JSONArray serverdata;
    LinearLayout list_sort;
    TextView btn_all;

    public SortView(final Context context) {
        super(context);
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list_sort = (LinearLayout) findViewById(R.id.list_sort);

        btn_all = (TextView) findViewById(R.id.btn_all);
        btn_all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list screen with no category id, unlike the cell taps below, which
                // always pass one.
                GetBaseActivity().AddActivity(ListActivity.class);
            }
        });
        // Loading starts as soon as the view is built.
        LoadInfo();
    }

    public void LoadInfo() {
        HashMap<String, String> data = new HashMap<String, String>();
        // parentid "0" and display "1" are sent as strings to the goods_class_list endpoint.
        data.put("parentid", "0");
        data.put("display", "1");
        Default.PostServerInfo("goods_class_list", data, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String json) {
                // CheckServerStatus turns the raw reply into a result object, or null, in which
                // case nothing on screen changes.
                Object result = Default.CheckServerStatus(json);
                try {
                    // The grid is rebuilt only when a result exists and CheckServerInfo returns
                    // false for it; otherwise the previous rows stay.
                    if (result != null
                            && !GetBaseActivity().CheckServerInfo(
                            "sortview", result)) {
                        serverdata = (JSONArray) result;
                        // Clearing first means a reload replaces the rows rather than appending a
                        // second copy.
                        list_sort.removeAllViews();
                        int count = serverdata.length();
                        // Each row holds two categories: left and right
                        for (int i = 0; i < count; i += 2) {
                            // Index i is the left category and i + 1 the right one; for example, 5
                            // categories give rows at i = 0, 2 and 4.
                            View row = layoutInflater.inflate(R.layout.view_sortitem, null);
                            RelativeLayout right_view_parent = (RelativeLayout) row.findViewById(R.id.right_view_parent);
                            RelativeLayout left_view_parent = (RelativeLayout) row.findViewById(R.id.left_view_parent);

                            TextView lab_right_name = (TextView) row.findViewById(R.id.lab_right_name);
                            TextView lab_left_name = (TextView) row.findViewById(R.id.lab_left_name);

                            lab_left_name.setText(serverdata.getJSONObject(i).getString("classname"));
                            // The tag carries the whole category object so the click handler can
                            // read it back from the tapped view.
                            left_view_parent.setTag(serverdata.getJSONObject(i));
                            left_view_parent.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    JSONObject category = (JSONObject) v.getTag();
                                    Intent intent = new Intent();
                                    try {
                                        // A category whose "one" array has at least one item opens
                                        // SortActivity with that array as a JSON string in "data";
                                        // a missing or empty "one" falls through to ListActivity.
                                        // Both routes pass "classid".
                                        if (category.has("one") && category.getJSONArray("one").length() > 0) {
                                            intent.putExtra("data", category.getString("one"));
                                            intent.putExtra("classid", category.getString("classid"));
                                            GetBaseActivity().AddActivity(SortActivity.class, 0, intent);
                                        } else {
                                            intent.putExtra("classid", category.getString("classid"));
                                            GetBaseActivity().AddActivity(
                                                    ListActivity.class, 0, intent);
                                        }
                                    } catch (JSONException e) {
                                        // A category without "classid", or with a "one" value that
                                        // is not an array, is logged here and the tap does
                                        // nothing.
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // With an odd count the last row has no partner: for 5 categories the
                            // row at i = 4 gets an INVISIBLE right cell, which still takes up its
                            // space in the row.
                            if (count > (i + 1)) {
                                lab_right_name.setText(serverdata.getJSONObject(i + 1).getString("classname"));
                                right_view_parent.setTag(serverdata.getJSONObject(i + 1));
                                right_view_parent.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        JSONObject category = (JSONObject) v.getTag();
                                        try {
                                            if (category.has("one") && category.getJSONArray("one").length() > 0) {
                                                intent.putExtra("data", category.getString("one"));
                                                intent.putExtra("classid", category.getString("classid"));
                                                GetBaseActivity().AddActivity(SortActivity.class, 0, intent);
                                            } else {
                                                intent.putExtra("classid", category.getString("classid"));
                                                GetBaseActivity().AddActivity(
                                                        ListActivity.class, 0, intent);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                right_view_parent.setVisibility(VISIBLE);
                            } else
                                right_view_parent.setVisibility(INVISIBLE);
                            list_sort.addView(row);
                        }
                    }
                } catch (JSONException e) {
                    // A missing "classname" or other JSON error stops the loop here; rows added
                    // before it stay on screen.
                    e.printStackTrace();
                }
            }
        });
    }

}
