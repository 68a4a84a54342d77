/*
 * Drives a points-transfer screen opened with a scanned code string. onCreate decodes the "result"
 * intent extra and takes a transfer id and a type code from its first two comma-separated fields.
 * It then asks the server through get_scan_qrcode which panel to show and what balance and
 * counterpart name to display. btn_sure_click reads the visible panel's fields and posts the
 * action for that type. Type "1" runs in two steps: the amount is first sent to verify_is_code to
 * reveal the password panel, then the transfer itself is posted. The shared turnId and qrType
 * fields carry the server's values from the first reply into every later request, and the confirm
 * button is made unclickable while a request is pending.
 */
package com.fenvibex.yilu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.DialogUtils.ChoiceCallback;
import com.fenvibex.yilu.base.Security;
import com.fenvibex.yilu.base.ServerInfo.JsonObjectCallback;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegralPayActivity extends BaseActivity {
	EditText shopPointEdit,directPointEdit,point1Edit,shopPasswordEdit,passwordEdit1;
	TextView shopNameText,shopIntegralText,integral1Text,name1Text,code4Text;
	Button sureButton;
	LinearLayout type1Layout,type2Layout,type4Layout;
	LinearLayout typeOne1Layout,typeOne2Layout;
	RelativeLayout codeLayout;
	TextView codeButton;
	/**
	 * Values parsed from the scan or read from the inputs; turnId and qrType are replaced by the
	 * server's values in loadScanQrcode before any confirm request uses them.
	 */
	String qrData="",shopPoint="",shopPassword="",qrType="",turnId="",requestName="",directPoint="",point1="";
	/**
	 * Request body used only by loadScanQrcode.
	 */
	HashMap<String, String> requestParams=new HashMap<String, String>();
	String requestAction="";
	/**
	 * Request body shared by the confirm actions of every type; requestAction holds the action
	 * name that goes with it.
	 */
	HashMap<String, String> actionParams=new HashMap<String, String>();
	InputMethodManager inputMethodManager;
	LinearLayout payTypeList;
	String password1="";
	private String code = "";
	private EditText codeEdit;
	/**
	 * Tag of the selected pay-type row, sent as point_type for type "1"; stays "0" until a row is
	 * tapped.
	 */
	String pointType="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Back();
		Title(getResources().getString(R.string.jfzf));
		codeLayout=(RelativeLayout)findViewById(R.id.rela_code);
		typeOne1Layout=(LinearLayout)findViewById(R.id.type_one1);
		typeOne2Layout=(LinearLayout)findViewById(R.id.type_one2);
		codeButton=(TextView)findViewById(R.id.txt_get_code);
		type1Layout=(LinearLayout)findViewById(R.id.type_one);
		payTypeList=(LinearLayout)findViewById(R.id.list_lx);
		findViewById(R.id.type_view1).setOnClickListener(typeClickListener);
		findViewById(R.id.type_view2).setOnClickListener(typeClickListener);
		type2Layout=(LinearLayout)findViewById(R.id.type_two);
		type4Layout=(LinearLayout)findViewById(R.id.type_four);
		shopNameText=(TextView)findViewById(R.id.name2);
		shopIntegralText=(TextView)findViewById(R.id.integral2);
		shopPointEdit=(EditText)findViewById(R.id.txt_pay2);
		shopPasswordEdit=(EditText)findViewById(R.id.txt_psd2);
		code4Text= (TextView)findViewById(R.id.code4);
		directPointEdit=(EditText)findViewById(R.id.value4);
		name1Text=(TextView)findViewById(R.id.name1);
		integral1Text=(TextView)findViewById(R.id.integral1);
		point1Edit=(EditText)findViewById(R.id.value1);
		passwordEdit1=(EditText)findViewById(R.id.txt_psd1);
		codeEdit=(EditText)findViewById(R.id.txt_code);
		sureButton=(Button)findViewById(R.id.sure);
		
		// The extra is decoded by Security.fromBase64ToString and split on commas, so a decoded
		// "a,b" gives turnId "a" and qrType "b"; any fields after the second are ignored.
		qrData=GetIntentData("result").toString();
		String[] parts=Security.fromBase64ToString(qrData).split(",");
		// A single field means no type is present: the confirm button is hidden, the title
		// cleared, and the dialog's only choice leaves the screen without any request.
		if(parts.length==1)
		{
			Title("");
			sureButton.setVisibility(View.GONE);
			String[] choices={getResources().getString(R.string.sure)};
			DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.qjcyw), choices, IntegralPayActivity.this, new ChoiceCallback() {	
				@Override
				public void Back(int index) {
					if(index==0)
					{
						BackActivity();
					}
				}
			});
		}
		else
		{
			turnId=parts[0];
			qrType=parts[1];
			// Only the button label is set from the scanned type here; the matching panel is
			// revealed after the server replies.
			if(qrType.equals("1"))
			{
				sureButton.setText(getResources().getString(R.string.qrzz));
			}else if(qrType.equals("2"))
			{

			}else if(qrType.equals("3"))
			{

			}else if(qrType.equals("4"))
			{
				sureButton.setText(getResources().getString(R.string.qrzf));
			}
			loadScanQrcode();
		}
	}
	/**
	 * Posts turn_id and qrtype to get_scan_qrcode. A JSON object reply overwrites turnId and
	 * qrType with the server's values and makes the matching panel visible with its balance and
	 * name text. Any other non-null reply except "{}" is shown in a dialog whose confirm closes
	 * the screen. Type "3" and unknown types reveal no panel.
	 */
	public void loadScanQrcode()
	{
		requestName="get_scan_qrcode";
		requestParams.put("turn_id", turnId);
		requestParams.put("qrtype", qrType);
		Default.PostServerInfo(requestName, requestParams, new JsonObjectCallback() {
			@Override
			public void OnJsonObject(String json) {
				Object reply=Default.CheckServerStatus(json);
				if(reply!=null&&!reply.equals("{}"))
				{
					if(reply instanceof JSONObject)
					{
						JSONObject obj=(JSONObject) reply;
						try
						{
							turnId=obj.getString("turn_id");
							// The reply's type decides the panel, so it can differ from the
							// scanned type used for the button label.
							qrType=obj.getString("qrType");
							if(qrType.equals("1"))
							{
								type1Layout.setVisibility(View.VISIBLE);
								integral1Text.setText(getResources().getString(R.string.kyjfs)+obj.getString("able_point"));
								name1Text.setText(getResources().getString(R.string.dfmc)+obj.getString("user_name"));
							}else if(qrType.equals("2"))
							{
								type2Layout.setVisibility(View.VISIBLE);
								shopNameText.setText(getResources().getString(R.string.dpmc)+obj.getString("shop_name"));
								shopIntegralText.setText(getResources().getString(R.string.kyjfs)+obj.getString("able_point"));
							}else if(qrType.equals("3"))
							{

							}else if(qrType.equals("4"))
							{
								type4Layout.setVisibility(View.VISIBLE);
								code4Text.setText(getResources().getString(R.string.dfbh)+obj.getString("user_name"));
							}
						} catch (JSONException e)
						{
							// On a missing key the panel may already be visible with partial text;
							// nothing else is shown to the user.
							e.printStackTrace();
						}
					}else {
						DialogUtils.showChoiceDialog(Default.AppName, reply.toString(),new String[]{IntegralPayActivity.this.getResources().getString(R.string.sure)}, IntegralPayActivity.this,new ChoiceCallback() {
							@Override
							public void Back(int index) {
								if (index==0){
									finish();
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Radio-style selection: resets the first child image of every row in payTypeList to the
	 * unchecked icon, checks the given row and stores its tag in pointType. Each row must be a
	 * LinearLayout whose first child is an ImageView and which carries a tag, or the casts and
	 * toString throw.
	 */
	public void selectPayType(LinearLayout row)
	{
		for(int i=0;i<payTypeList.getChildCount();i++)
		{
			LinearLayout eachRow= (LinearLayout)payTypeList.getChildAt(i);
			((ImageView)eachRow.getChildAt(0)).setImageResource(R.mipmap.check_box_noselect);
		}
		((ImageView)row.getChildAt(0)).setImageResource(R.mipmap.check_box_select);
		pointType=row.getTag().toString();
	}
	//选择支付方式
	View.OnClickListener typeClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				selectPayType((LinearLayout)v);
		}
	};
	//获取验证码
	public void btn_get_code_click(View v) {
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow()
					.getDecorView().getWindowToken(), 0);
		}
		Default.PostServerInfo("send_turn_point_message",new JsonObjectCallback() {
			@Override
			public void OnJsonObject(String json) {
				Object obj=Default.CheckServerStatus(json);
				if(obj!=null)
				{
					// The button's tag holds the seconds left and is the only countdown state.
					codeButton.setTag(60);
					codeButton.setEnabled(false);
					final Timer timer = new Timer(true);
					// The timer runs on its own thread, so each tick is sent as a message to this
					// Handler, which does the view updates.
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// Trace: the first tick shows 60 and stores 59; the tick that shows 1
							// stores 0, which cancels the timer, re-enables the button and
							// restores its label, giving 60 one-second ticks in total.
							int second = (Integer) codeButton.getTag();
							codeButton.setText(second + getResources().getString(R.string.lsmchq));
							second--;
							codeButton.setTag(second);
							if (second == 0) {
								timer.cancel();
								codeButton.setEnabled(true);
								codeButton.setText(getResources().getString(R.string.hqyzm));
							}
						}
					};
					TimerTask task = new TimerTask(){
						public void run() {
							Message message = new Message(); 
							message.what = 1;
							handler.sendMessage(message);
						}
					};
					// First tick after one second, then one every second until cancelled.
					timer.schedule(task,1000, 1000);
				}
			}
		});
	}

	/**
	 * Validates the visible panel's inputs and posts the matching action. Each validation failure
	 * and each non-success reply makes the button clickable again; after a "success" reply it
	 * stays blocked until the dialog is confirmed and the screen closes.
	 */
	public void btn_sure_click(View v)
	{
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow()
					.getDecorView().getWindowToken(), 0);
		}
		// Blocks repeat taps while validation and the request are in progress.
		sureButton.setClickable(false);

		/**点击确认支付做判断*/
		if(qrType.equals("1"))
		{
            password1=passwordEdit1.getText().toString().trim();
            code = codeEdit.getText().toString().trim();
            point1=point1Edit.getText().toString().trim();
            // Second step of type "1": the password panel becomes visible only after
            // verify_is_code has answered.
            if(typeOne2Layout.getVisibility()==View.VISIBLE)
            {
                if(password1.equals(""))	{
                    DialogUtils.showAlert(getResources().getString(R.string.ejmmb), IntegralPayActivity.this);
                    sureButton.setClickable(true);
                    return;
                }
                // The code is required and sent only when verify_is_code replied "success", which
                // is what shows codeLayout.
                if(codeLayout.getVisibility()==View.VISIBLE)
                {
                    if("".equals(code))
                    {
                        DialogUtils.showAlert(getResources().getString(R.string.yzmno), IntegralPayActivity.this);
                        sureButton.setClickable(true);
                        return;
                    }else
                    {
                        actionParams.put("code",code);
                    }
                }
                actionParams.put("send_passwd", password1);
                actionParams.put("point", point1);
                actionParams.put("turn_id",turnId);
                actionParams.put("qrtype", qrType);
                actionParams.put("point_type", pointType);
                requestAction="turn_point_member";
                Default.PostServerInfo(requestAction,actionParams,new JsonObjectCallback() {
                    @Override
                    public void OnJsonObject(String json) {
                        Object reply=Default.CheckServerStatus(json);
                        // Only the exact text "success" counts as done; any other reply is shown
                        // as the alert text (a failed status check has shown its own message).
                        if(reply!=null&&reply.toString().equals("success"))
                        {
                            String[] choices={IntegralPayActivity.this.getResources().getString(R.string.sure)};
                            DialogUtils.showChoiceDialog(Default.AppName, IntegralPayActivity.this.getResources().getString(R.string.czcg), choices, IntegralPayActivity.this, new ChoiceCallback() {
                                @Override
                                public void Back(int index) {
                                    if(index==0)
                                    {
                                        sureButton.setClickable(true);
                                        finish();
                                    }
                                }
                            });
                        }else {
                            if(reply!=null)
                                DialogUtils.showAlert(reply.toString(), IntegralPayActivity.this);
                            sureButton.setClickable(true);
                        }
                    }
                });
			}else
            {
                // First step of type "1": only the amount is checked and sent to verify_is_code;
                // no transfer is posted yet.
                if(point1.equals(""))
                {
                    DialogUtils.showAlert(getResources().getString(R.string.zcjfb), IntegralPayActivity.this);
                    sureButton.setClickable(true);
                    return;
                }
				HashMap<String,String> params=new HashMap<>();
                params.put("point",point1);
                Default.PostServerInfo("verify_is_code",params,new JsonObjectCallback() {
                    @Override
                    public void OnJsonObject(String json) {
                        Object object=Default.CheckServerStatus(json);
                        // Released before branching because this step never closes the screen; a
                        // null reply leaves the panels unchanged so the user can tap again.
                        sureButton.setClickable(true);
                        if(object!=null)
                        {
                            // Either non-null reply moves on to the password panel; only "success"
                            // also shows the code field.
                            if(object.toString().equals("success"))
                            {
                                codeLayout.setVisibility(View.VISIBLE);
                                typeOne1Layout.setVisibility(View.GONE);
                                typeOne2Layout.setVisibility(View.VISIBLE);
                            }else
                            {
                                codeLayout.setVisibility(View.GONE);
                                typeOne1Layout.setVisibility(View.GONE);
                                typeOne2Layout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
			}
		}else
		{
			// Type "2" needs an amount and then a password; type "4" needs only an amount and
			// sends no password.
			if(qrType.equals("2"))
			{
				shopPassword=shopPasswordEdit.getText().toString().trim();
				shopPoint=shopPointEdit.getText().toString().trim();
				if(shopPoint.equals(""))
				{
					DialogUtils.showAlert(getResources().getString(R.string.xfjjb), IntegralPayActivity.this);
					sureButton.setClickable(true);
					return;
				}
				if(shopPassword.equals(""))
				{
					DialogUtils.showAlert(getResources().getString(R.string.ejmmb), IntegralPayActivity.this);
					sureButton.setClickable(true);
					return;
				}
				actionParams.put("send_passwd", shopPassword);
				actionParams.put("point", shopPoint);
				actionParams.put("turn_id",turnId);
				actionParams.put("qrtype", qrType);
				requestAction="turn_point_shop";
			}else if(qrType.equals("3"))
			{

			}else if(qrType.equals("4"))
			{
				directPoint=directPointEdit.getText().toString().trim();
				if(directPoint.trim().equals(""))
				{
					DialogUtils.showAlert(getResources().getString(R.string.xfjjb), IntegralPayActivity.this);
					sureButton.setClickable(true);
					return;
				}
				actionParams.put("point", directPoint);
				actionParams.put("turn_id",turnId);
				actionParams.put("qrtype", qrType);
				requestAction="turn_point_shop_direct";
			}
			/**请求网络*/
			Default.PostServerInfo(requestAction,actionParams,new JsonObjectCallback() {
				@Override
				public void OnJsonObject(String json) {
					Object reply=Default.CheckServerStatus(json);
					if(reply!=null&&reply.toString().equals("success"))
					{
						 String[] choices={IntegralPayActivity.this.getResources().getString(R.string.sure)};
						  DialogUtils.showChoiceDialog(Default.AppName,IntegralPayActivity.this.getResources().getString(R.string.czcg), choices, IntegralPayActivity.this, new ChoiceCallback() {
							@Override
							public void Back(int index) {
								if(index==0)
								{
									sureButton.setClickable(true);
									finish();
								}
							}
						 });
					}
					else
					{
						if(reply!=null)
							DialogUtils.showAlert(reply.toString(), IntegralPayActivity.this);
						sureButton.setClickable(true);
					}
				}
			});
		}
	}
}
