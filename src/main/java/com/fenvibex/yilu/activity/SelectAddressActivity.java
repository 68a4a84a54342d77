/*
 * Lists the user's saved addresses from the "m_user_get_address" reply as AddressView rows and
 * returns the tapped one to the caller. onCreate binds the list and tips views, then calls
 * loadAddresses, whose callback rebuilds the rows. Tapping a row sends its name, id, address and
 * mobile back through BackActivity with isaddress set. The right button opens AddressActivity, and
 * the result hook reloads the list. The back button returns blank fields while the empty tips are
 * showing, so the visibility of emptyTips doubles as the "no addresses" flag.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.AddressView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddressActivity extends BaseActivity {

    /**
     * Container for the AddressView rows; in this class only loadAddresses adds or removes them.
     */
    LinearLayout addressList;
    TextView emptyTips;

    /**
     * Hides the empty tips before the request; the rows stay until a changed reply replaces them.
     * The rows are cleared and the tips reappear only when the reply is null or "[]".
     */
    public void loadAddresses() {
        emptyTips.setVisibility(View.GONE);
        Default.PostServerInfo("m_user_get_address", new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String s) {
                Object jo = Default.CheckServerStatus(s);
                if (jo != null && !jo.toString().equals("[]")) {
                    if (!CheckServerInfo("address", jo)) {
                        // Old rows are dropped before new ones go in, so a reload never shows the
                        // same address twice.
                        while (addressList.getChildCount() > 0) {
                            addressList.removeViewAt(0);
                        }
                        try {
                            // The reply is treated as an array; a missing key in any entry throws
                            // JSONException, which stops the loop and keeps only the rows added
                            // before that entry.
                            JSONArray arr = (JSONArray) jo;
                            for (int i = 0; i < arr.length(); i++) {
                                AddressView addressView = new AddressView(SelectAddressActivity.this);
                                JSONObject obj = arr.getJSONObject(i);
                                HashMap<String, String> item = new HashMap<String, String>();
                                item.put("name", obj.getString("contname"));
                                item.put("mobile", obj.getString("mobile"));
                                item.put("province", obj.getString("province"));
                                item.put("city", obj.getString("city"));
                                item.put("dist", obj.getString("dist"));
                                item.put("dist", obj.getString("dist"));
                                item.put("community", obj.getString("community"));
                                item.put("address", obj.getString("address"));
                                item.put("isdeliver", obj.getString("isdeliver"));
                                item.put("addid", obj.getString("addr_id"));
                                addressView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The returned values are read back from the row's labels
                                        // and addid field, so the caller gets whatever SetInfo
                                        // displayed rather than the raw JSON.
                                        AddressView addressView = (AddressView) view;
                                        Intent intent = new Intent();
                                        intent.putExtra("name", addressView.lab_name.getText().toString());
                                        intent.putExtra("id", addressView.addid);
                                        intent.putExtra("address", addressView.lab_address.getText().toString());
                                        intent.putExtra("isaddress", true);
                                        intent.putExtra("mobile", addressView.lab_mobile.getText().toString());
                                        BackActivity(intent);
                                    }
                                });
                                addressView.data = obj;
                                addressView.SetInfo(item);//更新视图
                                addressList.addView(addressView);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null or empty-array reply clears every row and shows the tips, which also
                    // changes what the back button returns.
                    addressList.removeAllViews();
                    emptyTips.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void btn_right_click(View v) {
        AddActivity(AddressActivity.class);
    }

    @Override
    protected void onActivityResult(Bundle options) {
        // Reloading here makes the list reflect any address added or edited in a screen opened
        // from this one, such as AddressActivity.
        loadAddresses();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the empty tips visible there is nothing to pick, so a result with blank
                // name, id, address and mobile and isaddress true is still sent; otherwise the
                // screen closes with no data.
                if (emptyTips.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent();
                    intent.putExtra("name", "");
                    intent.putExtra("id", "");
                    intent.putExtra("address", "");
                    intent.putExtra("isaddress", true);
                    intent.putExtra("mobile", "");
                    BackActivity(intent);
                } else
                    BackActivity();
            }
        });
        // Both views must be bound before loadAddresses runs, because its callback writes to them.
        emptyTips = (TextView) findViewById(R.id.lab_tips);
        addressList = (LinearLayout) findViewById(R.id.list_view);
        loadAddresses();
    }
}
