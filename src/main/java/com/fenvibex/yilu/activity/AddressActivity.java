/*
 * Shows the signed-in user's delivery addresses as one AddressView per entry, fetched with the
 * server action "m_user_get_address", and opens EditAddressActivity to edit or add entries.
 * onCreate binds the views and triggers the first load. Every result that comes back from another
 * page reloads the whole list, so changes made in the editor appear without patching rows locally.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.AddressView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity{

    LinearLayout addressList;
    TextView tipsLabel;

    /**
     * Hides the empty-state label before the request, then rebuilds the whole list inside the
     * reply callback; nothing is cached between calls.
     */
    public void loadAddress(){
        //加载地址信息
        tipsLabel.setVisibility(View.GONE);
        Default.PostServerInfo("m_user_get_address", new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String msg) {

                Object data= Default.CheckServerStatus(msg);
                // Empty case: a null status result, or a reply whose text is exactly "[]", clears
                // every row and shows the tips label instead of building rows.
                if(data==null || data.toString().equals("[]")){
                    addressList.removeAllViews();
                    tipsLabel.setVisibility(View.VISIBLE);
                    return;
                }
                // When CheckServerInfo returns true for key "address", the callback stops here and
                // the rows already shown stay as they are.
                if(CheckServerInfo("address",data)){
                    return;
                }

                //清空子元素
                while(addressList.getChildCount()>0){
                    // Rows are removed from index 0 until none remain, so a reload never stacks
                    // new rows on top of old ones.
                    addressList.removeViewAt(0);
                }

                try {


                    //定义地址点击事件
                    View.OnClickListener addressClick=new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // One listener serves every row, and it casts the clicked view to
                            // AddressView, so it must only be attached to AddressView rows. It
                            // opens the editor with "update" true, the row's addid and its raw
                            // JSON as text, under request code 0.
                            AddressView addressView=(AddressView)view;
                            Intent intent=new Intent();
                            intent.putExtra("update",true);
                            intent.putExtra("id",addressView.addid);
                            intent.putExtra("data",addressView.data.toString());
                            AddActivity(EditAddressActivity.class,0,intent);

                        }
                    };

                    JSONArray addressData=(JSONArray)data;
                    for(int i=0;i<addressData.length();i++){

                        AddressView addressView=new AddressView(AddressActivity.this);
                        JSONObject address=addressData.getJSONObject(i);

                        // Server keys are copied under the view's own keys; for example,
                        // "contname" becomes "name" and "addr_id" becomes "addid". getString
                        // throws when a key is absent, which ends the loop and leaves the rows
                        // added so far.
                        HashMap<String,String> addressInfo=new HashMap<String, String>();
                        addressInfo.put("name",address.getString("contname"));
                        addressInfo.put("mobile",address.getString("mobile"));
                        addressInfo.put("province",address.getString("province"));
                        addressInfo.put("city",address.getString("city"));
                        addressInfo.put("dist",address.getString("dist"));
                        addressInfo.put("dist",address.getString("dist"));
                        addressInfo.put("community",address.getString("community"));
                        addressInfo.put("address",address.getString("address"));
                        addressInfo.put("isdeliver",address.getString("isdeliver"));
                        addressInfo.put("addid",address.getString("addr_id"));
                        addressView.data=address;

                        addressView.SetInfo(addressInfo);
                        addressList.addView(addressView);

                        addressView.setOnClickListener(addressClick);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    //添加地址
    public void btn_add_click(View view){
        AddActivity(EditAddressActivity.class);
    }

    //接收页面回调
    @Override
    protected void onActivityResult(Bundle resultData) {
        // Any returned result reloads the list; the contents of resultData are not inspected.
        loadAddress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView backButton=(TextView)this.findViewById(R.id.btn_back);
        tipsLabel=(TextView)this.findViewById(R.id.lab_tips);

        // Going back hands the previous page an intent with "isupdate" true.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.putExtra("isupdate",true);
                BackActivity(intent);
            }
        });
        Title(getResources().getString(R.string.shdz));

        // addressList must be assigned before loadAddress runs, because the reply callback writes
        // rows into it.
        addressList=(LinearLayout)this.findViewById(R.id.list_view);
        loadAddress();
    }
}
