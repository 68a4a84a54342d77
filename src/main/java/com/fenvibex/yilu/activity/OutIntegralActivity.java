/*
 * Runs a two-step screen for transferring points to another member, who is identified by mobile
 * number. In step one the user enters a mobile number, an amount and the amount again. Confirming
 * validates these and posts "verify_is_code", and the reply switches the screen to step two, with
 * or without the code field. In step two the user supplies a password, a remark and an optional
 * code, then posts "turn_point" together with the point type chosen from the type rows. Entering
 * the mobile number triggers a "check_member" lookup that fills the account label.
 */
package com.fenvibex.yilu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OutIntegralActivity extends BaseActivity {
	LinearLayout typeList;
	Button sureButton;
	RelativeLayout codeLayout;
	LinearLayout secondStepLayout;
	LinearLayout firstStepLayout;
	TextView getCodeView;
	InputMethodManager inputMethodManager;
	private EditText usernameEdit, pointEdit, confirmPointEdit, passwordEdit,
			remarkEdit, codeEdit;
	private TextView accountTag;
	/**
	 * Trimmed copies of every input, refreshed on each confirm tap; they start empty, so the
	 * emptiness checks below compare against "".
	 */
	private String mobile = "", point = "", rePoint = "", password = "",
			remark = "", code = "";
	/**
	 * Sent as point_type; it stays "0" until a type row is tapped, then holds that row's tag text.
	 */
	String pointType = "0";

	private TextWatcher mobileWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only a length of exactly 11 triggers a lookup, and each edit that lands on 11 sends
			// a new request; any other length resets the label.
			if (s.length() == 11) {
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(getWindow()
							.getDecorView().getWindowToken(), 0);
				Default.PostServerInfo("check_member", "mobile", usernameEdit
						.getText().toString(), new ServerInfo.JsonObjectCallback() {

					@Override
					public void OnJsonObject(String json) {
						// A non-null JSONObject is taken as member data; null or any other object
						// type is treated as no match and resets the label.
						Object obj = Default.CheckServerStatus(json);
						if (obj != null) {
							if (obj instanceof JSONObject) {
								JSONObject object = (JSONObject) obj;
								try {
									// The label is the yhm text, then showname, then the hydj
									// text, then group.name; if a key is missing, the exception is
									// only printed and the label keeps its old text.
									accountTag
											.setText(getResources().getString(
													R.string.yhm)
													+ object.getString(
															"showname")
													+ getResources()
															.getString(
																	R.string.hydj)
													+ object.getJSONObject(
															"group").getString(
															"name"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								accountTag.setText(getResources().getString(
										R.string.qjcsr));
							}
						} else {
							accountTag.setText(getResources().getString(
									R.string.qjcsr));
						}
					}
				});
			} else {
				accountTag.setText(getResources().getString(R.string.qjcsr));
			}
		}
	};
	View.OnClickListener typeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout view = (LinearLayout) v;
			selectType(view);
		}
	};

	/**
	 * Relies on every child of typeList being a LinearLayout whose first child is an ImageView;
	 * clearing all of them first leaves exactly one row checked.
	 */
	public void selectType(LinearLayout row) {
		int count = typeList.getChildCount();
		for (int i = 0; i < count; i++) {
			((ImageView) ((LinearLayout) typeList.getChildAt(i)).getChildAt(0))
					.setImageResource(R.mipmap.check_box_noselect);
		}
		ImageView view = (ImageView) row.getChildAt(0);
		view.setImageResource(R.mipmap.check_box_select);
		// The row's tag becomes the point_type value, so each clickable row needs a tag or this
		// throws.
		pointType = row.getTag().toString();
	}

	public void btn_get_code_click(View v) {
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(
					getWindow().getDecorView().getWindowToken(), 0);
		Default.PostServerInfo("send_turn_point_message", new ServerInfo.JsonObjectCallback() {

			@Override
			public void OnJsonObject(String json) {
				Object obj = Default.CheckServerStatus(json);
				// The countdown starts only when the status check returns a non-null result; a
				// failed send leaves the view enabled.
				if (obj != null) {
					// 60 second countdown before a new code can be requested
					getCodeView.setTag(60);
					getCodeView.setEnabled(false);
					// A daemon timer, so it does not keep the process alive; each tick is passed
					// to a Handler so the view is changed on the Handler's thread, not the timer
					// thread.
					final Timer timer = new Timer(true);

					@SuppressLint("HandlerLeak")
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// The tag holds the seconds left; for example, a tag of 60 shows 60
							// and stores 59, and a later tick shows 1, stores 0, stops the timer
							// and restores the button. The view therefore shows 60 down to 1 over
							// 60 ticks.
							int second = (Integer) getCodeView.getTag();
							getCodeView.setText(second
									+ getResources().getString(
											R.string.lsmchq));
							second--;
							getCodeView.setTag(second);
							if (second == 0) {
								timer.cancel();
								getCodeView.setEnabled(true);
								getCodeView.setText(getResources().getString(
										R.string.hqyzm));
							}
						}
					};
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}
					};
					// The first tick comes after 1000 ms and later ticks follow every 1000 ms, so
					// the first label change appears one second after the reply.
					timer.schedule(task, 1000, 1000);
				}

			}
		});
	}

	public void btn_sure_click(View v) {
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(
					getWindow().getDecorView().getWindowToken(), 0);
		// Blocks repeat taps while a request is in flight. Each validation failure and each answer
		// turns it back on.
		sureButton.setClickable(false);
		// Every field is read on each tap, including fields in the hidden step, so step two still
		// sends the amounts and mobile left in the step-one fields.
		code = codeEdit.getText().toString().trim();
		mobile = usernameEdit.getText().toString().trim();
		point = pointEdit.getText().toString().trim();
		rePoint = confirmPointEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		remark = remarkEdit.getText().toString().trim();
		// The visibility of step two decides which step this tap handles; only the verify_is_code
		// reply makes it visible.
		if (secondStepLayout.getVisibility() == View.VISIBLE) {
			HashMap<String, String> params = new HashMap<String, String>();
			if ("".equals(password)) {
				DialogUtils.showAlert(
						getResources().getString(R.string.ejmmb), this);
				sureButton.setClickable(true);
			} else {
				// The code is required and sent only when the code layout is visible, which the
				// verify_is_code reply decides.
				if (codeLayout.getVisibility() == View.VISIBLE) {
					if ("".equals(code)) {
						DialogUtils.showAlert(
								getResources().getString(R.string.yzmno), this);
						sureButton.setClickable(true);
						return;
					}
					params.put("code", code);
				}
				params.put("turnpoint", point);
				params.put("password", password);
				params.put("re_turnpoint", rePoint);
				params.put("mobile", mobile);
				params.put("remark", remark);
				params.put("point_type", pointType);
				Default.PostServerInfo("turn_point", params, new ServerInfo.JsonObjectCallback() {

					@Override
					public void OnJsonObject(String json) {
						Object obj = Default.CheckServerStatus(json);
						// This is turned back on before the result is checked, so a null status
						// also frees the button.
						sureButton.setClickable(true);
						if (obj != null) {
							// Success is recognised by comparing the returned text with the zccg
							// string; then a one-button dialog closes the screen, and any other
							// text is shown as an alert.
							if (obj.toString().equals(
									getResources()
											.getString(R.string.zccg))) {
								DialogUtils
										.showChoiceDialog(
												Default.AppName,
												getResources().getString(
														R.string.zccg),
												new String[] { getResources()
														.getString(R.string.sure) },
												OutIntegralActivity.this,
												new DialogUtils.ChoiceCallback() {

													@Override
													public void Back(int index) {
														finish();
													}
												});
							} else {
								DialogUtils
										.showAlert(obj.toString(),
												OutIntegralActivity.this);
							}

						}

					}
				});
			}
		} else {
			// The checks run in this order and only the first failure is shown; for example, an
			// empty mobile with an empty amount reports only the mobile.
			if ("".equals(mobile)) {
				DialogUtils.showAlert(
						getResources().getString(R.string.phoneno), this);
				sureButton.setClickable(true);
			} else if ("".equals(point)) {
				DialogUtils.showAlert(getResources().getString(R.string.jfno),
						this);
				sureButton.setClickable(true);
			} else if ("".equals(rePoint)) {
				DialogUtils.showAlert(
						getResources().getString(R.string.qrjfno), this);
				sureButton.setClickable(true);
			} else if (!point.equals(rePoint)) {
				DialogUtils.showAlert(
						getResources().getString(R.string.lcjfbyz), this);
				sureButton.setClickable(true);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("point", point);
				// Only the amount is sent; the server's answer decides whether a verification code
				// is needed.
				Default.PostServerInfo("verify_is_code", params,
						new ServerInfo.JsonObjectCallback() {

							@Override
							public void OnJsonObject(String json) {
								Object obj = Default.CheckServerStatus(json);
								sureButton.setClickable(true);
								if (obj != null) {
									// The button label changes on any non-null reply, whichever
									// step layout follows.
									sureButton.setText(getResources().getString(
											R.string.qrzc));
									// "success" means a code is required; any other non-null reply
									// moves to step two without the code field.
									if (obj.toString().equals("success")) {
										codeLayout
												.setVisibility(View.VISIBLE);
										firstStepLayout
												.setVisibility(View.GONE);
										secondStepLayout
												.setVisibility(View.VISIBLE);
									} else {
										codeLayout.setVisibility(View.GONE);
										firstStepLayout.setVisibility(View.GONE);
										secondStepLayout
												.setVisibility(View.VISIBLE);
									}

								}
							}
						});
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is fetched before any listener is attached; the null checks elsewhere guard only
		// the keyboard hiding.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Back();
		Line();
		Title(getResources().getString(R.string.jfzc));
		typeList = (LinearLayout) findViewById(R.id.list_lx);
		// Both type rows share one listener, and each row's tag supplies its point_type value.
		findViewById(R.id.type_view1).setOnClickListener(typeClickListener);
		findViewById(R.id.type_view2).setOnClickListener(typeClickListener);
		sureButton = (Button) findViewById(R.id.btn_sure);
		codeLayout = (RelativeLayout) findViewById(R.id.rela_code);
		firstStepLayout = (LinearLayout) findViewById(R.id.linear1);
		secondStepLayout = (LinearLayout) findViewById(R.id.linear2);
		getCodeView = (TextView) findViewById(R.id.txt_get_code);
		usernameEdit = (EditText) findViewById(R.id.txt_username);
		pointEdit = (EditText) findViewById(R.id.txt_value);
		codeEdit = (EditText) findViewById(R.id.txt_code);
		confirmPointEdit = (EditText) findViewById(R.id.txt_value_sure);
		remarkEdit = (EditText) findViewById(R.id.txt_bz);
		passwordEdit = (EditText) findViewById(R.id.txt_psd);
		accountTag = (TextView) findViewById(R.id.tag_account);
		// There are two lookup paths: reaching 11 characters, or pressing the keyboard's search
		// action.
		usernameEdit.addTextChangedListener(mobileWatcher);
		usernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search action repeats the lookup without the 11-character check, so any
				// text, even empty, is posted.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(getWindow()
								.getDecorView().getWindowToken(), 0);
					Default.PostServerInfo("check_member", "mobile",
							usernameEdit.getText().toString(), new ServerInfo.JsonObjectCallback() {

								@Override
								public void OnJsonObject(String json) {
									Object obj = Default
											.CheckServerStatus(json);
									if (obj != null) {
										if (obj instanceof JSONObject) {
											JSONObject object = (JSONObject) obj;
											try {
												accountTag
														.setText(getResources()
																.getString(
																		R.string.yhm)
																+ object.getString("showname")
																+ getResources()
																		.getString(
																				R.string.hydj)
																+ object.getJSONObject(
																		"group")
																		.getString(
																				"name"));
											} catch (JSONException e) {
												e.printStackTrace();
											}

										} else {
											accountTag.setText(getResources()
													.getString(R.string.qjcsr));
										}
									} else {
										accountTag.setText(getResources()
												.getString(R.string.qjcsr));
									}
								}
							});
				}
				// Returning false leaves the event unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
	}

}
