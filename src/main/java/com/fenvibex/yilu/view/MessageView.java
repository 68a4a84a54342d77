/*
 * Shows one message row and opens its details on a tap. SetInfo stores the message id and the
 * "nowindex" tab code and fills the name, time and content labels. The click listener picks the
 * destination from nowindex: "0" opens the id through OpenLinkCheckIsInt, while "1" and "2" open
 * relative urls for system-message or message details with the id appended. Any other code leaves
 * the tap without effect.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import java.util.HashMap;

/**  
 * Description: 消息项目
 *   
 */
public class MessageView extends BaseView {

    String msgid = "";
    String nowindex = "";
	TextView lab_name = (TextView) findViewById(R.id.lab_name);
    TextView lab_time = (TextView) findViewById(R.id.lab_time);
    TextView lab_content = (TextView) findViewById(R.id.lab_content);

    /**
	 * 构造函数
	 */
	public MessageView(Context context) {
		super(context);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nowindex.equals("0")) {
                    GetBaseActivity().OpenLinkCheckIsInt(msgid, null, getResources().getString(R.string.detail));
                } else if (nowindex.equals("1")) {
                    // For msgid "12" the url ends in "&msg_id=12".
                    String url = "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=member_get_sysmsg_details&msg_id=" + msgid;
                    GetBaseActivity().OpenUrl(url, getResources().getString(R.string.detail));
                } else if (nowindex.equals("2")) {
                    String url = "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=member_get_message_details&msg_id=" + msgid;
                    GetBaseActivity().OpenUrl(url, getResources().getString(R.string.detail));
                }
            }
        });
	}
	
	/**
	 * 设置显示数据
	 * @param obj 数据源
	 */
	public void SetInfo(HashMap<String,String> obj){
        msgid = obj.get("id");
        // A non-empty "contentid" overrides "id": with id "5" and contentid "9" the row opens "9",
        // while contentid "" keeps "5".
        if(obj.containsKey("contentid")&&!"".equals(obj.get("contentid")))msgid = obj.get("contentid");
		lab_name.setText(obj.get("name"));
        lab_time.setText(obj.get("time"));
        lab_content.setText(obj.get("content"));
        nowindex = obj.get("nowindex");
	}

}
