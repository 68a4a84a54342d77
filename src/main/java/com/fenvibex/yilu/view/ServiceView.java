/*
 * Shows one order item's after-sale request screen and manages its refund state. SetInfo fills the
 * screen from a server row and refreshes only when the item_id changes. It shows or hides the
 * service-type choices, the comment box, the cancel button and the reply thread according to
 * ship_status, refund_status and the optional refund object. Tapping a type row ticks it and
 * stores its tag in selectindex. The cancel button asks for confirmation and then posts the stored
 * refund_id to the server. On success it asks the ServiceActivity host to reload refunds.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ServiceActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.base.DialogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceView extends BaseView {
	/**
	 * Id of the item last shown; SetInfo skips all work when the incoming id equals it.
	 */
	public String item_id="";
	/**
	 * Tag value of the ticked type row, set by type_view_click; it stays 0 until a row is tapped.
	 */
	public int selectindex=0;
	public String refund_status="";
	/**
	 * Set only when the data holds a "refund" object, and sent by the cancel action; without a
	 * refund object it keeps its previous value.
	 */
	String refund_id="";
	RelativeLayout main_img_parent;
	ExtendImageView main_img;
	TextView main_text;
	TextView refund_tag;
	LinearLayout list_refund;
	RelativeLayout refund;
	LinearLayout type_view3;
	LinearLayout type_view4;
	LinearLayout type_view5;
	RelativeLayout list_view;
	Button btn_cancel;
	public EditText txt_coment;
	public ServiceView(Context context) {
		super(context);
		main_img_parent=(RelativeLayout)findViewById(R.id.main_img_parent);
		// The image view is created inside main_img_parent instead of being looked up by id.
		main_img=ExtendImageView.CreateImageView(main_img_parent);
		main_text=(TextView)findViewById(R.id.main_text);
		refund_tag=(TextView)findViewById(R.id.refund_tag);
		list_refund=(LinearLayout)findViewById(R.id.list_refund);
		refund=(RelativeLayout)findViewById(R.id.refund);
		// All five type rows share this listener, and each is cast to LinearLayout when tapped.
		OnClickListener typeclick=new OnClickListener() {
			@Override
			public void onClick(View v) {
				type_view_click((LinearLayout)v);
			}
		};
		type_view3=(LinearLayout)findViewById(R.id.type_view3);
		type_view4=(LinearLayout)findViewById(R.id.type_view4);
		type_view5=(LinearLayout)findViewById(R.id.type_view5);
		type_view3.setOnClickListener(typeclick);
		type_view4.setOnClickListener(typeclick);
		type_view5.setOnClickListener(typeclick);
		list_view=(RelativeLayout)findViewById(R.id.list_view);
		findViewById(R.id.type_view1).setOnClickListener(typeclick);
		findViewById(R.id.type_view2).setOnClickListener(typeclick);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		txt_coment=(EditText)findViewById(R.id.txt_coment);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 is the confirm choice, so the close request is posted only for that
				// answer.
				DialogUtils.showChoiceDialog(Default.AppName,getResources().getString(R.string.qdqxs), new String[] {getResources().getString(R.string.sure),getResources().getString(R.string.cancel)} ,getContext(),new DialogUtils.ChoiceCallback() {
					@Override
					public void Back(int index) {
						if(index==0){
							HashMap<String,String> request=new HashMap<String, String>();
							request.put("refund_id", refund_id);
							Default.PostServerInfo("m_do_refunds_close",request,new ServerInfo.JsonObjectCallback() {
								@Override
								public void OnJsonObject(String jsonstring) {
									Object data=Default.CheckServerStatus(jsonstring);
									if(data!=null){
										// A "success" reply makes the host reload its refunds; any
										// other non-null status is shown in an alert.
										if(data.toString().equals("success")){
											((ServiceActivity)GetBaseActivity()).loadRefunds();
										}else{
											DialogUtils.showAlert(data.toString(),GetBaseActivity());
										}
									}
								}
							});
						}
					}
				});
			}
		});
	}
	public void SetInfo(JSONObject data) throws JSONException{
		String item_id=data.getString("item_id");
		// item_id is stored before the rest is read. If a later field throws JSONException, the
		// next call with the same id changes nothing.
		if(!this.item_id.equals(item_id)){
			this.item_id=data.getString("item_id");

			// Types 3 to 5 are offered only for a shipped item.
			if (data.has("ship_status") && data.getString("ship_status")!=null && !"0".equals(data.getString("ship_status"))){
				type_view3.setVisibility(VISIBLE);
				type_view4.setVisibility(VISIBLE);
				type_view5.setVisibility(VISIBLE);
			}else{
				type_view3.setVisibility(GONE);
				type_view4.setVisibility(GONE);
				type_view5.setVisibility(GONE);
			}
			refund_status=data.getString("refund_status");
			// Status "1" or "3" hides the type choices and the comment box and shows the refund
			// name tag if present. Only "1" also offers cancel, so "3" shows the tag without a
			// cancel button.
			if(refund_status.equals("1")||refund_status.equals("3")){
				if(refund_status.equals("1")){
					btn_cancel.setVisibility(VISIBLE);
				}else{
					btn_cancel.setVisibility(GONE);
				}
				list_view.setVisibility(GONE);
				txt_coment.setVisibility(GONE);
				if(data.has("refund_name")){
					refund_tag.setText("["+(data.getString("refund_name"))+"]");
					refund_tag.setVisibility(VISIBLE);
				}else{
					refund_tag.setVisibility(GONE);
				}
			}else{
				btn_cancel.setVisibility(GONE);
				refund_tag.setVisibility(GONE);
				txt_coment.setVisibility(VISIBLE);
				list_view.setVisibility(VISIBLE);
			}
			if(data.has("refund")){
				refund.setVisibility(VISIBLE);
				JSONObject refund=data.getJSONObject("refund");
				refund_id=refund.getString("refund_id");
				JSONArray list=refund.getJSONArray("replies");
				// Old replies are cleared first, so a new item's thread does not add to the
				// previous one.
				list_refund.removeAllViews();
				for(int i=0;i<list.length();i++){
					TextView tv=new TextView(getContext());
					JSONObject item=list.getJSONObject(i);
					// A reply with an empty username shows only its content; otherwise it shows
					// "name:content".
					if(!item.getString("rep_username").equals("")){
						tv.setText(item.getString("rep_username")+":"+item.getString("content"));
					}else{
						tv.setText(item.getString("content"));
					}
					list_refund.addView(tv);
				}
			}else{
				refund.setVisibility(GONE);
			}
			JSONArray goods=data.getJSONArray("goods");
			// Only the first goods entry's thumbnail is used; an empty goods array leaves the
			// previous image in place.
			if(goods.length()>0){
				main_img.SetUrl(goods.getJSONObject(0).getString("pic1_thumb"));
			}
			main_text.setText(data.getString("name"));
		}
	}
	/**
	 * Every child of list_view is assumed to be a LinearLayout whose first child is its check
	 * ImageView; all are unticked before the tapped one is ticked.
	 */
	public void type_view_click(LinearLayout item){
		for(int i=0;i<list_view.getChildCount();i++){
			LinearLayout v=(LinearLayout)list_view.getChildAt(i);
			ImageView imgcheck=(ImageView)v.getChildAt(0);
			imgcheck.setImageResource(R.mipmap.check_box_noselect);
		}
		ImageView imgcheck=(ImageView)item.getChildAt(0);
		imgcheck.setImageResource(R.mipmap.check_box_select);
		// The row's tag must be set and parse as an integer, or parseInt throws.
		selectindex=Integer.parseInt(item.getTag().toString());
	}
}
