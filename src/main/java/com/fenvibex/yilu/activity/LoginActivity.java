/*
 * Collects a username and password and posts them, with device details, to "passport_login". On
 * success it registers a push alias, flags several app sections for reload, stores "islogin" and
 * returns to the caller with islogin=true; leaving by Back returns islogin=false instead. The
 * forgot-password and registration screens are opened through AddActivity, and a returned bundle
 * carrying "isbind" is treated as a completed login. While a request runs, the login button is
 * unclickable and the loading view spins; the validation returns and the server callback each
 * restore both.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.LoadingView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    EditText usernameEdit;
    EditText passwordEdit;
    LoadingView loadingView;
    Button loginButton;
    int retryCount = 0;
    @Override
    public void BackActivity() {
        Intent intent = new Intent();
        intent.putExtra("islogin", false);
        BackActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.Back();
        this.Line();
        this.Title(getResources().getString(R.string.login));
        loginButton = (Button)this.findViewById(R.id.btn_login);
        loadingView = (LoadingView)this.findViewById(R.id.loading);
        usernameEdit = (EditText)this.findViewById(R.id.txt_username);
        passwordEdit = (EditText)this.findViewById(R.id.txt_password);
    }
    public void btn_forgot_click(View v) {
        this.AddActivity(ForgotActivity.class, 1, null);
    }
    public void btn_login_click(View v) {
        // Hides the soft keyboard first so it does not cover the alert or the loading view.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // Disabled before validation so repeated taps cannot send duplicate login requests while
        // one is pending.
        loginButton.setClickable(false);
        loadingView.start();
        // Trimming is used only for this emptiness test. The untrimmed text is what gets sent, so
        // "  bob " goes to the server with its spaces.
        if ("".equals(usernameEdit.getText().toString().trim())) {
            DialogUtils.showAlert(getResources().getString(R.string.accouno), this);
            loadingView.stop();
            loginButton.setClickable(true);
            return;
        }
        if("".equals(passwordEdit.getText().toString().trim())) {
            DialogUtils.showAlert(getResources().getString(R.string.psdno), this);
            loadingView.stop();
            loginButton.setClickable(true);
            return;
        }
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("username", usernameEdit.getText().toString());
          params.put("password", passwordEdit.getText().toString());
          // Besides the credentials, the request always carries a fixed remember flag, an empty
          // store_username and the OS version, model and manufacturer.
          params.put("is_remember", "1");
          params.put("store_username", "");
          params.put("systemname", "Android");
          params.put("systemversion", Build.VERSION.RELEASE);
          params.put("devicemodel", Build.MODEL);
          params.put("devicecompany", Build.MANUFACTURER);
          Default.PostServerInfo("passport_login",params, new ServerInfo.JsonObjectCallback() {
              @Override
              public void OnJsonObject(String json) {
                  // A non-null result is taken as success and cast to JSONObject; null skips
                  // straight to restoring the button and loading view.
                  Object obj = Default.CheckServerStatus(json);
                  if (obj != null) {
                      JSONObject jsonObj = (JSONObject)obj;
                      try {
                          // If the id key is missing, only the stack trace is printed, and the
                          // login still completes without a push alias.
                          setLoginAlias(jsonObj.getString("memebr_id"));
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                      // Marks each of these sections for reload so they refresh with the logged-in
                      // user's data.
                      AppStorage.setOrder(true, LoginActivity.this);
                      AppStorage.setMy(true, LoginActivity.this);
                      AppStorage.setCar(true, LoginActivity.this);
                      AppStorage.setHome(true, LoginActivity.this);
                      AppStorage.setSort(true, LoginActivity.this);
                      AppStorage.saveSetting("islogin", "true", LoginActivity.this);
                      Intent intent = new Intent();
                      intent.putExtra("islogin", true);
                      // Calls the base-class BackActivity directly with the islogin=true intent,
                      // bypassing this class's no-argument override that would report false.
                      LoginActivity.super.BackActivity(intent);
                  }
                  // Runs after both success and failure, so the form is usable again either way.
                  loginButton.setClickable(true);
                  loadingView.stop();
              }
          });
    }
    public void btn_reg_click(View v) {
        this.AddActivity(RegisterActivity.class, 1, null);
    }
    public void tap_weixin_click(View v) {

    }
    public void tap_qq_click(View v) {

    }
    @Override
    protected void onActivityResult(Bundle extraData) {
        // A returned bundle containing "isbind" counts as logged in: it sets the same flag and
        // result as a server login, but sets no push alias and no reload flags.
        if (extraData != null && extraData.containsKey("isbind")) {
            AppStorage.saveSetting("islogin", "true", this);
            Intent intent = new Intent();
            intent.putExtra("islogin", true);
            BackActivity(intent);
        }
    }
    public void setLoginAlias(String alias){
          // A null or empty alias skips registration; otherwise the alias is also used as its only
          // tag.
          if (!TextUtils.isEmpty(alias)) {
              Set<String> tags = new HashSet<String>();
              tags.add(alias);
              JPushInterface.setAliasAndTags(this, alias, tags);
          }
      }
}
