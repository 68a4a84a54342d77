/*
 * Shows one address: the constructor looks up three text views once, and SetInfo fills them from a
 * string map, keeps addid and marks the row when isdeliver is "1".
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import java.util.HashMap;

import org.json.JSONObject;

public class AddressView extends BaseView
{

	public TextView lab_name;
	public TextView lab_mobile;
	public TextView lab_address;
	public JSONObject data;
	public String addid;

	public AddressView(Context activity)
	{
		super(activity);
		lab_name = (TextView) findViewById(R.id.lab_name);
		lab_mobile = (TextView) findViewById(R.id.lab_mobile);
		lab_address = (TextView) findViewById(R.id.lab_address);
	}

	public void SetInfo(HashMap<String, String> data)
	{
		this.addid = data.get("addid");
		lab_name.setText(data.get("name"));
		lab_mobile.setText(data.get("mobile"));
		// The five parts are joined with no separator, e.g. "A","B","C","D","E" shows "ABCDE".
		lab_address.setText(data.get("province") + data.get("city") + data.get("dist") + data.get("community")
				+ data.get("address"));
		// Only an isdeliver of exactly "1" changes the image; other values leave it as it is.
		if("1".equals(data.get("isdeliver")))
		{
			isSelect();
		}
	}

	public void isSelect()
	{
		// The image view is looked up on each call rather than kept in a field.
		ImageView img_default = (ImageView) findViewById(R.id.img_default);
		img_default.setImageResource(R.mipmap.check_box_select);
	}
}
