/*
 * Validates the old, new and confirm password fields, then asks the server to change the password.
 * On success it logs out and sends the user to the login screen. Validation stops at the first
 * failing check, shows one alert, and resets the spinner and button, so only fully valid input
 * reaches the network. The change and logout requests are chained: the logout is sent only after
 * the change response passes CheckServerStatus.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.LoadingView;

import java.util.HashMap;

//修改密码Activity
public class UpdatePsdActivity extends BaseActivity {

	Button confirmButton;
	EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;// 新旧密码
	LoadingView loadingView;
	String oldPassword = "";
	String newPassword = "";
	String confirmPassword = "";
	
	/**
	 * Leaving this screen returns islogin=false to the caller.
	 */
	@Override
	public void BackActivity() {
		Intent intent = new Intent();
        intent.putExtra("islogin", false);
        super.BackActivity(intent);
	}

	 public void btn_sure_click(View view) {
	        loadingView.start();
	        // Disabled during validation and the request. Every branch below enables it again.
	        confirmButton.setClickable(false);
	        // All three fields are trimmed, so surrounding spaces neither count toward length nor
	        // break the match check.
	        confirmPassword = confirmPasswordEdit.getText().toString().trim();
	        newPassword = newPasswordEdit.getText().toString().trim();
	        oldPassword = oldPasswordEdit.getText().toString().trim();
	        if ("".equals(oldPassword)) {
	            DialogUtils.showAlert(getResources().getString(R.string.noold), UpdatePsdActivity.this);
	            confirmButton.setClickable(true);
	            loadingView.stop();
	        }
	        else if("".equals(newPassword)){
	        	   DialogUtils.showAlert(getResources().getString(R.string.nonew), UpdatePsdActivity.this);
		            confirmButton.setClickable(true);
		            loadingView.stop();

	        }
	        else if(newPassword.length()<6||newPassword.length()>20){
	     	   // Only lengths 6 to 20 pass. For example, "abc12" (5 characters) is rejected here,
	     	   // and a 6-character password goes on to the confirm checks.
	     	   DialogUtils.showAlert(getResources().getString(R.string.lze), UpdatePsdActivity.this);
	            confirmButton.setClickable(true);

	            loadingView.stop();
	     	   
	        }
	        else if("".equals(confirmPassword)){
	        	   DialogUtils.showAlert(getResources().getString(R.string.qrmmwt), UpdatePsdActivity.this);
		            confirmButton.setClickable(true);
		            loadingView.stop();

	        }
	        else if(!newPassword.equals(confirmPassword)){
	        	   DialogUtils.showAlert(getResources().getString(R.string.xjmmbyz), UpdatePsdActivity.this);
		            confirmButton.setClickable(true);
		            loadingView.stop();

	        }
	        else {
	            // The confirm value is sent as passwd_re along with passwd, although both are
	            // already known to be equal.
	            final HashMap<String, String> postParams = new HashMap<String, String>();
	            postParams.put("passwd_re", confirmPassword);
	            postParams.put("passwd", newPassword);
	            postParams.put("old_passwd", oldPassword);
	            Default.PostServerInfo("m_passport_changepwd", postParams,
	                    new ServerInfo.JsonObjectCallback() {
	                        @Override
	                        public void OnJsonObject(String response) {
	                            Object object = Default.CheckServerStatus(response);
	                            if (object != null) {
	                            	// The logout is sent only after the change response passes
	                            	// CheckServerStatus, so a rejected change keeps the session.
	                            	Default.PostServerInfo("m_passport_logout", new ServerInfo.JsonObjectCallback() {
										
										@Override
										public void OnJsonObject(String json) {
		                            		Object object = Default.CheckServerStatus(json);
											if(object != null){
												  // After logout, the three AppStorage flags are set
												  // to true and islogin is stored as "false".
												  AppStorage.setOrder(true,UpdatePsdActivity.this);
	    											AppStorage.setMy(true,UpdatePsdActivity.this);
												        AppStorage.setCar(true,UpdatePsdActivity.this);
	            										AppStorage.saveSetting("islogin", "false", UpdatePsdActivity.this);
														// This screen is finished before LoginActivity opens
														// with request code 1.
														finish();
														AddActivity(LoginActivity.class, 1, null);
											}
											
										}
									});
	                               
	                            }
	                            // Runs as soon as the change response arrives, without waiting for
	                            // the logout reply.
	                            loadingView.stop();
	                            confirmButton.setClickable(true);
	                        }

	                    });
	        }
	    }
	 
	      @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Back();
	        Line();
	        Title(getResources().getString(R.string.mmxg));
	        confirmButton = (Button) findViewById(R.id.btn_sure);
	        oldPasswordEdit = (EditText) findViewById(R.id.txt_old_psd);
	        confirmPasswordEdit = (EditText) findViewById(R.id.txt_new_psd_again);
	        newPasswordEdit = (EditText) findViewById(R.id.txt_new_psd);
	        loadingView = (LoadingView) findViewById(R.id.loading);
	            
	    }
}
