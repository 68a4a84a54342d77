/*
 * Shows one order's details. onCreate binds the labels, reads "orderid" from the intent and posts
 * it to "m_user_get_order_details". The reply fills the address, item list, amounts, ids, times,
 * invoice, promotion code and latest tracking step, and it also saves "type" and "postid" for the
 * tracking screen. The pay bar stays only when "statustext" is "nopayment", and btn_paynow_click
 * sends the same order id to "m_checkout_order_pay". The orderId, orderType and postId fields
 * carry state from the details reply to the click handlers.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.ListOrderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookOrderActivity extends BaseActivity {
    TextView nameLabel;
    TextView mobileLabel;
    TextView addressLabel;
    TextView infoLabel;
    TextView memoLabel;
    LinearLayout itemsLayout;
    TextView moneyLabel;
    TextView freightLabel;
    TextView payMoneyLabel;
    TextView scoreLabel;
    TextView promotionLabel;
    TextView orderIdLabel;
    TextView paymentLabel;
    TextView shippingLabel;
    TextView createTimeLabel;
    TextView payTimeLabel;
    TextView shipTimeLabel;
    Button payButton;
    LinearLayout invoiceLayout;
    TextView taxCompanyLabel;
    TextView taxContentLabel;
    RelativeLayout logisticsLayout;
    TextView trackInfoLabel;
    TextView trackTimeLabel;
    TextView tgCodeLabel;
    RelativeLayout bottomView;
    RelativeLayout tgLayout;
    /**
     * Set once in onCreate from the intent and reused by payOrder and tap_logistics_click.
     */
    String orderId;
    /**
     * Stays empty until the details reply supplies it, and while either this or postId is empty,
     * the tracking tap does nothing.
     */
    String orderType = "";
    String postId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.Back();
        this.Title(getResources().getString(R.string.ckdd));
        this.Line();
        nameLabel = (TextView)this.findViewById(R.id.lab_name);
        mobileLabel = (TextView)findViewById(R.id.lab_mobile);
        addressLabel = (TextView)findViewById(R.id.lab_address);
        infoLabel = (TextView)findViewById(R.id.lab_info);
        memoLabel = (TextView)findViewById(R.id.lab_memo);
        moneyLabel = (TextView)findViewById(R.id.lab_money);
        freightLabel = (TextView)findViewById(R.id.lab_freight);
        payMoneyLabel = (TextView)findViewById(R.id.lab_pmoney);
        scoreLabel = (TextView)findViewById(R.id.lab_jf);
        promotionLabel = (TextView)findViewById(R.id.lab_pmt);
        orderIdLabel = (TextView)findViewById(R.id.lab_orderid);
        paymentLabel = (TextView)findViewById(R.id.lab_pay);
        shippingLabel = (TextView)findViewById(R.id.lab_kd);
        createTimeLabel = (TextView)findViewById(R.id.lab_creattime);
        payTimeLabel = (TextView)findViewById(R.id.lab_paytime);
        shipTimeLabel = (TextView)findViewById(R.id.lab_ship);
        itemsLayout = (LinearLayout)findViewById(R.id.list_view);
        payButton = (Button)findViewById(R.id.btn_paynow);
        taxCompanyLabel = (TextView)findViewById(R.id.lab_taxcompany);
        taxContentLabel = (TextView)findViewById(R.id.lab_taxcontent);
        invoiceLayout = (LinearLayout)findViewById(R.id.view_invoice);
        logisticsLayout = (RelativeLayout)findViewById(R.id.logistics_view);
        trackInfoLabel = (TextView)findViewById(R.id.lab_kdinfo);
        trackTimeLabel = (TextView)findViewById(R.id.lab_kdtime);
        tgCodeLabel = (TextView)findViewById(R.id.lab_tg);
        bottomView = (RelativeLayout)findViewById(R.id.bottom_view);
        tgLayout = (RelativeLayout)findViewById(R.id.rela_tg);
        orderId = GetIntentData("orderid").toString();
        // Uses the single-parameter form of PostServerInfo, sending only order_id.
        Default.PostServerInfo("m_user_get_order_details", "order_id", orderId, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String json) {
                Object obj = Default.CheckServerStatus(json);
                try {
                    if (obj != null) {
                        JSONObject jsonObj = (JSONObject) obj;
                        nameLabel.setText(jsonObj.getString("ship_name"));
                        mobileLabel.setText(jsonObj.getString("ship_mobile"));
                        addressLabel.setText(jsonObj.getString("ship_area"));
                        // The item count is placed between two string resources to form the
                        // summary line.
                        infoLabel.setText(getResources().getString(R.string.spg) + jsonObj.getString("itemnum") + getResources().getString(R.string.jian));
                        memoLabel.setText(jsonObj.getString("memo"));
                        JSONArray items = jsonObj.getJSONArray("order_items");
                        for (int i = 0; i < items.length(); i++) {
                            ListOrderView view = new ListOrderView(LookOrderActivity.this);
                            view.SetInfo(items.getJSONObject(i));
                            itemsLayout.addView(view);
                        }
                        moneyLabel.setText(jsonObj.getString("total_amount_S"));
                        freightLabel.setText(jsonObj.getString("cost_freight_S"));
                        payMoneyLabel.setText(jsonObj.getString("final_amount_S"));
                        // The pay button repeats the final amount after the buy-now label.
                        payButton.setText(getResources().getString(R.string.buynow) + ":" + jsonObj.getString("final_amount_S"));
                        // A score of "0" is shown plainly, and any other value is shown as a
                        // deduction, so "120" becomes "-120".
                        if ("0".equals(jsonObj.getString("score_u"))) {
                            scoreLabel.setText("0");
                        } else {
                            scoreLabel.setText("-"+ jsonObj.getString("score_u"));
                        }
                        // Unlike the score, the promotion amount is always prefixed with a minus,
                        // even when it is zero.
                        promotionLabel.setText("-" + jsonObj.getString("pmt_money_S"));
                        orderIdLabel.setText(jsonObj.getString("order_id"));
                        paymentLabel.setText(jsonObj.getString("payment"));
                        // An empty or "0" iden_code hides the code row.
                        if (jsonObj.getString("iden_code").equals("") || jsonObj.getString("iden_code").equals("0")) {
                            tgLayout.setVisibility(View.GONE);
                        } else {
                            tgLayout.setVisibility(View.VISIBLE);
                            tgCodeLabel.setText(jsonObj.getString("iden_code"));
                        }
                        shippingLabel.setText(jsonObj.getString("shipping"));
                        createTimeLabel.setText(jsonObj.getString("createtime_hum"));
                        payTimeLabel.setText(jsonObj.getString("paytime_hum"));
                        shipTimeLabel.setText(jsonObj.getString("shiptime_hum"));
                        // This string is the Unix epoch as rendered at UTC+8, so a zero ship time
                        // is replaced by the not-shipped text.
                        if ("1970-01-01 08:00:00".equals(jsonObj.getString("shiptime_hum"))) {
                            shipTimeLabel.setText(getResources().getString(R.string.wfh));
                        }
                        // If tax_type is absent, the invoice block keeps its layout state; "0"
                        // hides it, and any other value fills the company and content.
                        if (jsonObj.has("tax_type")) {
                            if ("0".equals(jsonObj.getString("tax_type"))) {
                                invoiceLayout.setVisibility(View.GONE);
                            } else {
                                taxCompanyLabel.setText(jsonObj.getString("tax_company"));
                                taxContentLabel.setText(jsonObj.getString("tax_content"));
                            }
                        }
                        // The pay bar is hidden for every status except "nopayment".
                        if (!"nopayment".equals(jsonObj.getString("statustext"))) {
                            bottomView.setVisibility(View.GONE);
                        }
                        // When a "send" object is present, the latest tracking step is shown and
                        // the row becomes visible; otherwise the row is hidden.
                        if (jsonObj.has("send")) {
                            trackInfoLabel.setText(jsonObj.getJSONObject("send").getString("context"));
                            trackTimeLabel.setText(jsonObj.getJSONObject("send").getString("time"));
                            logisticsLayout.setVisibility(View.VISIBLE);
                        } else {
                            logisticsLayout.setVisibility(View.GONE);
                        }
                        // Both keys are optional, and if either is missing, its field stays empty
                        // and the tracking screen cannot be opened.
                        if (jsonObj.has("type"))
                            orderType = jsonObj.getString("type");
                        if (jsonObj.has("postid"))
                            postId = jsonObj.getString("postid");
                    }
                } catch (JSONException e) {
                    // A missing key throws here and stops filling at that point; fields set before
                    // it keep their values.
                    e.printStackTrace();
                }
            }
        });
    }
    public void btn_paynow_click(View v) {
        payOrder(this.orderId);
    }
    /**
     * Pays as the checkout does (m_checkout_order_pay). On success the pay bar goes and the order
     * and me pages are flagged for reload.
     */
    public void payOrder(String orderId) {
        Default.PostServerInfo("m_checkout_order_pay", "order_id", orderId, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String json) {
                Object obj = Default.CheckServerStatus(json);
                // An empty result shows the cannot-pay alert. Any result other than "" or
                // "success", including null, changes nothing on screen.
                if ("".equals(obj)) {
                    DialogUtils.showAlert(getResources().getString(R.string.byxzf), LookOrderActivity.this);
                } else if ("success".equals(obj)) {
                    bottomView.setVisibility(View.GONE);
                    DialogUtils.showAlert(getResources().getString(R.string.zfwc), LookOrderActivity.this);
                    AppStorage.setOrder(true, LookOrderActivity.this);
                    AppStorage.setMy(true, LookOrderActivity.this);
                }
            }
        });
    }
    public void tap_logistics_click(View v) {
        // Requires both tracking values from the details reply; otherwise the tap is ignored.
        if (orderType.equals("") || postId.equals("")) return;
        Intent intent = new Intent();
        intent.putExtra("type", orderType);
        intent.putExtra("postid", postId);
        intent.putExtra("orderid", orderId);
        // Passes the tracking values under the keys LogisticsActivity reads, with orderid taken
        // from the intent rather than the reply.
        AddActivity(LogisticsActivity.class, 0, intent);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base class; results reach this screen through the Bundle overload
        // below.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onActivityResult(Bundle extraData) {
        if (extraData != null) {
            if (extraData.containsKey("pay")) {
                extraData.getInt("state");
            }
        }
    }
}
