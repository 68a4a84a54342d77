/*
 * Collects a product question and sends it to the server. The user picks one of three type rows
 * and enters contact details and content; the title bar's right button posts these with the goods
 * id from the intent. A reply that passes the status check closes the screen.
 */
package com.fenvibex.yilu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.HashMap;

public class ProductAdvisoryActivity extends BaseActivity {

    LinearLayout typeList;
    EditText contactEdit;
    EditText contentEdit;
    /**
     * Stays 0 until a row is tapped, and 0 is sent as gask_type if none is.
     */
    int selectedType = 0;
    String goodsId = "";

    /**
     * Resets every row in typeList to the unchecked icon, then checks the tapped row and reads its
     * tag as the type number. Each row's first child must be an ImageView, and the tag must parse
     * as an integer.
     */
    public void selectType(LinearLayout view){
        for(int k = 0; k < typeList.getChildCount(); k++)
        {
            LinearLayout row = (LinearLayout) typeList.getChildAt(k);
            ImageView imageView = (ImageView) row.getChildAt(0);
            imageView.setImageResource(R.mipmap.check_box_noselect);
        }

        ImageView imageView = (ImageView) view.getChildAt(0);
        imageView.setImageResource(R.mipmap.check_box_select);

        selectedType = Integer.parseInt((view.getTag().toString()));
    }

    @Override
    public void btn_right_click(View v){
        HashMap<String,String> map = new HashMap();
        map.put("goods_id", goodsId);
        map.put("gask_type", "" + selectedType);
        map.put("comment", contentEdit.getText().toString());
        map.put("contact", contactEdit.getText().toString());

        Default.PostServerInfo("m_user_consult_insert", map, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String data) {
                Object jsonObject = Default.CheckServerStatus(data);
                if(jsonObject != null){
                    // Only a reply that passes the status check closes the screen; otherwise the
                    // form stays filled in for another try.
                    BackActivity();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Title(getResources().getString(R.string.wyzx));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectType((LinearLayout)v);
            }
        };

        // All three type rows share one listener, and each row is told apart only by its tag.
        findViewById(R.id.type_view1).setOnClickListener(listener);
        findViewById(R.id.type_view2).setOnClickListener(listener);
        findViewById(R.id.type_view3).setOnClickListener(listener);

        typeList = (LinearLayout) findViewById(R.id.list_view);
        contactEdit = (EditText) findViewById(R.id.txt_link);
        contentEdit = (EditText) findViewById(R.id.txt_view);

        // The goodsid extra is kept as text and sent as goods_id on submit.
        goodsId = GetIntentData("goodsid").toString();
    }
}
