/*
 * Shows a screen with only a back control and the sjrz title; it loads no data.
 */
package com.fenvibex.yilu.activity;

import android.os.Bundle;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;

public class SettledActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Title(getResources().getString(R.string.sjrz));
    }
}
