/*
 * Shows the signed-in user's shopping cart as a list of row views built from JSON objects fetched
 * from the server, with a footer, a bottom bar holding the total and a checkout button, and an
 * empty-cart panel. LoadInfo runs from the constructor and calls GetServerData only after the
 * login check reports a signed-in user. GetServerData builds the adapter, whose JSON objects are
 * shared by reference with each ListCarView. Quantity, selection and delete actions post to the
 * server and, on success, call Change. Change refreshes the totals and stops the shared loading
 * indicator.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarView extends BaseView {

    /**
     * Field initializers run after super(c) returns and before the constructor body, so these
     * lookups see whatever the BaseView constructor set up. The cast assumes the hosting activity
     * is a MainActivity.
     */
    MainActivity parentactivity = (MainActivity) GetBaseActivity();
    ListView listView = (ListView) findViewById(R.id.main_list_view);
    CarBottomView carBottomView = new CarBottomView(parentactivity);
    /**
     * Stays null until the first cart_get_data reply that has at least one row, and is replaced
     * with a new adapter on each such reply.
     */
    ListCarAdapter adapter;
    TextView lab_money;
    Button btn_paynow;
    LoadingView loading;
    ImageView checkbox;

    public CarView(Context c) {
        super(c);

        listView.addFooterView(carBottomView);
        lab_money = (TextView) findViewById(R.id.lab_money);
        btn_paynow = (Button) findViewById(R.id.btn_paynow);
        loading = (LoadingView) findViewById(R.id.loading);
        checkbox = (ImageView) findViewById(R.id.check_box);
        // The tag holds the select-all state, 0 for off and 1 for on. It is toggled on each tap
        // before the request is sent.
        checkbox.setTag(0);
        // Stays hidden until GetServerData receives a non-empty cart.
        findViewById(R.id.bottom_view).setVisibility(GONE);
        findViewById(R.id.all_select).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer) checkbox.getTag();
                if (tag == 0) {
                    checkbox.setImageResource(R.mipmap.check_box_select);
                    tag = 1;
                } else {
                    checkbox.setImageResource(R.mipmap.check_box_noselect);
                    tag = 0;
                }
                checkbox.setTag(tag);
                try {
                    boolean select = false;
                    if (tag == 1) {
                        select = true;
                    }
                    // Row ids are joined with commas in list order, so rows a, b and c send
                    // "a,b,c". If a row lacks rowid, getString throws JSONException and the
                    // request is skipped, though the icon and tag have already flipped.
                    String rowid = "";
                    for (int i = 0; i < adapter.data.size(); i++) {
                        if (i != 0) rowid += ",";
                        rowid += adapter.data.get(i).getString("rowid");
                    }
                    loading.start();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("rowid", rowid);
                    map.put("selected", select ? "1" : "0");
                    // The callback needs a final copy. The row objects are changed only after the
                    // server accepts.
                    final boolean nowSelected = select;
                    Default.PostServerInfo("cart_select_item", map, new ServerInfo.JsonObjectCallback() {
                        @Override
                        public void OnJsonObject(String response) {
                            Object obj = Default.CheckServerStatus(response);
                            if (obj != null) {
                                // ChangeAllSelect rewrites each shared row object and rebinds the
                                // visible rows, then Change fetches the totals again. The
                                // loading.stop below and the one in Change's reply both stop the
                                // indicator.
                                adapter.ChangeAllSelect(nowSelected);
                                Change();
                            }
                            loading.stop();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        btn_paynow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkout goes ahead only if at least one row object holds "1" under selected.
                // ChangeAllSelect and each row's ChangeSelectPost keep these flags current by
                // writing into the shared objects.
                boolean isselect = false;
                try {
                    for (int i = 0; i < adapter.data.size(); i++) {
                        if ("1".equals(adapter.data.get(i).getString("selected"))) {
                            isselect = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isselect && adapter.data.size() > 0) {
                    Intent intent = new Intent();
                    // PostOrderActivity is opened with the buynow extra set to 0.
                    intent.putExtra("buynow", 0);
                    parentactivity.AddActivity(PostOrderActivity.class, 0, intent);
                } else {
                    DialogUtils.showAlert(getResources().getString(R.string.xyxzsp), parentactivity);
                }
            }
        });
        LoadInfo();

    }

    /**
     * Asks the server for the cart totals and rewrites the price label and the checkout button
     * text (string jss, then the item count, then string bb). The loading indicator is stopped
     * whatever the reply.
     */
    public void Change() {
        Default.PostServerInfo("cart_get_pricesum", new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String response) {
                JSONObject pricesum = (JSONObject) Default.CheckServerStatus(response);
                if (pricesum != null) try {
                    lab_money.setText("￥" + pricesum.getString("total"));
                    btn_paynow.setText(getResources().getString(R.string.jss) + pricesum.getString("total_items") + getResources().getString(R.string.bb));
                    int itemstotal = Integer.parseInt(pricesum.getString("total_items"));
                    // The empty panel is shown only when the server reports zero items and the
                    // local list is empty as well, e.g. after removeData drops the last row.
                    if (itemstotal == 0 && adapter.data.size() == 0) {
                        isCarEmpty();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loading.stop();

            }
        });
    }

    /**
     * Fetches the whole cart and rebuilds the list from scratch. A null status, a JSON error or an
     * empty data array each lead to the empty-cart panel.
     */
    public void GetServerData() {
        loading.start();
        Default.PostServerInfo("cart_get_data", new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String response) {
                Object obj = Default.CheckServerStatus(response);
                loading.stop();
                if (obj != null) {
                    // When CheckServerInfo returns true for the "car" key, the reply is left to
                    // the activity and this view is not touched.
                    if (!parentactivity.CheckServerInfo("car", obj)) try {
                        JSONObject nowobj = (JSONObject) obj;
                        JSONArray data = nowobj.getJSONArray("data");
                        if (data.length() <= 0) {
                            isCarEmpty();
                        } else {
                            // Each element must be a JSON object. These same objects go to the
                            // adapter, and the rows change them later.
                            ArrayList<JSONObject> nowdata = new ArrayList<JSONObject>();

                            for (int i = 0; i < data.length(); i++) {
                                nowdata.add(data.getJSONObject(i));
                            }
                            // A fresh adapter replaces any previous one, so every row rebinds from
                            // the new objects.
                            adapter = new ListCarAdapter(parentactivity, nowdata);
                            listView.setAdapter(adapter);

                            lab_money.setText("￥" + nowobj.getString("pricesum"));
                            btn_paynow.setText(getResources().getString(R.string.jss) + nowobj.getString("itemstotal") + getResources().getString(R.string.bb));
                            listView.setVisibility(View.VISIBLE);
                            findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
                            findViewById(R.id.b_car_empty).setVisibility(View.GONE);
                            // The full reply is passed on to the footer view.
                            carBottomView.SetInfo(nowobj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isCarEmpty();
                    }
                } else {
                    isCarEmpty();
                }
            }
        });
    }

    /**
     * The false argument is passed through to CheckUserIsLogin. The cart is fetched only when its
     * callback reports a signed-in user.
     */
    public void LoadInfo() {
        GetBaseActivity().CheckUserIsLogin(false, new BaseActivity.BackCallback() {
            @Override
            public void OnBack(boolean isLogin) {
                if (isLogin) GetServerData();
            }
        });
    }

    /**
     * Swaps the list and bottom bar for the empty-cart panel. GetServerData reverses this when
     * rows arrive.
     */
    public void isCarEmpty() {
        listView.setVisibility(View.GONE);
        findViewById(R.id.bottom_view).setVisibility(GONE);
        findViewById(R.id.b_car_empty).setVisibility(View.VISIBLE);
    }

    /**
     * Adapter over the cart's row objects. The list is shared by reference with the enclosing
     * view, so checkout and select-all see the removals and the selected and qty writes made by
     * rows.
     */
    class ListCarAdapter extends BaseAdapter {
        public ArrayList<JSONObject> data;

        private Context context;

        public ListCarAdapter(Context context, ArrayList<JSONObject> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Rows are disabled for the list's own item clicks, so a tap reaches the click listener
         * that ListCarView sets on itself.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Writes "1" or "0" into every row object. notifyDataSetChanged then makes the visible
         * rows rebind through SetInfo and show the new icon.
         */
        public void ChangeAllSelect(boolean select) {
            try {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject obj = data.get(i);
                    obj.put("selected", select ? "1" : "0");
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        /**
         * Removes only the first row with a matching rowid, then rebinds the rows and refreshes
         * the totals. An unknown rowid leaves the list unchanged but still triggers the refresh.
         */
        public void removeData(String rowid) {
            try {
                for (int i = 0; i < data.size(); i++) {
                    if (rowid.equals(data.get(i).getString("rowid"))) {
                        data.remove(i);
                        break;
                    }
                }
                notifyDataSetChanged();
                Change();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reused views are cast back to ListCarView, so convertView must come from this adapter.
         * SetInfo rebinds every field, including ones a previous row set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListCarView nowitem;
            if (convertView == null) {
                nowitem = new ListCarView(context);
            } else {
                nowitem = (ListCarView) convertView;
            }
            nowitem.SetInfo(data.get(position));
            return nowitem;
        }
    }

    /**
     * One cart row. SetInfo gives it the row's id, quantity, stock and price. It posts quantity,
     * selection, favorite and delete changes, and writes accepted values back into the shared JSON
     * object.
     */
    class ListCarView extends BaseView {
        TextView lab_goods, lab_attributes, lab_money, btn_collect;
        ImageView img_select;
        EditText lab_count;
        RelativeLayout img_main_parent;
        ExtendImageView img_main;
        boolean isselect;
        String rowid;
        /**
         * The last count sent to the server or loaded by SetInfo. It is compared with the field's
         * text to decide whether a keyboard close needs a commit.
         */
        int qty;
        String goods_id = "";
        float price;
        boolean isfavorite = false;
        /**
         * Upper bound for the quantity, taken from options.store.
         */
        int store = 0;
        InputMethodManager imm;
        /**
         * -1 means no layout has been measured yet, so the first pass only records a value.
         */
        private int heightDifference = -1;
        JSONObject nowdata;

        public ListCarView(Context c) {
            super(c);
            imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            btn_collect = (TextView) findViewById(R.id.btn_collect);
            lab_count = (EditText) findViewById(R.id.lab_count);
            lab_count.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //获取当前界面可视部分
                    final Rect r = new Rect();
                    // Each row adds its own listener, so every row's listener runs on each layout
                    // pass of the window.
                    lab_count.getWindowVisibleDisplayFrame(r);
                    //获取屏幕的高度
                    final int screenHeight = lab_count.getRootView().getHeight();
                    //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                    final int nowHeightDifference = screenHeight - (r.bottom - r.top);
                    // A shrinking difference means the visible frame grew, which is taken as the
                    // keyboard closing, and the typed count is committed then. E.g. a 1920 px root
                    // with 1100 px visible gives 820; closing to 1845 px visible gives 75, and 75
                    // < 820 triggers the commit. Every row sees the frame grow; only a row whose
                    // shown count differs from the last one it sent commits.
                    if (heightDifference != -1 && nowHeightDifference < heightDifference && !lab_count.getText().toString().equals(qty + "")) {
                        // Started here. Change stops it after a successful update; the else branch
                        // below stops it on a failed one.
                        loading.start();
                        if (lab_count.getText().toString().equals("")) {
                            lab_count.setText("1");
                        }
                        // The clamps below keep the count between 1 and store. Typing 12 with a
                        // store of 5 sends 5 and shows 5.
                        int nowcount = Integer.parseInt(lab_count.getText().toString());
                        if (nowcount <= 1) nowcount = 1;
                        if (nowcount > store) {
                            nowcount = store;
                            lab_count.setText(store + "");
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("rowid", rowid);
                        map.put("qty", "" + nowcount);
                        // qty is set before the reply, so the next layout pass finds the field
                        // equal to qty and does not post the same count again, even if this
                        // request fails.
                        qty = nowcount;
                        final int nowcount2 = nowcount;
                        Default.PostServerInfo("cart_update_qty", map, new ServerInfo.JsonObjectCallback() {
                            @Override
                            public void OnJsonObject(String response) {
                                Object obj = Default.CheckServerStatus(response);
                                if (obj != null) {
                                    // On success the field shows the sent count, and the line
                                    // total is price times count: 12.5 and 3 give ￥37.50.
                                    lab_count.setText(nowcount2 + "");
                                    lab_money.setText(String.format("￥%.2f", price * nowcount2));
                                    Change();
                                    try {
                                        // Keeps the shared row object in step, so a later rebind
                                        // shows the new count.
                                        nowdata.put("qty", "" + nowcount2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    loading.stop();
                                }
                            }
                        });
                        // Moves the cursor to the end of the field's text.
                        lab_count.setSelection(lab_count.getText().length());
                    }
                    // Stored on every pass, so the next pass compares against the latest frame.
                    heightDifference = nowHeightDifference;
                }
            });
            // The keyboard's Go action hides the keyboard and commits with the same clamp and
            // request as the layout listener. Returning true consumes every editor action, not
            // only Go.
            lab_count.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        if (imm != null)
                            imm.hideSoftInputFromWindow(GetBaseActivity().getWindow().getDecorView().getWindowToken(), 0);
                        loading.start();
                        if (lab_count.getText().toString().equals("")) {
                            lab_count.setText("1");
                        }
                        int nowcount = Integer.parseInt(lab_count.getText().toString());
                        if (nowcount <= 1) nowcount = 1;
                        if (nowcount > store) {
                            nowcount = store;
                            lab_count.setText(store + "");
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("rowid", rowid);
                        map.put("qty", "" + nowcount);
                        // qty is updated before the keyboard's layout pass arrives. When the field
                        // text equals the new count, that pass skips a second post.
                        qty = nowcount;
                        final int nowcount2 = nowcount;
                        Default.PostServerInfo("cart_update_qty", map, new ServerInfo.JsonObjectCallback() {
                            @Override
                            public void OnJsonObject(String response) {
                                Object obj = Default.CheckServerStatus(response);
                                if (obj != null) {
                                    lab_count.setText(nowcount2 + "");
                                    lab_money.setText(String.format("￥%.2f", price * nowcount2));
                                    Change();
                                    try {
                                        nowdata.put("qty", "" + nowcount2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    loading.stop();
                                }
                            }
                        });
                        lab_count.setSelection(lab_count.getText().length());
                    }
                    return true;
                }
            });
            img_select = (ImageView) findViewById(R.id.img_select);

            img_main_parent = (RelativeLayout) findViewById(R.id.img_main_parent);
            lab_goods = (TextView) findViewById(R.id.lab_goods);
            lab_attributes = (TextView) findViewById(R.id.lab_attributes);
            lab_money = (TextView) findViewById(R.id.lab_money);
            // The image is built by ExtendImageView.CreateImageView inside img_main_parent.
            // Tapping it opens the goods link for goods_id.
            img_main = ExtendImageView.CreateImageView(img_main_parent);
            img_main.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentactivity.OpenLinkCheckIsInt(goods_id, null, "");
                }
            });
            OnClickListener click = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loading.start();
                    // The tapped button's tag is parsed as an integer and added to the shown
                    // count, so a tag of -1 on a count of 3 gives 2. The same [1, store] clamp
                    // follows. A blank field counts as 1.
                    if (lab_count.getText().toString().equals("")) {
                        lab_count.setText("1");
                    }
                    int nowcount = Integer.parseInt(lab_count.getText().toString()) + Integer.parseInt(v.getTag().toString());
                    if (nowcount <= 1) nowcount = 1;
                    // Unlike the typed paths, the clamped value is not written to the field here.
                    // The field shows it only after the server accepts.
                    if (nowcount > store) nowcount = store;
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("rowid", rowid);
                    map.put("qty", "" + nowcount);
                    qty = nowcount;
                    final int nowcount2 = nowcount;
                    Default.PostServerInfo("cart_update_qty", map, new ServerInfo.JsonObjectCallback() {
                        @Override
                        public void OnJsonObject(String response) {
                            Object obj = Default.CheckServerStatus(response);
                            if (obj != null) {
                                lab_count.setText(nowcount2 + "");
                                lab_money.setText(String.format("￥%.2f", price * nowcount2));
                                Change();
                                try {
                                    nowdata.put("qty", "" + nowcount2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                loading.stop();
                            }
                        }
                    });

                }
            };
            // The add and subtract buttons share one listener; the step comes from each button's
            // tag.
            findViewById(R.id.btn_add).setOnClickListener(click);
            findViewById(R.id.btn_sub).setOnClickListener(click);
            // Requires a signed-in user (the true flag), then adds or cancels the favorite
            // depending on isfavorite. The button look and the flag change only after the server
            // accepts.
            btn_collect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GetBaseActivity().CheckUserIsLogin(true, new BaseActivity.BackCallback() {
                        @Override
                        public void OnBack(boolean isLogin) {
                            if (isLogin) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("goods_id", goods_id);
                                if (isfavorite) {
                                    Default.PostServerInfo("m_user_cancel_favorite", map, new ServerInfo.JsonObjectCallback() {
                                        @Override
                                        public void OnJsonObject(String response) {
                                            Object obj = Default.CheckServerStatus(response);
                                            if (obj != null) {
                                                btn_collect.setBackgroundResource(R.drawable.btn_buynow);
                                                btn_collect.setTextColor(getResources().getColor(R.color.black));
                                                isfavorite = false;
                                                DialogUtils.showAlert(getResources().getString(R.string.yqx), GetBaseActivity());
                                            }

                                        }
                                    });
                                } else
                                    Default.PostServerInfo("m_user_add_favorite", map, new ServerInfo.JsonObjectCallback() {
                                        @Override
                                        public void OnJsonObject(String response) {
                                            Object obj = Default.CheckServerStatus(response);
                                            if (obj != null) {
                                                btn_collect.setBackgroundResource(R.drawable.btn_register);
                                                btn_collect.setTextColor(Color.WHITE);
                                                isfavorite = true;
                                                DialogUtils.showAlert(getResources().getString(R.string.ysc), GetBaseActivity());
                                            }

                                        }
                                    });


                            }
                        }
                    });

                }
            });
            // After the first dialog option (index 0) is chosen, the row is deleted on the server
            // and then removed locally by rowid. The second option does nothing.
            findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdsc), new String[]{getResources().getString(R.string.sure), getResources().getString(R.string.cancel)}, parentactivity, new DialogUtils.ChoiceCallback() {
                        @Override
                        public void Back(int index) {
                            if (index == 0) {
                                loading.start();
                                Default.PostServerInfo("cart_delete_item", "rowid", rowid, new ServerInfo.JsonObjectCallback() {
                                    @Override
                                    public void OnJsonObject(String response) {
                                        Object obj = Default.CheckServerStatus(response);
                                        if (obj != null) {
                                            adapter.removeData(rowid);
                                            Change();
                                        }
                                        loading.stop();
                                    }
                                });
                            }
                        }
                    });
                }
            });
            // Tapping anywhere on the row toggles its selection through the server. Change stops
            // loading on success; ChangeSelectPost stops it on failure.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loading.start();
                    ChangeSelectPost(!isselect);
                }
            });
        }

        /**
         * Sets the flag, the shared row object and the icon locally, without posting.
         */
        public void ChangeSelect(boolean select) {
            isselect = select;
            try {
                nowdata.put("selected", select ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            img_select.setImageResource(isselect ? R.mipmap.check_box_select : R.mipmap.check_box_noselect);
        }

        /**
         * Nothing changes locally until the server accepts. Then the flag, the shared object and
         * the icon follow, and the totals refresh.
         */
        public void ChangeSelectPost(final boolean select) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("rowid", rowid);
            map.put("selected", select ? "1" : "0");
            Default.PostServerInfo("cart_select_item", map, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String response) {
                    Object obj = Default.CheckServerStatus(response);
                    if (obj != null) {
                        isselect = select;
                        try {
                            nowdata.put("selected", select ? "1" : "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        img_select.setImageResource(isselect ? R.mipmap.check_box_select : R.mipmap.check_box_noselect);
                        Change();
                    } else {
                        loading.stop();
                    }

                }
            });
        }

        /**
         * Binds the row from its JSON object and keeps a reference to it for later writes. A
         * missing key or bad number throws, and every field after that point keeps the value from
         * whatever row this view showed before.
         */
        public void SetInfo(JSONObject nowobj) {
            try {
                nowdata = nowobj;
                if ("1".equals(nowobj.getString("selected"))) isselect = true;
                else isselect = false;
                img_select.setImageResource(isselect ? R.mipmap.check_box_select : R.mipmap.check_box_noselect);
                qty = nowobj.getInt("qty");
                rowid = nowobj.getString("rowid");
                String name = nowobj.getString("name");
                lab_goods.setText(name);
                JSONObject options = nowobj.getJSONObject("options");
                store = options.getInt("store");
                goods_id = options.getString("goods_id");
                lab_attributes.setText(getResources().getString(R.string.sx));
                lab_attributes.setVisibility(VISIBLE);
                String sku = options.getString("sku");
                // The attribute line shows the sx string followed by the sku, or is hidden when
                // the sku equals the goods name.
                if (!name.equals(sku))
                    lab_attributes.setText(getResources().getString(R.string.sx) + sku);
                else lab_attributes.setVisibility(GONE);
                lab_count.setText(nowobj.getString("qty"));
                price = Float.parseFloat(options.getString("price"));
                // The line total is price times qty: 9.9 and 2 give ￥19.80.
                lab_money.setText(String.format("￥%.2f", price * nowobj.getInt("qty")));
                img_main.SetUrl(nowobj.getString("pic"));
                // Only a "1" sets the favorite look and flag; anything else clears what a
                // reused row showed.
                if ("1".equals(nowobj.getString("favorite"))) {
                    btn_collect.setBackgroundResource(R.drawable.btn_register);
                    btn_collect.setTextColor(Color.WHITE);
                    isfavorite = true;
                } else {
                    btn_collect.setBackgroundResource(R.drawable.btn_buynow);
                    btn_collect.setTextColor(getResources().getColor(R.color.black));
                    isfavorite = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
