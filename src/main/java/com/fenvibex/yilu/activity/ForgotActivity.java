/*
 * Runs a password reset in three steps on one screen: enter the mobile number and request a code,
 * enter the code, then enter a new password. The current step is kept as the back button's tag (0,
 * 1 or 2). The overridden BackActivity reads that tag to go back one panel instead of leaving.
 * Requesting or re-requesting a code starts a 60-second countdown that disables the resend button.
 * The final step posts the number, code and password together and, on success, returns to the
 * caller with isupdate set.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ForgotActivity extends BaseActivity {
    RelativeLayout sendCodeView;
    RelativeLayout verifyView;
    RelativeLayout resetView;
    TextView backButton;
    EditText codeInput;
    EditText mobileInput;
    EditText passwordInput;
    TextView repeatCodeButton;
    TextView sendMessageLabel;
    Button registerButton;
    /** The running resend countdown; a new one cancels it, so only one counts the tag down. */
    Timer countdownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        // The same screen serves both forgot password and change password. The updatepassword
        // extra only chooses the title.
        if (GetIntentData("updatepassword") == null) {
            Title(getResources().getString(R.string.wjmm));
        } else {
            Title(getResources().getString(R.string.mmxg));
        }
        registerButton = (Button) findViewById(R.id.btn_reg);
        sendCodeView = (RelativeLayout) findViewById(R.id.view1);
        verifyView = (RelativeLayout) findViewById(R.id.view2);
        resetView = (RelativeLayout) findViewById(R.id.view3);
        backButton = (TextView) findViewById(R.id.btn_back);
        // Tag 0 means the first panel, the mobile number entry, is showing.
        backButton.setTag(0);
        mobileInput = (EditText) findViewById(R.id.txt_mobile);
        codeInput = (EditText) findViewById(R.id.txt_code);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        sendMessageLabel = (TextView) findViewById(R.id.lab_sendmessage);
        repeatCodeButton = (TextView) findViewById(R.id.btn_get_repcode);
    }


    @Override
    public void BackActivity() {
        //按步骤逐级返回
        if (backButton.getTag().equals(0)) {
            super.BackActivity();
        } else if (backButton.getTag().equals(1)) {
            sendCodeView.setVisibility(View.VISIBLE);
            verifyView.setVisibility(View.GONE);
            backButton.setTag(0);
        } else if (backButton.getTag().equals(2)) {
            verifyView.setVisibility(View.VISIBLE);
            resetView.setVisibility(View.GONE);
            backButton.setTag(1);
        }
    }

    //发送验证码
    public void btn_get_code_click(View view) {
        // Only an empty number is rejected here; any other format is left to the server.
        if ("".equals(mobileInput.getText().toString())) {
            DialogUtils.showAlert(getResources().getString(R.string.phoneno), ForgotActivity.this);
        } else {
            //发送验证码操作
            Default.PostServerInfo("passport_message_forgot", "mobile", mobileInput.getText().toString(), new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String data) {
                    Object res = Default.CheckServerStatus(data);
                    if (res != null) {
                        // The panels switch only after the server has accepted the request.
                        sendCodeView.setVisibility(View.GONE);
                        verifyView.setVisibility(View.VISIBLE);
                        backButton.setTag(1);
                        mobileInput.clearFocus();
                        codeInput.requestFocus();
                        sendMessageLabel.setText(getResources().getString(R.string.yfsz) + mobileInput.getText());
                        // The tag holds the seconds left; each handler tick reads it and
                        // decrements it.
                        repeatCodeButton.setTag(60);
                        repeatCodeButton.setEnabled(false);
                        repeatCodeButton.setTextColor(Color.parseColor("#CCCCCC"));

                        if (countdownTimer != null) countdownTimer.cancel();
                        // Timer(true) runs on a daemon thread, and its tasks run off the UI
                        // thread.
                        final Timer timer = countdownTimer = new Timer(true);
                        // The Handler is created inside the callback and bound to that thread's
                        // looper, so the button is updated on that thread rather than on the timer
                        // thread.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Each tick shows the current value, then stores one less. 60
                                // appears after the first second, and the tick that shows 1 brings
                                // the tag to 0. That stops the timer and re-enables the button
                                // after 60 ticks.
                                int differCount = Integer.parseInt(repeatCodeButton.getTag().toString());
                                repeatCodeButton.setText(differCount + getResources().getString(R.string.lsmchq));
                                differCount -= 1;
                                repeatCodeButton.setTag(differCount);
                                if (differCount == 0) {
                                    timer.cancel();
                                    repeatCodeButton.setEnabled(true);
                                    repeatCodeButton.setText(getResources().getString(R.string.getagain));
                                    repeatCodeButton.setTextColor(Color.parseColor("#999999"));
                                }
                            }
                        };
                        // First tick after one second, then one tick every second.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                        }, 1000, 1000);
                    }
                }
            });
        }
    }

    //重新发送验证码
    public void btn_get_repcode_click(View view) {
        // Resends to the number still in the field and restarts the countdown at 60, leaving the
        // visible panel unchanged.
        Default.PostServerInfo("passport_message_forgot", "mobile", mobileInput.getText().toString(), new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                Object res = Default.CheckServerStatus(data);
                if (res != null) {
                    sendMessageLabel.setText(getResources().getString(R.string.yfsz) + mobileInput.getText());
                    repeatCodeButton.setTag(60);
                    repeatCodeButton.setEnabled(false);
                    repeatCodeButton.setTextColor(Color.parseColor("#CCCCCC"));

                    if (countdownTimer != null) countdownTimer.cancel();
                    final Timer timer = countdownTimer = new Timer(true);
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            int differCount = Integer.parseInt(repeatCodeButton.getTag().toString());
                            repeatCodeButton.setText(differCount + getResources().getString(R.string.lsmchq));
                            differCount -= 1;
                            repeatCodeButton.setTag(differCount);
                            if (differCount == 0) {
                                timer.cancel();
                                repeatCodeButton.setEnabled(true);
                                repeatCodeButton.setText(getResources().getString(R.string.getagain));
                                repeatCodeButton.setTextColor(Color.parseColor("#999999"));
                            }
                        }
                    };
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }, 1000, 1000);
                }
            }
        });
    }

    //下一步
    public void btn_post_click(View view) {
        //验证操作
        if ("".equals(codeInput.getText().toString().trim())) {
            // The code is only checked for being non-empty here. It reaches the server when
            // btn_reg_click sends it along with the new password.
            DialogUtils.showAlert(getResources().getString(R.string.yzmno), ForgotActivity.this);
        } else {
            codeInput.clearFocus();
            passwordInput.requestFocus();
            verifyView.setVisibility(View.GONE);
            resetView.setVisibility(View.VISIBLE);
            // Tag 2 marks the password panel, so back returns to the code step.
            backButton.setTag(2);
        }
    }

    //重置密码
    public void btn_reg_click(View view) {
        // Stays unclickable until the response arrives, so repeated taps send no further resets.
        // The callback makes it clickable again whatever the result.
        registerButton.setClickable(false);
        HashMap<String, String> paramsHash = new HashMap<String, String>();
        paramsHash.put("mobile", mobileInput.getText().toString().trim());
        paramsHash.put("verif", codeInput.getText().toString().trim());
        paramsHash.put("password", passwordInput.getText().toString().trim());
        // There is a single password field, so its value is sent as both the password and the
        // confirmation.
        paramsHash.put("password_confirm", passwordInput.getText().toString().trim());
        Default.PostServerInfo("passport_forgot", paramsHash, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                Object res = Default.CheckServerStatus(data);
                // On success the caller receives an intent with isupdate set to true.
                if (res != null) {
                    Intent intent = new Intent();
                    intent.putExtra("isupdate", true);
                    BackActivity(intent);
                }
                registerButton.setClickable(true);
            }
        });
    }
}
