/*
 * Settings menu where each row opens another screen or a web page, and the logout row ends the
 * session. Logout posts "m_passport_logout" and, only on a non-null checked reply, stores islogin
 * as "false", sets result code 1 with action "tofirst" and finishes with the exit animation.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

public class SettingActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // overridePendingTransition follows finish so the exit animation replaces the
                // default one; no result is set on this path.
                finish();
                overridePendingTransition(GetAnimID("activity_exit_in"),
                        GetAnimID("activity_exit_out"));
            }
        });
        Title(getResources().getString(R.string.setting));
        Line();

        findViewById(R.id.tap_loginout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Default.PostServerInfo("m_passport_logout", new ServerInfo.JsonObjectCallback() {
                    @Override
                    public void OnJsonObject(String jo) {
                        Object result = Default.CheckServerStatus(jo);
                        if (result != null) {
                            // The login flag is written before setResult and finish, so it is
                            // already stored when the caller receives the result.
                            AppStorage.saveSetting("islogin", "false", SettingActivity.this);
                            Intent intent = new Intent();
                            intent.setAction("tofirst");
                            // Result code 1 with action "tofirst" is what the caller gets after a
                            // successful logout; a failed reply leaves the screen open with no
                            // result set.
                            setResult(1, intent);
                            finish();
                            overridePendingTransition(GetAnimID("activity_exit_in"),
                                    GetAnimID("activity_exit_out"));
                        }
                    }
                });
            }
        });
        findViewById(R.id.ggxx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddActivity(MessageActivity.class);
            }
        });
        findViewById(R.id.wdzl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile page is built on Default.MainURL and opened with OpenUrl rather than
                // a native screen.
                OpenUrl(Default.MainURL + "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_user_info",
                        getResources().getString(R.string.wdzl));
            }
        });
        findViewById(R.id.mmxg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddActivity(UpdatePsdActivity.class);
            }
        });
        findViewById(R.id.wdewm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddActivity(MyCodeActivity.class);
            }
        });

    }
}
