/*
 * Home-list row with no content of its own: it returns itself as its view and ignores any data
 * passed to SetInfo.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.view.View;

import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.control.InfoView;

import org.json.JSONObject;

public class FourthView extends BaseView implements InfoView {

	public FourthView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void SetInfo(JSONObject[] av) {
	}

}
