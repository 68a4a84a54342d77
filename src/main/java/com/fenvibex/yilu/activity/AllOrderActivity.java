/*
 * Shows the user's orders in a paged ListView, filtered by a status tab, with action buttons on
 * each order. onCreate builds the adapter, a "loading" footer row and a scroll listener; once the
 * login check succeeds, it selects the tab named by the intent extra "type" or loads unfiltered.
 * loadOrders posts "m_user_get_order" with the page number and an optional status filter, and the
 * reply appends orders, advances pageIndex and drops the footer on the last page. statusType,
 * pageIndex and isLoading are shared by tab clicks, scroll events and reply callbacks. Each row is
 * an AllOrderView that sends its own pay, hide, receipt, close and contact requests.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.ListOrderView;
import com.fenvibex.yilu.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllOrderActivity extends BaseActivity {

    TextView tabAll;
    TextView tabPending;
    TextView tabShipping;
    TextView tabReceived;
    TextView tabEvaluate;
    TextView tabAfterSale;
    ListView orderList;//列表显示
    TextView tipsLabel; //提示
    LoadingView loadingView; //刷新图标
    AllOrderAdapter adapter;

    /**
     * Plain text row at the bottom of the list. While it is attached, the scroll listener keeps
     * requesting the next page, so removing it on the last page is what stops paging.
     */
    TextView footerView; //加载更多控件

    /**
     * Selected status filter: 0 sends no filter, and 1 to 5 map to server status values in
     * loadOrders. It is set from the clicked tab's tag.
     */
    int statusType=0;
    /**
     * Next page to request, starting at 1. It advances after each handled reply and is reset to 1
     * on a tab change.
     */
    int pageIndex=1;

    /**
     * True while a request is in flight. Scroll and tab triggers that arrive meanwhile return from
     * loadOrders without fetching; after a tab switch the reply loads the new tab instead.
     */
    boolean isLoading=false;

    /**
     * The six tab buttons are looked up by name, "btn_list_allorder1" to "btn_list_allorder6", and
     * all are reset to the unselected background with black text before the clicked one is
     * highlighted. The tag must hold an integer string; for example, tag "2" sets statusType 2,
     * which loadOrders sends as "shiped".
     */
    public void ChangeSelect(View view){

        for(int i=1;i<=6;i++){
            TextView eachButton=(TextView)this.findViewById("btn_list_allorder"+i);
            eachButton.setBackgroundResource(R.drawable.btn_list_allorder2);
            eachButton.setTextColor(getResources().getColor(R.color.black));
        }

        TextView button=(TextView)view;
        button.setBackgroundResource(R.drawable.btn_list_allorder1);
        button.setTextColor(getResources().getColor(R.color.yellow));
        statusType=Integer.parseInt(view.getTag().toString());

        // The list, page and scroll position are reset so the new tab starts at page 1. A footer
        // removed by an earlier last page is added back; otherwise it is just made visible again.
        adapter.Clear();
        adapter.notifyDataSetChanged();
        pageIndex=1;
        orderList.scrollTo(0,0);
        if(orderList.getFooterViewsCount()==0){
            orderList.addFooterView(footerView);
        }else{
            footerView.setVisibility(View.VISIBLE);
        }
        // If a request is still in flight, this call returns at once. The pending reply then
        // compares the type and page it was sent with against the current ones and, if they
        // differ, reloads for this tab.
        loadOrders();
    }

    //加载订单
    public void loadOrders(){
        // The tips label is hidden even when the isLoading guard below returns early.
        tipsLabel.setVisibility(View.GONE);
        // This guard keeps repeated scroll events or a tab switch from starting a second request
        // while one is pending.
        if(isLoading){
            return;
        }
        loadingView.start();
        HashMap<String,String> params=new HashMap<String, String>();
        params.put("page",""+pageIndex);//索引

        // statusType maps to filter values as follows: 1 "nopayment", 2 "shiped", 3 "readyship", 4
        // "evaluat", 5 "deid". A value of 0, or any other value, sends only the page.
        if(statusType==1){//待付款
            params.put("search[status]","nopayment");
        }else if(statusType==2){
            params.put("search[status]","shiped");
        }else if(statusType==3){
            params.put("search[status]","readyship");
        }else if(statusType==4){
            params.put("search[status]","evaluat");
        }else if(statusType==5){
            params.put("search[status]","deid");
        }

        isLoading=true;
        // The type and page that were sent are captured so the reply can tell whether it still
        // matches what the screen now shows.
        final int sentType=statusType, sentPage=pageIndex;
        Default.PostServerInfo("m_user_get_order", params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String msg) {
                // Stale reply after a tab switch. Example: page 1 of type 0 is in flight when the
                // user taps a tab with tag 2, so statusType becomes 2 and pageIndex 1. The reply
                // carries sentType 0, so it is dropped and a fresh request for type 2, page 1 is
                // sent. isLoading is cleared first, or that call would return immediately.
                if(sentType!=statusType || sentPage!=pageIndex){
                    isLoading=false;
                    loadOrders();
                    return;
                }
                Object data=Default.CheckServerStatus(msg);
                if(data!=null){
                    try {
                        // The reply is an array whose last element is a paging object with "index"
                        // and "maxpage", and whose earlier elements are orders. A length of 1 on
                        // page 1 therefore means no orders at all.
                        JSONArray orders=(JSONArray)data;
                        //第一页没有订单数据
                        if(orders.length()==1 && pageIndex==1){
                            tipsLabel.setVisibility(View.VISIBLE);
                        }
                        JSONObject pageJson=orders.getJSONObject(orders.length()-1);
                        for(int i=0;i<orders.length()-1;i++){//最后一项不是订单信息
                            adapter.AddJSONObject(orders.getJSONObject(i));

                        }
                        // On the last page the footer is detached; if removeFooterView throws, the
                        // footer is hidden instead.
                        if(isLastPage(pageJson)){
                            try{
                                orderList.removeFooterView(footerView);
                            }catch(Exception exp){
                                footerView.setVisibility(View.GONE);
                            }
                        }
                        // pageIndex advances even after the last page, but with the footer gone
                        // the scroll listener no longer asks for it.
                        pageIndex++;
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A malformed reply hides the footer and shows the tips label. Execution
                        // still falls through to release isLoading below.
                        footerView.setVisibility(View.GONE);
                        tipsLabel.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }

                }else{
                    footerView.setVisibility(View.GONE);
                    tipsLabel.setVisibility(View.VISIBLE);
                }
                // This is reached after success, after a JSON error or after an empty status
                // result, so the spinner stops and the next trigger can load.
                loadingView.stop();
                isLoading=false;
            }
        });
    }

    //检测是否最后一页了
    public boolean isLastPage(JSONObject pageJson) throws JSONException {
        // index and maxpage arrive as strings and are parsed as integers. For example, index "3"
        // with maxpage "3", or index "1" with maxpage "0", both count as the last page.
        int index=Integer.parseInt(pageJson.getString("index"));
        int maxpage=Integer.parseInt(pageJson.getString("maxpage"));
        return index>=maxpage; //当前页不小于最大页即为最后一页
    }

    //接收页面回调
    @Override
    protected void onActivityResult(Bundle resultData) {
        // Results are told apart by the key the bundle holds: "islogin", "evaluation" or "pay". A
        // null bundle is ignored.
        if(resultData!=null){
            if(resultData.containsKey("islogin")){
                boolean islogin=resultData.getBoolean("islogin");
                if(islogin){
                    // When "islogin" is true, the tab is re-selected from the intent extra "type".
                    // Here only "0" to "3" select a tab; any other value loads with the current
                    // statusType.
                    Object paramtype= GetIntentData("type");
                    if(paramtype!=null && "0".equals(paramtype.toString())){
                        ChangeSelect(tabPending);
                    }else if(paramtype!=null && "1".equals(paramtype.toString())){
                        ChangeSelect(tabShipping);
                    }else if(paramtype!=null && "2".equals(paramtype.toString())){
                        ChangeSelect(tabReceived);
                    }else if(paramtype!=null && "3".equals(paramtype.toString())){
                        ChangeSelect(tabEvaluate);
                    }else {
                        loadOrders();
                    }

                }else{
                    BackActivity();
                }
            }else if(resultData.containsKey("evaluation")){
                //隐藏评价按钮
                String orderid=resultData.getString("orderid");
                // The reviewed order is removed from the list through ChangeHide, which also sets
                // the AppStorage flags.
                adapter.ChangeHide(orderid);
            }else if(resultData.containsKey("pay")){
                //支付结果
                int result=resultData.getInt("state");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Back();
        Line();
        Title(getResources().getString(R.string.qbdd));

        orderList=(ListView)this.findViewById(R.id.list_view);
        tabAll=(TextView)this.findViewById(R.id.btn_list_allorder1);
        tabPending=(TextView)this.findViewById(R.id.btn_list_allorder2);
        tabShipping=(TextView)this.findViewById(R.id.btn_list_allorder3);
        tabReceived=(TextView)this.findViewById(R.id.btn_list_allorder4);
        tabEvaluate=(TextView)this.findViewById(R.id.btn_list_allorder5);
        tabAfterSale=(TextView)this.findViewById(R.id.btn_list_allorder6);
        loadingView=(LoadingView)this.findViewById(R.id.loading);
        tipsLabel=(TextView)this.findViewById(R.id.lab_tips);

        // The adapter starts with an empty list, and each reply appends into it.
        adapter=new AllOrderAdapter(AllOrderActivity.this,new ArrayList<JSONObject>());
        orderList.setAdapter(adapter);

        //动态添加footerview
        footerView=new TextView(this);
        footerView.setText(getResources().getString(R.string.loding));
        footerView.setTextSize(16f);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(Color.parseColor("#999999"));
        orderList.addFooterView(footerView);

        //设置底部view样式
        AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44f,this));
        // The footer spans the full width at 44dp, converted to pixels by Default.dip2px.
        footerView.setLayoutParams(lp);

        // onScroll is left empty; the load check runs only when the scroll state changes.
        orderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }

            // While the footer is attached, its position equals orders.size(), so seeing it pushes
            // the sum past the count. With 10 orders and the footer at position 10, 11 > 10
            // triggers a load. Once the footer is removed the last position is 9, 10 > 10 fails,
            // and paging stops. An empty list with the footer showing also loads, since 1 > 0.
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                //如果当前可视的item的总项大于了listview的项，就加载新数据
                if(absListView.getLastVisiblePosition()+1>adapter.orders.size()){
                    loadOrders();
                }
            }
        });

        // Nothing loads until CheckUserIsLogin calls back with true. "type" values "0" to "4"
        // select the second to sixth tab; any other value, or none, loads all orders.
        CheckUserIsLogin(true, new BackCallback() {
            @Override
            public void OnBack(boolean isLogin) {
                if(isLogin){
                    Object paramtype= GetIntentData("type");
                    //将选中状态重置
                    if(paramtype!=null && "0".equals(paramtype.toString())){
                        ChangeSelect(tabPending);
                    }else if(paramtype!=null && "1".equals(paramtype.toString())){
                        ChangeSelect(tabShipping);
                    }else if(paramtype!=null && "2".equals(paramtype.toString())){
                        ChangeSelect(tabReceived);
                    }else if(paramtype!=null && "3".equals(paramtype.toString())){
                        ChangeSelect(tabEvaluate);
                    }else if(paramtype!=null && "4".equals(paramtype.toString())){
                        ChangeSelect(tabAfterSale);
                    }else {
                        loadOrders();
                    }

                }
            }
        });
    }

    /**
     * Holds the order JSON objects in load order. getItemId is the position, and getView recycles
     * AllOrderView rows.
     */
    class AllOrderAdapter extends BaseAdapter{

        private Context context;
        /**
         * The outer scroll listener reads this list directly to compare the loaded count with the
         * visible positions.
         */
        private ArrayList<JSONObject> orders;

        public AllOrderAdapter(Context context,ArrayList<JSONObject> orders){
            this.context=context;
            this.orders=orders;
        }

        public void AddJSONObject(JSONObject data){
            this.orders.add(data);
        }

        //改变订单状态，隐藏
        public void ChangeHide(String orderid){
            // Removes the first order whose "order_id" matches, refreshes the list, and sets the
            // order and "my" flags through AppStorage. If nothing matches, nothing changes. Any
            // exception, such as a missing "order_id" or a null argument, is only printed.
            try{
                for(int i=0;i<orders.size();i++){
                    JSONObject order=orders.get(i);
                    if(orderid.equals(order.getString("order_id"))){
                        orders.remove(order);
                        this.notifyDataSetChanged();
                        AppStorage.setOrder(true,AllOrderActivity.this);
                        AppStorage.setMy(true,AllOrderActivity.this);
                        return;
                    }
                }
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }

        //移除所有数据
        public void Clear(){
            // Does not notify the list, so callers must call notifyDataSetChanged, as ChangeSelect
            // does.
            this.orders.clear();
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // convertView is a row this method returned earlier, so the cast to AllOrderView
            // holds. SetInfo skips the rebuild when the row already shows the same order.
            AllOrderView allOrderView=null;
            if(view==null){
                allOrderView=new AllOrderView(context);
            }else{
                allOrderView=(AllOrderView)view;
            }
            try {
                allOrderView.SetInfo(orders.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return allOrderView;
        }
    }

    /**
     * One order card. Every button listener reads the order id from orderIdLabel at click time, so
     * a recycled card acts on whichever order it currently shows.
     */
    public class AllOrderView extends BaseView{

        /**
         * Maps goods_id to the first thumbnail of that item. It is filled by SetInfo's background
         * thread and sent to EvaluationActivity.
         */
        HashMap<String,String> goodsPics=new HashMap<String,String>();//参评商品与图片

        LinearLayout itemsContainer; //商品列表
        TextView statusLabel; //订单状态

        TextView orderIdLabel; //显示订单号
        TextView moneyLabel; //显示订单合计金额
        TextView numLabel; //显示订单总数量
        TextView freightLabel; //显示快递费用
        Button leftButton; //客服按钮 tag 0 表示 客服 1 表示 取消订单
        LinearLayout rightControl; //右侧显示
        TextView afterSaleLabel; //售后中标识
        Button afterSaleButton; //申请售后
        Button payButton; //付款按钮
        Button evaluateButton; //评价按钮
        Button hideButton; //隐藏按钮
        Button receiptButton; //确认收货按钮
        TextView overLabel; //订单结束状态

        /**
         * This is set as soon as SetInfo starts binding an order, before its item rows arrive.
         */
        String lastOrderId=""; //上次加载完成的orderID
        Handler itemsHandler; //最后绑定的订单的Handler，之前订单线程送来的商品行被丢弃

        public AllOrderView(Context context){
            super(context);

            itemsContainer=(LinearLayout)this.findViewById(R.id.list_control);
            statusLabel=(TextView)this.findViewById(R.id.lab_status);
            orderIdLabel=(TextView)this.findViewById(R.id.lab_orderid);
            moneyLabel=(TextView)this.findViewById(R.id.lab_money);
            numLabel=(TextView)this.findViewById(R.id.lab_num);
            freightLabel=(TextView)this.findViewById(R.id.lab_freight);
            leftButton=(Button)this.findViewById(R.id.left_button);
            rightControl=(LinearLayout)this.findViewById(R.id.right_control);
            afterSaleLabel=(TextView)this.findViewById(R.id.lab_ssz);
            afterSaleButton=(Button)this.findViewById(R.id.btn_ss);
            payButton=(Button)this.findViewById(R.id.btn_paynow);
            evaluateButton=(Button)this.findViewById(R.id.btn_evaluation);
            hideButton=(Button)this.findViewById(R.id.btn_hide);
            receiptButton=(Button)this.findViewById(R.id.btn_confirmreceipt);
            overLabel=(TextView)this.findViewById(R.id.lab_orderover);

            //设置付款按钮事件
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //支付订单
                    PayOrderID(orderIdLabel.getText().toString());

                }
            });

            //设置评价按钮属性
            evaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent=new Intent();
                    // goodsPics is a HashMap, so it goes into the intent as a Serializable extra,
                    // next to the order id.
                    intent.putExtra("goods",goodsPics);
                    intent.putExtra("orderid",orderIdLabel.getText().toString());

                    AllOrderActivity.this.AddActivity(EvaluationActivity.class,0,intent);

                }
            });

            //设置隐藏按钮
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Choice index 0 is the confirm entry. After "m_user_display_order" returns a
                    // non-null status result, the card is removed through ChangeHide and an alert
                    // is shown.
                    DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdycdd), new String[]{getResources().getString(R.string.sure), getResources().getString(R.string.cancel)}, AllOrderActivity.this, new DialogUtils.ChoiceCallback() {
                        @Override
                        public void Back(int index) {
                            if(index==0){ //确定

                                Default.PostServerInfo("m_user_display_order", "order_id", orderIdLabel.getText().toString(), new ServerInfo.JsonObjectCallback() {
                                    @Override
                                    public void OnJsonObject(String msg) {
                                        Object data=Default.CheckServerStatus(msg);
                                        if(data!=null){
                                            //隐藏该条目
                                            adapter.ChangeHide(orderIdLabel.getText().toString());
                                            DialogUtils.showAlert(getResources().getString(R.string.yyc), AllOrderActivity.this);
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            });

            //设置确认收货按钮事件
            receiptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Confirming receipt posts "m_user_complate_order". On a non-null status
                    // result the card is removed from the list, with no alert.
                    DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdsh), new String[]{getResources().getString(R.string.sure), getResources().getString(R.string.cancel)}, AllOrderActivity.this, new DialogUtils.ChoiceCallback() {
                        @Override
                        public void Back(int index) {
                            if(index==0){ //确定
                                Default.PostServerInfo("m_user_complate_order", "order_id", orderIdLabel.getText().toString(), new ServerInfo.JsonObjectCallback() {
                                    @Override
                                    public void OnJsonObject(String msg) {
                                        Object data=Default.CheckServerStatus(msg);
                                        if(data!=null){
                                            adapter.ChangeHide(orderIdLabel.getText().toString());
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });

            //设置售后中事件
            afterSaleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Same target as the after-sale button below: ServiceActivity, given the order
                    // id.
                    Intent intent=new Intent();
                    intent.putExtra("orderid",orderIdLabel.getText().toString()); //传入订单

                    AllOrderActivity.this.AddActivity(ServiceActivity.class,0,intent); //售后申请页

                }
            });

            //申请售后事件
            afterSaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent();
                    intent.putExtra("orderid",orderIdLabel.getText().toString()); //传入订单

                    AllOrderActivity.this.AddActivity(ServiceActivity.class,0,intent); //售后申请页
                }
            });

            //点击查看订单
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent=new Intent();
                    intent.putExtra("orderid",orderIdLabel.getText().toString());
                    AllOrderActivity.this.AddActivity(LookOrderActivity.class,0,intent);

                }
            });

            //设置按钮点击事件
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag set in SetInfo picks the action. With 0, the phone number is fetched
                    // with "get_tell_number" and the returned text is dialled through
                    // Default.CallPhone; with 1, the user is asked to confirm closing the order.
                    // The tag holds a boxed int, which the cast unboxes.
                    if((int)leftButton.getTag()==0){ //客服
                        Default.PostServerInfo("get_tell_number", "order_id", orderIdLabel.getText().toString(), new ServerInfo.JsonObjectCallback() {
                            @Override
                            public void OnJsonObject(String msg) {
                                Object data=Default.CheckServerStatus(msg);
                                if(data!=null){
                                    Default.CallPhone(AllOrderActivity.this,data.toString());
                                }
                            }
                        });

                    }else{ //取消订单
                        DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdgbdd), new String[]{getResources().getString(R.string.sure), getResources().getString(R.string.cancel)}, AllOrderActivity.this, new DialogUtils.ChoiceCallback() {
                            @Override
                            public void Back(int index) {
                                if(index==0){ //确定
                                    Default.PostServerInfo("m_user_close_order", "order_id", orderIdLabel.getText().toString(), new ServerInfo.JsonObjectCallback() {
                                        @Override
                                        public void OnJsonObject(String msg) {
                                            // A closed order stays in the list and the card
                                            // switches to the closed look in place. Only the hide
                                            // button and the over label show, and the left button
                                            // returns to contact mode with tag 0. Because SetInfo
                                            // skips an unchanged order id, this look survives list
                                            // refreshes.
                                            Object data=Default.CheckServerStatus(msg);
                                            if(data!=null){
                                                statusLabel.setText(getResources().getString(R.string.ygb));
                                                payButton.setVisibility(View.GONE);
                                                evaluateButton.setVisibility(View.GONE);
                                                hideButton.setVisibility(View.VISIBLE);
                                                receiptButton.setVisibility(View.GONE);
                                                overLabel.setVisibility(View.VISIBLE);
                                                overLabel.setText(getResources().getString(R.string.ygb));
                                                leftButton.setTag(0);
                                                leftButton.setText(getResources().getString(R.string.lxkf));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                }
            });

        }

        /**
         * Binds one order: the status and refund fields decide which controls are visible, then
         * the item rows are built on a separate thread.
         */
        public void SetInfo(JSONObject info) throws JSONException {

            //同一个订单只加载一次
            if(lastOrderId.equals(info.getString("order_id"))){
                // getView calls SetInfo on every refresh. Returning for an unchanged order id
                // keeps item rows from being rebuilt and keeps in-place changes, such as the
                // closed look.
                return; //已加载过一次
            }
            lastOrderId=info.getString("order_id");
            // Each order gets a fresh map, so a thread still filling the previous order's map
            // keeps its own reference and cannot write into this one.
            goodsPics=new HashMap<String,String>();

            //清理子控件
            while(itemsContainer.getChildCount()>0){
                itemsContainer.removeViewAt(0);
            }

            // A recycled card may still show the previous order's controls, so each of these is
            // reset before the status branch. The left button defaults to contact, tag 0.
            payButton.setVisibility(View.GONE);
            evaluateButton.setVisibility(View.GONE);
            receiptButton.setVisibility(View.GONE);
            afterSaleButton.setVisibility(View.GONE);
            overLabel.setVisibility(View.GONE);
            rightControl.setVisibility(View.VISIBLE);

            leftButton.setVisibility(View.VISIBLE);
            leftButton.setTag(0); //设置默认为客服
            leftButton.setText(getResources().getString(R.string.kf));

            orderIdLabel.setText(info.getString("order_id"));
            //订单的类型
            String status=info.getString("statustext");
            String statusCode=info.getString("status");
            String evaluation_state=info.getString("is_evaluat");

            // The status comes from "statustext". "nopayment" shows pay and turns the left button
            // into cancel (tag 1); "readyship" shows the over label; "shiped" shows receipt;
            // "partshiped" only sets the label; "complete" shows hide and possibly evaluate;
            // "died" shows hide and the closed label.
            if("nopayment".equals(status)){
                statusLabel.setText(getResources().getString(R.string.ddfk)); //订单付款
                hideButton.setVisibility(View.GONE); //隐藏不可见
                payButton.setVisibility(View.VISIBLE); //付款按钮可见
                leftButton.setText(getResources().getString(R.string.qxdd));
                leftButton.setTag(1); //客服按钮设置为取消订单
            }else if("readyship".equals(status)){
                statusLabel.setText(getResources().getString(R.string.dfh)); //待发货
                hideButton.setVisibility(View.GONE); //隐藏不可见
                overLabel.setText(getResources().getString(R.string.dfh)); //待发货
                overLabel.setVisibility(View.VISIBLE);
            }else if("shiped".equals(status)){
                statusLabel.setText(getResources().getString(R.string.yfh)); //已发货
                hideButton.setVisibility(View.GONE);
                receiptButton.setVisibility(View.VISIBLE); //显示确认收货按钮
            }else if("partshiped".equals(status)){
                statusLabel.setText(getResources().getString(R.string.bffh)); //部分发货
                hideButton.setVisibility(View.GONE);
            }else if("complete".equals(status)){
                statusLabel.setText(getResources().getString(R.string.complete)); //已完成
                hideButton.setVisibility(View.VISIBLE);
                //已评价则不显示评价按钮
                if("1".equals(statusCode) && "1".equals(evaluation_state)){
                    // The evaluate button is hidden only when both "status" and "is_evaluat" are
                    // "1"; any other pair shows it.
                    evaluateButton.setVisibility(View.GONE);
                }else {
                    evaluateButton.setVisibility(View.VISIBLE); //将按钮显示出来
                }

            }else if("died".equals(status)){
                statusLabel.setText(getResources().getString(R.string.ygb)); //已关闭
                hideButton.setVisibility(View.VISIBLE);
                overLabel.setText(getResources().getString(R.string.ygb));
                overLabel.setVisibility(View.VISIBLE);
            }

            //不同按钮的根据售后类型判断
            //不能发起新的售后申请的订单 -- 关闭 完成
            if("complete".equals(status) || "died".equals(status)){
                afterSaleButton.setVisibility(View.GONE);
            }else{
                //退款状态订单都不显示申请售后
                if(info.has("refund_status") && !info.getString("refund_status").equals("1")){//不是退款状态
                    // This is reached only when refund_status exists and is not "1". The button
                    // then also needs open_refund "1" and a pay_status that is neither "0" nor
                    // empty. For example, refund_status "0", open_refund "1", pay_status "1" shows
                    // it, while pay_status "0" hides it.
                    if(info.has("open_refund") && info.getString("open_refund").equals("1")){//允许申请退款
                        if(info.has("pay_status") && info.getString("pay_status")!=null && !info.getString("pay_status").equals("0") && !info.getString("pay_status").equals("")){//已付款，可以申请售后
                            afterSaleButton.setVisibility(View.VISIBLE);
                        }else{
                            afterSaleButton.setVisibility(View.GONE);
                        }
                    }else{
                        afterSaleButton.setVisibility(View.GONE);
                    }
                }else{
                    afterSaleButton.setVisibility(View.GONE);
                }
            }

            //退款中且订单未关闭、未完成
            if(info.has("refund_status") && info.getString("refund_status").equals("1") && !"died".equals(status) && !"complete".equals(status)){
                //商品售后提醒消息
                afterSaleLabel.setVisibility(View.VISIBLE);
            }else{
                // The label and the after-sale button never show together: the label needs
                // refund_status "1", and the button needs any other value.
                afterSaleLabel.setVisibility(View.GONE);
            }

            //合计加载
            moneyLabel.setText(info.getString("final_amount_S"));
            // Amount, item count and freight are shown exactly as the server sends the text, with
            // no parsing.
            numLabel.setText(info.getString("itemnum"));
            freightLabel.setText(info.getString("cost_freight_S"));

            // Each bind makes a new Handler and stores it in itemsHandler. Because getView runs on
            // the main thread, messages are handled there. A handler that is no longer the current
            // one drops its rows, so a slow thread from an earlier order cannot add items to this
            // card.
            final Handler handler=itemsHandler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(this!=itemsHandler){
                        return;
                    }
                    ListOrderView listOrderView=(ListOrderView)msg.obj;
                    //最后一个元素将底线去掉
                    if((int)listOrderView.getTag()==1){
                        // Tag 1 marks the last item, whose bottom divider is removed.
                        listOrderView.removeBottomLine();
                    }
                    itemsContainer.addView(listOrderView);
                }
            };

            //将商品信息添加
            final HashMap<String,String> pics=goodsPics;
            // For each entry of "order_items", the thread does the following. It records goods_id
            // with the first goods' "pic1_thumb" when goods is non-empty, then builds a
            // ListOrderView. It tags that view 1 if it is the last entry and 0 otherwise, tags its
            // image with goods_id, and posts it to handler. A JSONException stops the loop,
            // leaving the rows already posted.
            new Thread(){
                @Override
                public void run() {
                    try {
                        JSONArray items=info.getJSONArray("order_items");
                        int itemLength=items.length();
                        for(int i=0;i<itemLength;i++){
                            JSONObject item=items.getJSONObject(i);
                            JSONArray goods=item.getJSONArray("goods");
                            if(goods.length()>0){
                                pics.put(item.getString("goods_id"),goods.getJSONObject(0).getString("pic1_thumb"));
                            }
                            ListOrderView listOrderView=new ListOrderView(getContext());
                            listOrderView.SetInfo(item);
                            if(i==itemLength-1){ //倒数
                                listOrderView.setTag(1);
                            }else{
                                listOrderView.setTag(0);
                            }
                            listOrderView.img_image.setTag(item.getString("goods_id"));

                            Message msg=new Message();
                            msg.obj=listOrderView;
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        //支付订单，同结算页的支付
        public void PayOrderID(final String orderID){
            // The string "success" removes the card and shows a completion alert, and an empty
            // string shows a different alert. Any other result, including null, does nothing.
            Default.PostServerInfo("m_checkout_order_pay", "order_id", orderID, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String msg) {
                    Object data=Default.CheckServerStatus(msg);
                    if("success".equals(data)){
                        adapter.ChangeHide(orderID);
                        DialogUtils.showAlert(getResources().getString(R.string.zfwc), AllOrderActivity.this);
                    }else if("".equals(data)){
                        DialogUtils.showAlert(getResources().getString(R.string.byxzf), AllOrderActivity.this);
                    }
                }
            });
        }

    }
}
