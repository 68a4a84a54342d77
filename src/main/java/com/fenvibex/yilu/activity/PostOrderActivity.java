/*
 * Drives a checkout screen. It posts the buynow payload from the launching intent to fetch order
 * data, then fills the item list, promotions, default address, totals and the bottom popups for
 * shipping, payment, points, invoice and message. Then it creates the order and pays it.
 * loadCheckoutData runs first from onCreate and again after an address is picked, with fromAddress
 * set so items and the default address are not redrawn. refreshPriceSummary re-prices using the
 * chosen address, shipping and points. A successful submit stores the order id and locks editing,
 * so later pay taps only retry payment.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseKeyBoardActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.BankView;
import com.fenvibex.yilu.view.ExpressView;
import com.fenvibex.yilu.view.IntegrationView;
import com.fenvibex.yilu.view.InvoiceView;
import com.fenvibex.yilu.view.LeaveView;
import com.fenvibex.yilu.view.ListActivityView;
import com.fenvibex.yilu.view.ListOrderView;
import com.fenvibex.yilu.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostOrderActivity extends BaseKeyBoardActivity {

    LoadingView loadingView;
    Button payButton;
    TextView couponLabel;
    public RelativeLayout maskView;
    public ExpressView expressView;
    public BankView bankView;
    public IntegrationView integrationView;
    public InvoiceView invoiceView;
    public LeaveView leaveView;
    public TextView integrationLabel;
    public TextView expressLabel;
    public TextView bankLabel;
    public TextView invoiceLabel;
    public LinearLayout orderList;
    public LinearLayout activityList;
    public RelativeLayout bottomView;
    TextView moneyLabel;
    TextView nameLabel;
    TextView mobileLabel;
    TextView addressTipsLabel;
    TextView addressLabel;
    EditText leaveEdit;
    TextView countLabel;
    TextView downMoneyLabel;
    TextView shipmentLabel;
    /**
     * Payable total parsed from the server's final_amount string. Both loadCheckoutData and
     * refreshPriceSummary overwrite it and print it with two decimals.
     */
    double finalAmount = 0.00;
    /**
     * Set from the server's invoice value, where 1 means true and any other number false. When
     * false, the invoice row is hidden.
     */
    public boolean invoiceRequired = true;
    /**
     * True when the checkout data carries an orderform array, which then feeds the message popup;
     * otherwise the message row is hidden.
     */
    boolean hasOrderForm = true;
    RelativeLayout remarkLayout;
    TextView remarkText;
    /**
     * The buynow intent extra, sent as text with the checkout data request; null means there is
     * nothing to check out.
     */
    Object buyNowData;
    /**
     * "0" means no address. Pricing, submitting, the coupon tap and the shipping tap all check it
     * before going on.
     */
    String addressId = "0";
    /**
     * Empty until order creation succeeds; once set, the pay button skips creation and only calls
     * payOrder.
     */
    String orderId = "";
    /**
     * Set by lockEditing after the order is created; each tap handler returns early while it is
     * true.
     */
    boolean locked = false;
    /**
     * After an address has been picked, reloads skip rebuilding the item list and the default
     * address, so the selected one stays on screen.
     */
    boolean fromAddress = false;

    /**
     * Drops everything up to and including the first comma, e.g. "12,Beijing" becomes "Beijing";
     * input without a comma comes back unchanged.
     */
    public String removeLeadingSegment(String input){
        String output = input;
        int index = output.indexOf(",");
        if ( index >= 0 ){
            output = output.substring(index + 1);
        }
        return output;
    }

    /**
     * Posts the buynow payload under the key buynow and stops the spinner as soon as any reply
     * arrives. On a usable reply it sets the total, the invoice flag and the order-form flag, then
     * redraws the panels. A JSONException from a missing key is only logged, leaving whatever was
     * drawn before that key was reached.
     */
    public void loadCheckoutData(){
        loadingView.start();
        Default.PostServerInfo("m_checkout_order_data", "buynow", buyNowData.toString(), new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                loadingView.stop();
                Object jsonObject = Default.CheckServerStatus(data);
                try {
                    if(jsonObject != null){
                        JSONObject info = (JSONObject) jsonObject;
                        JSONObject priceSum = info.getJSONObject("pricesum");
                        // final_amount arrives as a string, e.g. "25.5" is shown as ￥25.50.
                        finalAmount = Double.parseDouble(priceSum.getString("final_amount"));
                        downMoneyLabel.setText(String.format("￥%.2f", finalAmount));
                        // Only the value 1 requires an invoice; parseInt throws
                        // NumberFormatException on a non-numeric string.
                        if(Integer.parseInt(info.getString("invoice")) == 1)
                            invoiceRequired = true;
                        else
                            invoiceRequired = false;
                        hasOrderForm = info.has("orderform");
                        // Skipped on an address reload, so the item list is not rebuilt and the
                        // address just chosen is not replaced by the server default.
                        if(!fromAddress){
                            //显示订单信息
                            showPriceSummary(info);
                            //显示默认地址
                            setAddress(null, null, null, null);
                            // The address is cleared first and only filled when an address object
                            // is present and has at least one key.
                            if( info.has("address") && info.getJSONObject("address") instanceof JSONObject ) {
                                JSONObject address = info.getJSONObject("address");
                                if (address.length() > 0) {
                                    // The address line joins province, city, district and
                                    // community, each with its part before the first comma
                                    // removed, and then the street address.
                                    String fullAddress = removeLeadingSegment(address.getString("province"));
                                    fullAddress += removeLeadingSegment(address.getString("city"));
                                    fullAddress += removeLeadingSegment(address.getString("dist"));
                                    fullAddress += removeLeadingSegment(address.getString("community"));
                                    fullAddress += address.getString("address");
                                    // addr_id becomes addressId, which later pricing and order
                                    // creation send to the server.
                                    setAddress(address.getString("contname"), fullAddress, address.getString("mobile"), address.getString("addr_id"));
                                } else {
                                    setAddress(null, null, null, null);
                                }
                            } else {
                                setAddress(null, null, null, null);
                            }
                        }

                        //显示运费方式
                        expressView.SetInfo(info.getJSONArray("freight"));
                        //显示积分
                        integrationView.SetMemberPoint(priceSum);
                        //显示发票抬头输入框
                        if(!invoiceRequired)
                            findViewById(R.id.tap_invoice).setVisibility(View.GONE);
                        //显示留言项
                        if(hasOrderForm)
                            leaveView.SetInfo(info.getJSONArray("orderform"));
                        else
                            findViewById(R.id.tap_leaveamessage).setVisibility(View.GONE);
                        // An absent or empty bei value hides the remark row; otherwise the row
                        // shows that value followed by a fixed resource suffix.
                        if( !info.has("bei") || "".equals(info.getString("bei")) ) {
                            remarkLayout.setVisibility(View.GONE);
                        } else {
                            remarkText.setText(info.getString("bei") + getResources().getString(R.string.bei));
                            remarkLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Raises the three popups that contain text inputs by the keyboard height; onKeyboardHidden
     * puts them back to zero.
     */
    @Override
    public void onKeyboardShown(int height) {
        //输入框获得焦点并且键盘显示出来
        //相应获得焦点的控件高度移到键盘的上面
        integrationView.setParentMarginBottom(height);
        invoiceView.setParentMarginBottom(height);
        leaveView.setParentMarginBottom(height);
    }

    /**
     * A null name means no address. The fields are cleared, a no-address message shows in the
     * mobile slot, and addressId returns to "0". Any other name shows the given values and stores
     * id as addressId.
     */
    public void setAddress(String name, String address, String mobile, String id){

        if(name != null){
            nameLabel.setText(name);
            addressLabel.setText(address);
            addressId = id;
            mobileLabel.setText(mobile);
            addressTipsLabel.setVisibility(View.VISIBLE);
        }else{
            nameLabel.setText("");
            mobileLabel.setText(getResources().getString(R.string.noszshdz));
            addressLabel.setText("");
            addressId = "0";
            addressTipsLabel.setVisibility(View.GONE);
        }
    }

    //显示活动
    public void  showActivityList( JSONArray activities ) throws JSONException {
        // An empty array hides the promotions list.
        if(activities.length() == 0)
            activityList.setVisibility(View.GONE);

        // Each promotion object gets its own ListActivityView appended; showPriceSummary clears
        // the list before calling this.
        for(int k = 0; k < activities.length(); k++)
        {
            JSONObject object = activities.getJSONObject(k);
            ListActivityView view = new ListActivityView(PostOrderActivity.this);
            view.SetInfo(object);
            this.activityList.addView(view);
        }
    }

    //显示订单
    public void showOrderItems(final JSONArray items,
                               final JSONObject priceSum) throws JSONException {

        // count sums each item's qty string, e.g. quantities "2" and "3" give 5 in the count
        // label. A non-numeric qty throws NumberFormatException.
        int count = 0;
        for(int k = 0; k < items.length(); k++)
        {
            ListOrderView view = new ListOrderView(PostOrderActivity.this);
            view.SetCartInfo(items.getJSONObject(k));
            this.orderList.addView(view);
            count += Integer.parseInt(items.getJSONObject(k).getString("qty"));
        }

        // Subtotal and freight are shown as the raw pricesum strings, without formatting.
        moneyLabel.setText(priceSum.getString("total_amount"));
        countLabel.setText(getResources().getString(R.string.gong) + count + getResources().getString(R.string.jsp));
        shipmentLabel.setText(priceSum.getString("cost_freight"));
    }

    //显示价格
    public void showPriceSummary(final JSONObject info) throws JSONException {

        // Both lists are emptied before redrawing, so a reload does not append a second copy of
        // every row.
        this.orderList.removeAllViews();
        this.activityList.removeAllViews();

        JSONObject priceSum = info.getJSONObject("pricesum");
        JSONArray items = info.getJSONArray("items");

        //显示订单
        showOrderItems(items, priceSum);

        // Promotions come from pricesum.pmt. If pmt is missing, this throws after the items are
        // already drawn.
        JSONArray activities = priceSum.getJSONArray("pmt");

        //显示活动
        showActivityList(activities);
    }

    /**
     * Re-prices with the current points, address and shipping choice. It returns without a request
     * when there is no buynow extra, and shows an alert and stops when the address or shipping is
     * missing.
     */
    public void refreshPriceSummary(){
        final Object buynow = GetIntentData("buynow");
        if(buynow == null)
            return;

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("point", integrationView.GetInfo());

        // Under the "0" sentinel no request is sent until an address is chosen.
        if("0".equals(addressId)){
            DialogUtils.showAlert(getResources().getString(R.string.noshdz), PostOrderActivity.this);
            loadingView.stop();
            return;
        }

        map.put("address", addressId);

        String shipping = expressView.GetInfo();
        // An empty shipping string means no method is chosen in the shipping popup.
        if("".equals(shipping)){
            DialogUtils.showAlert(getResources().getString(R.string.pswx), PostOrderActivity.this);
            loadingView.stop();
            return;
        }
        map.put("shipping", shipping);

        map.put("buynow", buynow.toString());

        Default.PostServerInfo("m_checkout_order_pricesum", map, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                Object jsonObject = Default.CheckServerStatus(data);
                if(jsonObject != null){
                    try {
                        JSONObject info = (JSONObject) jsonObject;
                        // This reply is flat: final_amount and cost_freight sit at the top level
                        // rather than under pricesum.
                        finalAmount = Double.parseDouble(info.getString("final_amount"));
                        downMoneyLabel.setText(String.format("￥%.2f", finalAmount));
                        shipmentLabel.setText(getResources().getString(R.string.yfs) + info.getString("cost_freight"));
                        showFreight(info);
                        // The whole reply is handed to the points popup so it can refresh from the
                        // new totals.
                        integrationView.SetInfo(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Undoes onKeyboardShown so the popups sit at their normal position again.
     */
    @Override
    public void onKeyboardHidden(int height) {
        //键盘隐藏
        //scrollview全部显示
        integrationView.setParentMarginBottom(0);
        invoiceView.setParentMarginBottom(0);
        leaveView.setParentMarginBottom(0);
    }

    //支付订单
    public void payOrder( final String orderId){

        // Sends only the order id. A null checked result just stops the spinner, and an empty
        // string shows the cannot-pay alert. The literal "success" hides the pay button, shows the
        // done alert and sets the three AppStorage flags to true.
        Default.PostServerInfo("m_checkout_order_pay", "order_id", orderId, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                Object jsonObject = Default.CheckServerStatus(data);
                if( jsonObject == null ){
                    loadingView.stop();
                } else if ( "".equals(jsonObject) ){
                    DialogUtils.showAlert(getResources().getString(R.string.byxzf), PostOrderActivity.this);
                    loadingView.stop();
                } else if ( "success".equals(jsonObject) ){
                    payButton.setVisibility(View.GONE);
                    DialogUtils.showAlert(getResources().getString(R.string.zfwc), PostOrderActivity.this);
                    loadingView.stop();
                    AppStorage.setOrder(true, PostOrderActivity.this);
                    AppStorage.setCar(true, PostOrderActivity.this);
                    AppStorage.setMy(true, PostOrderActivity.this);
                }
            }
        });
    }

    /**
     * Shows the freight and appends the order discount when pmt_order parses to a non-zero number.
     * For example, freight "10" with pmt_order "5.00" gives the yfs text, 10, the ddyh text, then
     * 5.00, while "0" adds nothing.
     */
    public void showFreight(JSONObject info) throws JSONException {
        shipmentLabel.setText(getResources().getString(R.string.yfs) + info.getString("cost_freight"));
        String orderDiscount = info.getString("pmt_order");
        double discountValue = Double.parseDouble(orderDiscount);
        if( discountValue != 0 )
            shipmentLabel.setText( shipmentLabel.getText() + getResources().getString(R.string.ddyh) + orderDiscount );
    }

    /**
     * Disables the button while it works. With an order already created it only retries payment.
     * Otherwise it checks address, shipping, payment method and required message fields in that
     * order; each failure shows an alert, stops the spinner and re-enables the button. It then
     * posts the whole form to create the order.
     */
    public void btn_paynow_click(View v){
        payButton.setClickable(false);

        if(!"".equals(orderId)) {
            //已下订单尝试支付
            payOrder(orderId);
            payButton.setClickable(true);
            return;
        }
        //提交订单
        loadingView.start();
        final Object buynow = GetIntentData("buynow");
        if(buynow == null){
            return;
        }

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("point", integrationView.GetInfo());

        if("0".equals(addressId)){
            DialogUtils.showAlert(getResources().getString(R.string.noshdz), PostOrderActivity.this);
            loadingView.stop();
            payButton.setClickable(true);
            return;
        }

        map.put("address", addressId);

        String shipping = expressView.GetInfo();
        if("".equals(shipping)){
            DialogUtils.showAlert(getResources().getString(R.string.pswx), PostOrderActivity.this);
            loadingView.stop();
            payButton.setClickable(true);
            return;
        }
        map.put("shipping", shipping);

        map.put("buynow", buynow.toString());

        // The invoice list is read by position: entries 0 to 3 become is_tax, tax_type,
        // tax_company and tax_content, so GetInfo must return at least four entries.
        ArrayList<String> invoice = invoiceView.GetInfo();
        map.put("invoice[is_tax]", invoice.get(0));
        map.put("invoice[tax_type]", invoice.get(1));
        map.put("invoice[tax_company]", invoice.get(2));
        map.put("invoice[tax_content]", invoice.get(3));

        // The memo is taken from the inline message field, apart from the form fields the message
        // popup returns.
        map.put("memo", leaveEdit.getText().toString());

        String payment = bankView.GetInfo();
        if("".equals(payment)){
            DialogUtils.showAlert(getResources().getString(R.string.zfwx), PostOrderActivity.this);
            loadingView.stop();
            payButton.setClickable(true);
            return;
        }
        map.put("payment", payment);

        // A null map from the message popup means a required field is empty. Otherwise its entries
        // are merged into the request, and a key already set would be replaced.
        HashMap<String,String> data = leaveView.GetInfo();
        if(data == null){
            DialogUtils.showAlert(getResources().getString(R.string.txzdxx), PostOrderActivity.this);
            loadingView.stop();
            payButton.setClickable(true);
            return;
        }
        map.putAll(data);

        Default.PostServerInfo("m_checkout_order_create", map, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                Object jsonObject = Default.CheckServerStatus(data);
                if( jsonObject != null ) {
                    try {
                        JSONObject info = (JSONObject) jsonObject;
                        // Storing order_id before locking means a later pay tap goes straight to
                        // payOrder rather than creating a second order.
                        orderId = info.getString("order_id");
                        lockEditing();
                        payOrder(orderId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    loadingView.stop();
                }
                // Re-enabled after every reply, whether or not creation succeeded.
                payButton.setClickable(true);
            }
        });
    }

    /**
     * Puts the shipping label back to the qxz text after the address changes, since shipping
     * options depend on the address.
     */
    public void resetExpressLabel(){
        expressLabel.setText(getResources().getString(R.string.qxz));
    }

    //锁定可操作项目
    public void lockEditing(){
        // Disables the memo field and sets locked, which stops each tap handler from opening its
        // popup or the address picker.
        leaveEdit.setEnabled(false);
        locked = true;
    }

    /**
     * Ignored while locked; with no address it shows the missing-address alert.
     */
    public void tap_coupon_click(View v){
        if(locked)
            return;

        if("0".equals(addressId)){
            DialogUtils.showAlert(getResources().getString(R.string.noshdz), PostOrderActivity.this);
            loadingView.stop();
            return;
        }
    }

    public void tap_address_click(View v){
        if(locked)
            return;

        AddActivity(SelectAddressActivity.class);
    }

    public void tap_express_click(View v){
        // Unlike the other handlers, the missing-address check comes before the lock check, so a
        // locked screen with no address still shows the alert.
        if("0".equals(addressId)){
            DialogUtils.showAlert(getResources().getString(R.string.noshdz), PostOrderActivity.this);
            loadingView.stop();
            return;
        }
        if(locked)
            return;
        expressView.Show();
    }

    public void tap_bank_click(View v){
        if(locked)
            return;

        bankView.Show();
    }

    public void tap_integration_click(View v){
        if(locked)
            return;

        integrationView.Show();
    }

    public void tap_invoice_click(View v){
        if(locked)
            return;

        invoiceView.Show();
    }

    public void tap_leaveamessage_click(View v){
        if(locked)
            return;

        leaveView.Show();
    }

    /**
     * Only forwards to the base class; address results are handled by the Bundle overload below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A Bundle carrying isaddress sets fromAddress, reloads the checkout data, shows the chosen
     * address at once and resets the shipping label. Because fromAddress is set, the reload's
     * reply does not overwrite this address.
     */
    @Override
    protected void onActivityResult(Bundle data){
        //地址存取
        if(data != null && data.containsKey("isaddress"))
        {
            fromAddress = true;
            loadCheckoutData();
            setAddress(data.getString("name"), data.getString("address"), data.getString("mobile"), data.getString("id"));
            resetExpressLabel();
        }
    }

    /**
     * Full width at the bottom of view, so a popup's negative bottom margin keeps it below the
     * screen until Show.
     */
    RelativeLayout.LayoutParams panelParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Title(getResources().getString(R.string.js));

        this.loadingView = (LoadingView) findViewById(R.id.loading);
        this.payButton = (Button) findViewById(R.id.btn_paynow);
        this.maskView = (RelativeLayout) findViewById(R.id.view_mask);
        // The mask swallows every touch, so controls under it cannot be tapped while it is
        // visible.
        this.maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.couponLabel = (TextView) findViewById(R.id.lab_coupon);
        this.expressLabel = (TextView) findViewById(R.id.lab_express);
        this.bankLabel = (TextView) findViewById(R.id.lab_bank);
        this.integrationLabel = (TextView) findViewById(R.id.lab_integration);
        this.invoiceLabel = (TextView) findViewById(R.id.lab_invoice);
        this.bottomView = (RelativeLayout) findViewById(R.id.bottom_view);
        this.moneyLabel = (TextView) findViewById(R.id.lab_money);
        this.nameLabel = (TextView) findViewById(R.id.lab_name);
        this.mobileLabel = (TextView) findViewById(R.id.lab_mobile);
        this.addressTipsLabel = (TextView) findViewById(R.id.lab_address_tips);
        this.addressLabel = (TextView) findViewById(R.id.lab_address);
        this.leaveEdit = (EditText) findViewById(R.id.txt_leave);
        this.countLabel = (TextView) findViewById(R.id.lab_count);
        this.downMoneyLabel = (TextView) findViewById(R.id.lab_down_money);
        this.orderList = (LinearLayout) findViewById(R.id.list_order);
        this.shipmentLabel = (TextView) findViewById(R.id.lab_shipment);
        this.activityList = (LinearLayout) findViewById(R.id.list_activity);
        this.remarkLayout = (RelativeLayout) findViewById(R.id.rela_bei);
        this.remarkText = (TextView) findViewById(R.id.bei);

        // Each popup gets a back reference to this activity and is added to view at the bottom.
        this.expressView = new ExpressView(PostOrderActivity.this);
        this.expressView.postOrderActivity = this;
        view.addView(expressView, panelParams());

        this.bankView = new BankView(PostOrderActivity.this);
        this.bankView.postOrderActivity = this;
        view.addView(bankView, panelParams());

        this.integrationView = new IntegrationView(PostOrderActivity.this);
        this.integrationView.postOrderActivity = this;
        view.addView(integrationView, panelParams());

        this.invoiceView = new InvoiceView(PostOrderActivity.this);
        this.invoiceView.postOrderActivity = this;
        view.addView(invoiceView, panelParams());

        this.leaveView = new LeaveView(PostOrderActivity.this);
        this.leaveView.postOrderActivity = this;
        view.addView(leaveView, panelParams());

        // Without a buynow extra the bottom bar is hidden and an alert shown, so nothing can be
        // submitted; otherwise the checkout data loads.
        buyNowData = GetIntentData("buynow");
        if(buyNowData == null){
            bottomView.setVisibility(View.GONE);
            DialogUtils.showAlert(getResources().getString(R.string.jzsb), PostOrderActivity.this);
        }else{
            loadCheckoutData();
        }
    }
}
