/*
 * Renders one order row of the main activity's order list and carries its actions. SetInfo sets
 * labels and buttons from the order's statustext and refund fields. It then builds one
 * ListOrderView per item on a worker thread and hands each to a Handler, which adds it to
 * listcontrol on the thread that bound the row. Button actions post to the server with the order
 * id read back from lab_orderid. On success they update this row directly or tell the shared
 * OrderAdapter to remove or mark the order.
 */
package com.fenvibex.yilu.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.EvaluationActivity;
import com.fenvibex.yilu.activity.LookOrderActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.ServiceActivity;
import com.fenvibex.yilu.adapter.OrderAdapter;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllOrderView extends BaseView
{

	/**
	 * Starts the follow-up activities and serves as dialog context.
	 */
	MainActivity parentactivity;

	LinearLayout listcontrol;
	TextView lab_status;
	TextView lab_orderid;
	TextView lab_money;
	TextView lab_num;
	TextView lab_freight;
	Button left_button;
	LinearLayout right_control;
	TextView lab_ssz;//售后中
	Button btn_ss;//申请售后
	Button btn_paynow;
	Button btn_evaluation;
	Button btn_hide;
	Button btn_confirmreceipt;
	TextView lab_orderover;

	/**
	 * Maps goods_id to its first thumbnail; filled by SetInfo's worker thread and sent to
	 * EvaluationActivity as "goods".
	 */
	HashMap<String, String> goodsdata = new HashMap<String, String>();
	/**
	 * Holds the last bound order as JSON text. SetInfo returns early when the same order comes
	 * again unchanged, so a change made by OrderAdapter.markComplete or markEvaluated is redrawn.
	 */
	String orderjson = "";
	/**
	 * The handler of the last bind. Item views posted to an earlier bind's handler are dropped.
	 */
	Handler itemshandler;

	/**
	 * Owns the order list; hide and confirm-receipt results are reported to it.
	 */
	final OrderAdapter allOrderAdapter;
	
	/**
	 * Every listener reads the order id from lab_orderid at click time, so it acts on whichever
	 * order SetInfo last bound.
	 */
	public AllOrderView(MainActivity activity,final OrderAdapter allOrderAdapter)
	{
		super(activity);
		parentactivity = activity;
		this.allOrderAdapter=allOrderAdapter;

		listcontrol = (LinearLayout) findViewById(R.id.list_control);
		lab_status = (TextView) findViewById(R.id.lab_status);
		lab_orderid = (TextView) findViewById(R.id.lab_orderid);
		lab_money = (TextView) findViewById(R.id.lab_money);
		lab_num = (TextView) findViewById(R.id.lab_num);
		lab_freight = (TextView) findViewById(R.id.lab_freight);
		left_button = (Button) findViewById(R.id.left_button);
		right_control = (LinearLayout) findViewById(R.id.right_control);
		lab_ssz = (TextView) findViewById(R.id.lab_ssz);
		btn_ss=(Button) findViewById(R.id.btn_ss);
		btn_paynow=(Button) findViewById(R.id.btn_paynow);
		btn_evaluation=(Button) findViewById(R.id.btn_evaluation);
		btn_hide=(Button) findViewById(R.id.btn_hide);
		btn_confirmreceipt=(Button) findViewById(R.id.btn_confirmreceipt);
		lab_orderover=(TextView) findViewById(R.id.lab_orderover);
		btn_paynow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The outcome reaches PayBack through PayOrderID's callback.
				PayOrderID(lab_orderid.getText().toString());
			}
		});
		btn_evaluation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent show = new Intent();
				// Carries the map of the latest bind.
				show.putExtra("goods", goodsdata);
				show.putExtra("orderid", lab_orderid.getText().toString());
				parentactivity.AddActivity(EvaluationActivity.class, 0, show);
			}
		});

		btn_hide.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Choice 0 is the "sure" button; a null from CheckServerStatus stops with no
				// change, otherwise the order leaves the adapter and a confirmation shows.
				DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdycdd), new String[] { getResources().getString(R.string.sure), getResources().getString(R.string.cancel) }, parentactivity,new DialogUtils.ChoiceCallback() {
					@Override
					public void Back(final int idx) {
						if (idx == 0) {
							Default.PostServerInfo("m_user_display_order", "order_id", lab_orderid.getText().toString(), new ServerInfo.JsonObjectCallback() {
								@Override
								public void OnJsonObject(String result) {
									Object data = Default.CheckServerStatus(result);
									if (data==null) {
										return;
									}
									// lab_orderid is read again here, after the server has
									// replied.
									allOrderAdapter.removeOrder(lab_orderid.getText().toString());
									DialogUtils.showAlert(getResources().getString(R.string.yyc), parentactivity);
								}
							});
						}
					}
				});
			}
		});

		btn_confirmreceipt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// After the user confirms, receipt is posted to the server; the row itself is not
				// touched here.
				DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdsh), new String[] { getResources().getString(R.string.sure), getResources().getString(R.string.cancel) }, parentactivity,new DialogUtils.ChoiceCallback() {
					@Override
					public void Back(final int idx) {
						if (idx == 0) {
							Default.PostServerInfo("m_user_complate_order", "order_id", lab_orderid.getText().toString(), new ServerInfo.JsonObjectCallback() {
								@Override
								public void OnJsonObject(String result) {
									Object data = Default.CheckServerStatus(result);
									if (data==null) {
										return;
									}
									// The row's new state comes from the adapter, not from this
									// callback.
									allOrderAdapter.markComplete(lab_orderid.getText().toString());
								}
							});
						}
					}
				});
			}
		});

		lab_ssz.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// lab_ssz and btn_ss both open ServiceActivity with the order id.
				Intent show = new Intent();
				show.putExtra("orderid", lab_orderid.getText().toString());
				parentactivity.AddActivity(ServiceActivity.class, 0, show);
			}
		});
		btn_ss.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("orderid",lab_orderid.getText().toString());
				parentactivity.AddActivity(ServiceActivity.class, 0, intent);
			}
		});
		// A tap anywhere else on the row opens the order detail.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent show = new Intent();
				show.putExtra("orderid", lab_orderid.getText().toString());
				parentactivity.AddActivity(LookOrderActivity.class, 0, show);
			}
		});
		left_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag comes from SetInfo, PayBack or the close callback. 0 fetches a phone
				// number and dials it; any other value asks before closing the order. A nopayment
				// order, for example, sets tag 1.
				int t = (int) left_button.getTag();
				if (t == 0)
				{
					Default.PostServerInfo("get_tell_number","order_id", lab_orderid.getText().toString(), new ServerInfo.JsonObjectCallback() {
						@Override
						public void OnJsonObject(String result) {
							Object data=Default.CheckServerStatus(result);
							if(data!=null){
								// The data returned by CheckServerStatus is used as the number
								// text.
								Default.CallPhone(parentactivity,data.toString());
							}
						}
					});
					return;
				}
				DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qdgbdd), new String[] { getResources().getString(R.string.sure), getResources().getString(R.string.cancel) }, parentactivity,new DialogUtils.ChoiceCallback() {
					@Override
					public void Back(int idx)
					{
						if (idx == 0)
						{
							Default.PostServerInfo("m_user_close_order","order_id", lab_orderid.getText().toString(), new ServerInfo.JsonObjectCallback() {
								@Override
								public void OnJsonObject(String result) {
									// After closing, the row shows the died layout without a
									// rebind: closed status and end label, hide button visible,
									// and tag 0 so the left button calls support again.
									Object data=Default.CheckServerStatus(result);
									if(data!=null){
										lab_status.setText(getResources().getString(R.string.ygb));
										btn_paynow.setVisibility(View.GONE);
										btn_evaluation.setVisibility(View.GONE);
										btn_hide.setVisibility(View.VISIBLE);
										btn_confirmreceipt.setVisibility(View.GONE);
										lab_orderover.setVisibility(View.VISIBLE);
										lab_orderover.setText(getResources().getString(R.string.ygb));
										left_button.setTag(0);
										left_button.setText(getResources().getString(R.string.lxkf));
									}
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * On success, the row shows the readyship status and end label, and the left button returns
	 * to tag 0. On failure, only errmsg is shown.
	 */
	public void PayBack(boolean isok,String errmsg){
		if(isok){
			lab_status.setText(getResources().getString(R.string.dfh));
			lab_orderover.setText(getResources().getString(R.string.dfh));
			lab_orderover.setVisibility(View.VISIBLE);
			btn_paynow.setVisibility(View.GONE);
			btn_evaluation.setVisibility(View.GONE);
			btn_hide.setVisibility(View.GONE);
			btn_confirmreceipt.setVisibility(View.GONE);
			left_button.setTag(0);
			left_button.setText(getResources().getString(R.string.lxkf));
			DialogUtils.showAlert(getResources().getString(R.string.zfwc), getContext());
			return;
		}
		DialogUtils.showAlert(errmsg, getContext());
	}

	/**
	 * Pays the order the way the checkout does (m_checkout_order_pay); the outcome goes to PayBack.
	 */
	public void PayOrderID(String orderid){
		Default.PostServerInfo("m_checkout_order_pay", "order_id", orderid, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String result) {
				Object data = Default.CheckServerStatus(result);
				// Only "success" and "" are acted on; any other value, null included, shows
				// nothing. "success" also sets the My flag, the same one NetBroadcastReceiver
				// sets.
				if ("success".equals(data)) {
					AppStorage.setMy(true, parentactivity);
					PayBack(true, "");
				} else if ("".equals(data)) {
					PayBack(false, getResources().getString(R.string.byxzf));
				}
			}
		});
	}

	/**
	 * Needs order_id, statustext, status, is_evaluat, final_amount_S, itemnum and cost_freight_S.
	 * A missing one makes getString throw JSONException to the caller after the steps before it
	 * have run.
	 */
	public void SetInfo(final JSONObject data) throws JSONException
	{
		// Binding the same order again, unchanged, does nothing.
		if (orderjson.equals(data.toString()))
		{
			return;
		}
		// Recorded before any field is read, so a later identical call returns early even if this
		// one threw.
		orderjson = data.toString();
		// A new map, so a worker of an earlier bind fills the old one.
		goodsdata = new HashMap<String, String>();
		// Held in a final local so the worker fills this bind's map even after goodsdata is
		// replaced.
		final HashMap<String, String> goods = goodsdata;
		// Removing at index 0 until none remain clears the item views of the previous order.
		while (listcontrol.getChildCount() > 0)
		{
			listcontrol.removeViewAt(0);
		}

		//1、申请售后款式
		btn_ss.setVisibility(View.GONE);
		//2、评价按钮+隐藏按钮款式
		btn_paynow.setVisibility(View.GONE);
		btn_evaluation.setVisibility(View.GONE);
		btn_confirmreceipt.setVisibility(View.GONE);
		lab_orderover.setVisibility(View.GONE);
		//3、右侧状态
		right_control.setVisibility(View.VISIBLE);
		//4、左侧按钮
		left_button.setVisibility(View.VISIBLE);
		// Defaults shared by all statuses; the branch below changes only what differs.
		left_button.setTag(0);
		left_button.setText(getResources().getString(R.string.lxkf));

		lab_orderid.setText(data.getString("order_id"));
		//待付款：nopayment  待发货：readyship  已发货：shiped  部分发货：partshiped
		//交易完成：complete  已关闭：died
		String status=data.getString("statustext");
		String orderstatus=data.getString("status");
		String is_evaluat=data.getString("is_evaluat");
		// statustext picks the layout; an unknown value keeps the defaults above and leaves
		// lab_status and btn_hide as they were.
		if("nopayment".equals(status)){
			lab_status.setText(getResources().getString(R.string.ddfk));
			btn_hide.setVisibility(View.GONE);
			btn_paynow.setVisibility(View.VISIBLE);
			left_button.setText(getResources().getString(R.string.qxdd));
			// Tag 1 makes left_button close the order instead of calling support.
			left_button.setTag(1);
		}else if("readyship".equals(status)){
			lab_status.setText(getResources().getString(R.string.dfh));
			btn_hide.setVisibility(View.GONE);
			lab_orderover.setText(getResources().getString(R.string.dfh));
			lab_orderover.setVisibility(View.VISIBLE);
		}else if("shiped".equals(status)){
			lab_status.setText(getResources().getString(R.string.yfh));
			btn_hide.setVisibility(View.GONE);
			btn_confirmreceipt.setVisibility(View.VISIBLE);
		}else if("partshiped".equals(status)){
			lab_status.setText(getResources().getString(R.string.bffh));
			btn_hide.setVisibility(View.GONE);
		}else if("complete".equals(status)){
			lab_status.setText(getResources().getString(R.string.complete));
			btn_hide.setVisibility(View.VISIBLE);
			// Evaluation is hidden only when status and is_evaluat are both "1"; status "1" with
			// is_evaluat "0" shows it.
			if("1".equals(orderstatus)&&"1".equals(is_evaluat)){
				btn_evaluation.setVisibility(View.GONE);
			}else{
				btn_evaluation.setVisibility(View.VISIBLE);
			}
		}else if("died".equals(status)){
			lab_status.setText(getResources().getString(R.string.ygb));
			btn_hide.setVisibility(View.VISIBLE);
			lab_orderover.setText(getResources().getString(R.string.ygb));
			lab_orderover.setVisibility(View.VISIBLE);
		}

		// Complete and died orders never show the after-sales button.
		if("complete".equals(status) || "died".equals(status)){
//			完成 关闭时不显示
			btn_ss.setVisibility(View.GONE);
		}else {
			// Otherwise it needs refund_status present and not "1", open_refund "1", and
			// pay_status present, non-empty and not "0". For example, refund_status "0",
			// open_refund "1" and pay_status "1" show it, and a missing refund_status hides it.
			if (data.has("refund_status") && !data.getString("refund_status").equals("1")) {//没有申请售后
				if (data.has("open_refund") && data.getString("open_refund").equals("1")) {//开启售后
					if (data.has("pay_status") && data.getString("pay_status") != null && !data.getString("pay_status").equals("0") && !data.getString("pay_status").equals("")) {//已付款
						btn_ss.setVisibility(View.VISIBLE);
					}else{
						btn_ss.setVisibility(View.GONE);
					}
				}else{
					btn_ss.setVisibility(View.GONE);
				}
			}else{
				btn_ss.setVisibility(View.GONE);
			}
		}

		// The in-after-sales label shows only for refund_status "1" on an order neither closed nor
		// complete.
		if(data.has("refund_status") && data.getString("refund_status").equals("1")){//申请售后
			if ("died".equals(status)|| "complete".equals(status)) {//交易关闭   完成
				lab_ssz.setVisibility(View.GONE);
			}else {
				lab_ssz.setVisibility(View.VISIBLE);
			}
		}else{//没有申请售后
			lab_ssz.setVisibility(View.GONE);
		}

		lab_money.setText(data.getString("final_amount_S"));
		lab_num.setText(data.getString("itemnum"));
		lab_freight.setText(data.getString("cost_freight_S"));

		// new Handler() binds to the looper of the thread calling SetInfo, so handleMessage runs
		// there.
		final Handler handler = itemshandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Items of an order this row no longer shows are dropped.
				if (this != itemshandler)
				{
					return;
				}
				ListOrderView listorder = (ListOrderView) msg.obj;
				// Tag 1 marks the last item, which loses its bottom line.
				if ((Integer) listorder.getTag() == 1)
				{
					listorder.removeBottomLine();
				}
				// One thread posts the items in turn to one handler, so they are added in list
				// order.
				listcontrol.addView(listorder);
			}
		};

		new Thread()
		{
			public void run()
			{
				try
				{
					JSONArray list = data.getJSONArray("order_items");
					int count = list.length();
					for (int i = 0; i < count; i++)
					{
						JSONObject itemobj = list.getJSONObject(i);
						JSONArray goodsary = itemobj.getJSONArray("goods");
						if (goodsary.length() > 0)
						{
							// Only the first goods entry's thumbnail is kept; a repeated goods_id
							// overwrites the earlier one.
							goods.put(itemobj.getString("goods_id"), goodsary.getJSONObject(0).getString("pic1_thumb"));
						}
						ListOrderView listorder = new ListOrderView(parentactivity);
						listorder.SetInfo(itemobj);
						// With 3 items, only index 2 gets tag 1.
						if (i == count - 1)
						{
							listorder.setTag(1);
						}
						else
						{
							listorder.setTag(0);
						}
						// The image view is tagged with goods_id.
						listorder.img_image.setTag(itemobj.getString("goods_id"));
						Message msg = new Message();
						msg.obj = listorder;
						handler.sendMessage(msg);
					}
				}
				catch (JSONException e1)
				{
					// A JSON error ends the loop; items already posted stay in the row.
					e1.printStackTrace();
				}
			}
		}.start();
	}
}
