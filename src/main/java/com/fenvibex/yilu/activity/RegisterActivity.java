/*
 * Registration screen that checks the inviter phone, account phone, SMS code, name, password,
 * password confirmation and agreement checkbox in that order, then posts them to
 * "passport_register_mobile". On success it returns with an intent carrying isreg=true. Typing an
 * 11-character inviter number, or pressing the keyboard search action, runs a "check_member"
 * lookup and writes the inviter's name and group into accountTag. Requesting a code posts the
 * phone to "passport_message_register"; on success the code button is disabled for a countdown
 * driven by a Timer whose ticks go through a Handler. Submitting starts the loading view and
 * blocks the submit button; every validation failure and every server reply undoes both.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.LoadingView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	EditText inviterInput;//邀请人电话
	EditText phoneInput;//账号（手机号）
	EditText nameInput;//用户名
	EditText passwordInput;//密码
	EditText confirmPasswordInput;//重复密码
	EditText codeInput;//验证码
	CheckBox agreeCheckBox;//复选框
	TextView getCodeButton;//获取验证码按钮
	Button submitButton;//提交注册按钮

	private TextView accountTag;
	LoadingView loadingView;
	InputMethodManager inputMethodManager;
	private String inviterPhone; //邀请人手机号
    private String realName; //用户名(真实姓名)
	private String username; //账号(注册用户的手机号)
	private String password; //注册密码
	private String confirmPassword; //确认密码
	private String verifyCode ="";//验证码

	/**
	 * Fires on every edit of the inviter field: exactly 11 characters start a lookup, and any
	 * other length resets the tag to the notjr text.
	 */
	private TextWatcher phoneWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 11) {
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				}
				Default.PostServerInfo("check_member", "mobile", inviterInput.getText().toString(), new ServerInfo.JsonObjectCallback() {
					@Override
					public void OnJsonObject(String jsonString) {
						// A null result means the lookup failed. A non-null result other than a
						// JSONObject is also shown as notjr. A missing showname or group key
						// throws JSONException, which is printed, and the tag keeps its old text.
						Object jsonObject = Default.CheckServerStatus(jsonString);
						if (jsonObject != null) {
							if (jsonObject instanceof JSONObject) {
								JSONObject o = (JSONObject) jsonObject;
								try {
									accountTag.setText(getResources().getString(R.string.yhm) + o.getString("showname") + getResources().getString(R.string.hydj) + o.getJSONObject("group").getString("name"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								accountTag.setText(getResources().getString(R.string.notjr));
							}
						} else {
							accountTag.setText(getResources().getString(R.string.notjr));
						}
					}
				});
			} else {
				accountTag.setText(getResources().getString(R.string.notjr));
			}
		}
	};


	//获取手机验证码
	public void btn_get_code_click(View v) {
		// Only an exactly empty field is rejected; the text is not trimmed here, so spaces alone
		// pass and are sent.
		if("".equals(phoneInput.getText().toString())) {    //input phone number
			DialogUtils.showAlert(getResources().getString(R.string.phoneno), RegisterActivity.this);
		} else {
			//获取手机验证码
			Default.PostServerInfo("passport_message_register", "mobile", phoneInput.getText().toString(), new ServerInfo.JsonObjectCallback() {
				@Override
				public void OnJsonObject(String jsonString) {
					// On a failed response nothing changes and the button stays enabled for
					// another try.
					if (Default.CheckServerStatus(jsonString) != null) {
						//发送短信成功
						getCodeButton.setTag(60);
						// The tag holds the seconds left as an Integer; handleMessage reads it and
						// decrements it on each tick.
						getCodeButton.setEnabled(false);
						// The task runs on the timer's daemon thread and only sends a message; the
						// Handler, bound to the looper of the thread that created it, changes the
						// button.
						final Timer timer = new Timer(true);
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);

								//60s
								int nTime = (Integer) getCodeButton.getTag();
								//show time
								getCodeButton.setText(nTime + getResources().getString(R.string.lsmchq));
								// Trace: the first tick shows 60 and stores 59, and the tick that
								// shows 1 stores 0, which stops the timer and restores the button
								// text, so 60 ticks show 60 down to 1.
								getCodeButton.setTag(--nTime);
								if (nTime == 0) {
									// 取消定时器
									timer.cancel();
									//设置按钮为可用状态
									getCodeButton.setEnabled(true);
									getCodeButton.setText(getResources().getString(R.string.hqyzm));
								}
							}
						};
						// First run after a 1000 ms delay, then every 1000 ms until cancelled.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
						}, 1000, 1000);
					}
				}
			});
		}
	}

	public void btn_post_click(View view) {
	}

	public void btn_reg_click(View view) {
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		// Both are set before validation, so each failing branch below must stop the loader and
		// re-enable the button, or the screen stays blocked.
		loadingView.start();
		submitButton.setClickable(false);
		//参数
		inviterPhone = inviterInput.getText().toString().trim();
		realName = nameInput.getText().toString().trim();
		username = phoneInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		confirmPassword = confirmPasswordInput.getText().toString().trim();
		verifyCode = codeInput.getText().toString().trim();
		//检查参数
        if ("".equals(inviterPhone)) {
			DialogUtils.showAlert(getResources().getString(R.string.tjrwt), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
		}else if ("".equals(username)) {
			DialogUtils.showAlert(getResources().getString(R.string.yhmwt), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
        }
        else if ("".equals(verifyCode)) {
			DialogUtils.showAlert(getResources().getString(R.string.yzmwt), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
        }
        else if ("".equals(realName)) {
			DialogUtils.showAlert(getResources().getString(R.string.xmwt), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
		}
		else if ("".equals(password)) {
			DialogUtils.showAlert(getResources().getString(R.string.mmwt), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
		}
		else if (password.length()<6) {
			DialogUtils.showAlert(getResources().getString(R.string.mms), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
		}
		else if("".equals(confirmPassword)) {
			DialogUtils.showAlert(getResources().getString(R.string.qrmmwt), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
        }else if ( !password.equals(confirmPassword)) {
			DialogUtils.showAlert(getResources().getString(R.string.mmbyz), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
		}else if(!agreeCheckBox.isChecked()){
			DialogUtils.showAlert(getResources().getString(R.string.hyxyno), RegisterActivity.this);
			submitButton.setClickable(true);
			loadingView.stop();
		}
		else {

			//向服务器提交注册
			HashMap<String, String> p = new HashMap<>();
			// These keys and values form the body of the registration request.
			p.put("username", username);//注册用户的手机号,
			p.put("verify", verifyCode);//验证码
			p.put("password", password);
			p.put("password_again", confirmPassword);
			p.put("realname", realName);
			p.put("tomobile", inviterPhone);
			//提交服务器注册
			Default.PostServerInfo("passport_register_mobile", p, new ServerInfo.JsonObjectCallback() {
				@Override
				public void OnJsonObject(String jsonString) {
					if (Default.CheckServerStatus(jsonString) != null) {
						//注册成功
						Intent i = new Intent();
						i.putExtra("isreg", true);
						// Hands an intent with isreg=true to BackActivity, which is inherited from
						// BaseActivity.
						BackActivity(i);
					}
					// Runs on failure as well as success, so the user can submit again after a
					// server error.
					loadingView.stop();
					submitButton.setClickable(true);
				}
			});
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Back();
		Line();
		Title(getResources().getString(R.string.register));

		submitButton = (Button) findViewById(R.id.btn_sure);
		agreeCheckBox = (CheckBox) findViewById(R.id.check_box);
		accountTag = (TextView) findViewById(R.id.tag_account);
		inviterInput = (EditText) findViewById(R.id.txt_tjr);
		phoneInput = (EditText) findViewById(R.id.txt_phone);
		nameInput = (EditText) findViewById(R.id.txt_name);
		passwordInput = (EditText) findViewById(R.id.txt_psd);
		confirmPasswordInput = (EditText) findViewById(R.id.txt_again_psd);
		codeInput = (EditText) findViewById(R.id.txt_code);
		getCodeButton = (TextView) findViewById(R.id.txt_get_code);

		loadingView = (LoadingView) findViewById(R.id.loading);

        //用户协议
		findViewById(R.id.btn_user_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the agreement page through OpenUrl with a relative path and the xy string
				// as its title.
				OpenUrl("index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_register_aggrement",getResources().getString(R.string.xy));
            }
		});

		inviterInput.addTextChangedListener(phoneWatcher);
		inviterInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Runs the same lookup as phoneWatcher, but on the search action and whatever the
				// text length; returning false leaves the action to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
					}
					Default.PostServerInfo("check_member", "mobile", inviterInput.getText().toString(), new ServerInfo.JsonObjectCallback() {
						@Override
						public void OnJsonObject(String jsonString) {
							Object jsonObject = Default.CheckServerStatus(jsonString);
							if (jsonObject != null) {
								if (jsonObject instanceof JSONObject) {
									JSONObject o = (JSONObject) jsonObject;
									try {
										accountTag.setText(getResources().getString(R.string.yhm) + o.getString("showname") + getResources().getString(R.string.hydj) + o.getJSONObject("group").getString("name"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									accountTag.setText(getResources().getString(R.string.notjr));
								}
							} else {
								accountTag.setText(getResources().getString(R.string.notjr));
							}
						}
					});
				}
				return false;
			}
		});
		//check your agreement
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The background drawable shows the checked state.
				if (isChecked) {
					agreeCheckBox.setBackground(getResources().getDrawable(R.mipmap.check_box_select));
				} else {
					agreeCheckBox.setBackground(getResources().getDrawable(R.mipmap.check_box_noselect));
				}
			}
		});
	}
}
