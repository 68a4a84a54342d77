/*
 * Shows the first category level, passed in as a JSON string, two per row. A tap on an entry whose
 * "one" array is non-empty opens SortActivity with that array as its data and the entry's classid.
 * Any other tap, and the all button, open ListActivity directly. Every launch sets is_super to
 * true, which SortActivity then passes on to its own ListActivity launches.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//一级分类第一页
public class SortOneActivity extends BaseActivity {
    LinearLayout sortList;
    TextView allButton;
    private LayoutInflater inflater;
    String data="";
    JSONArray sortData;
    int level=1;
    String classId="";

    /**
     * Rebuilds sortList with one view_sortitem row per pair of entries. With 3 entries, row one
     * shows indexes 0 and 1, and row two shows index 2 with its right cell hidden. A JSONException
     * ends the loop and keeps the rows built so far.
     */
    void renderItems(JSONArray array){
        try {
            sortList.removeAllViews();
            for(int i=0;i<array.length();i+=2) {
                View itemView = inflater.inflate(R.layout.view_sortitem, null);
                RelativeLayout rightView = (RelativeLayout) itemView.findViewById(R.id.right_view_parent);
                RelativeLayout leftView = (RelativeLayout) itemView.findViewById(R.id.left_view_parent);
                // leftName is the left label and shows element i; rightName is the right label and
                // shows element i+1.
                TextView leftName = (TextView)itemView.findViewById(R.id.lab_left_name);
                TextView rightName = (TextView)itemView.findViewById(R.id.lab_right_name);
                JSONObject leftItem = array.getJSONObject(i);
                leftName.setText(leftItem.getString("classname"));
                // The entry is kept as the cell's tag so the listener can read it from the clicked
                // view.
                leftView.setTag(array.getJSONObject(i));
                leftView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject classinfo = (JSONObject) view.getTag();
                        Intent intent = new Intent();
                        try {
                            // is_super is set before the branch, so SortActivity and ListActivity
                            // both receive it.
                            intent.putExtra("is_super", true);
                            if (classinfo.has("one") && classinfo.getJSONArray("one").length()>0) {//有下级
                                // The "one" array is passed on as JSON text, which SortActivity
                                // parses back and shows as its top level. The classid feeds
                                // SortActivity's all button.
                                intent.putExtra("data", classinfo.getString("one"));
                                intent.putExtra("classid", classinfo.getString("classid"));
                                AddActivity(SortActivity.class, 0, intent);
                            } else {
                                intent.putExtra("classid", classinfo.getString("classid"));
                                AddActivity(ListActivity.class, 0, intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // With an odd count the last row has no right entry. INVISIBLE hides that cell but
                // keeps its space in the row.
                if(array.length()>i+1) {
                    JSONObject rightitem = array.getJSONObject(i + 1);
                    rightName.setText(rightitem.getString("classname"));
                    rightView.setTag(array.getJSONObject(i + 1));
                    rightView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            JSONObject classinfo= (JSONObject) view.getTag();
                            try {
                                intent.putExtra("is_super",true);
                                if (classinfo.has("one") && classinfo.getJSONArray("one").length()>0) {//有下级
                                    intent.putExtra("data", classinfo.getString("one"));
                                    intent.putExtra("classid", classinfo.getString("classid"));
                                    AddActivity(SortActivity.class,0, intent);
                                } else {
                                    intent.putExtra("classid", classinfo.getString("classid"));
                                    AddActivity(ListActivity.class, 0, intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    rightView.setVisibility(View.VISIBLE);//显示
                }else{
                    rightView.setVisibility(View.INVISIBLE);//隐藏
                }

                sortList.addView(itemView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView backButton=(TextView)findViewById(R.id.btn_back);
        // This screen has no second level, so back always leaves the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    BackActivity();
            }
        });
        Line();
        allButton=(TextView)findViewById(R.id.btn_all);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.putExtra("classid",classId);
                intent.putExtra("is_super",true);
                AddActivity(ListActivity.class,0,intent);
            }
        });
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Title(getResources().getString(R.string.sort));
        sortList=(LinearLayout)findViewById(R.id.list_sort);
        // data must hold a JSON array string; a parse failure is logged and leaves the list empty.
        data=getIntent().getStringExtra("data");//一级所有大类
        // classid is read only by the all button.
        classId=getIntent().getStringExtra("classid");
        try {
            sortData=new JSONArray(data);
            renderItems(sortData);
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }
}
