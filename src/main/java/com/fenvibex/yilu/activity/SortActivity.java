/*
 * Lists the categories passed in as a JSON string, two per row, and lets the user go one level
 * deeper before opening ListActivity. renderItems rebuilds sortList from a JSONArray. At depth 1,
 * a tap on an entry with a non-empty "two" array re-renders that array at depth 2 and sets level
 * to 2; any other tap starts ListActivity with the entry's classid and the is_super flag. The back
 * button reads level: at 2 it redraws the stored top-level sortData, otherwise it leaves the
 * activity.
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

public class SortActivity extends BaseActivity {
    LinearLayout sortList;
    TextView allButton;
    private LayoutInflater inflater;
    String data="";
    /**
     * Top-level array parsed in onCreate, kept so the back button can redraw it after a
     * drill-down.
     */
    JSONArray sortData;
    /**
     * 1 while the top list is shown, 2 after a drill-down; only the back button reads it.
     */
    int level=1;
    String classId="";
    /**
     * Copied from the is_super extra and forwarded to every ListActivity launch from this screen.
     */
    Boolean isSuper=false;

    /**
     * Clears sortList and adds one view_sortitem row per pair of entries, so 5 entries give rows
     * for indexes 0-1, 2-3 and 4. The listeners capture depth, which decides whether a tap may
     * drill down. A JSONException stops the loop and keeps the rows built so far.
     */
    void renderItems(JSONArray array, final int depth){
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
                JSONObject item = array.getJSONObject(i);
                leftName.setText(item.getString("classname"));
                // The entry is stored as the cell's tag, and the listener reads it back from the
                // clicked view rather than from the loop variable.
                leftView.setTag(array.getJSONObject(i));
                leftView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        try {
                            JSONObject classinfo= (JSONObject) view.getTag();
                            if (depth == 1) {
                                // Only entries whose "two" array has at least one element drill
                                // down; a missing or empty "two" opens the list directly.
                                if (classinfo.has("two")&& classinfo.getJSONArray("two").length()>0) {//有下级
                                    JSONArray subClasses = classinfo.getJSONArray("two");
                                    level = 2;
                                    // level is set before re-rendering so that back returns to
                                    // sortData instead of closing the activity.
                                    renderItems(subClasses, 2);
                                } else {
                                    intent.putExtra("classid", classinfo.getString("classid"));
                                    intent.putExtra("is_super",isSuper);
                                    AddActivity(ListActivity.class, 0, intent);
                                }
                            } else {
                                // At depth 2 no further nesting is checked, so every tap opens
                                // ListActivity.
                                intent.putExtra("classid", classinfo.getString("classid"));
                                intent.putExtra("is_super",isSuper);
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
                            try {
                                JSONObject classinfo = (JSONObject) view.getTag();
                                if (depth == 1) {
                                    if (classinfo.has("two") && classinfo.getJSONArray("two").length()>0) {//有下级
                                        JSONArray subClasses = classinfo.getJSONArray("two");
                                        level = 2;
                                        renderItems(subClasses, 2);
                                    } else {
                                        intent.putExtra("is_super",isSuper);
                                        intent.putExtra("classid", classinfo.getString("classid"));
                                        AddActivity(ListActivity.class, 0, intent);
                                    }
                                } else {
                                    intent.putExtra("is_super",isSuper);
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
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first undoes a drill-down by redrawing the top level at depth 1, and leaves
                // the activity only when already there.
                if(level==2){
                    level=1;
                    renderItems(sortData,1);
                }else{
                    BackActivity();
                }
            }
        });
        Line();
        isSuper=getIntent().getBooleanExtra("is_super",false);
        if(isSuper==null){
            isSuper=false;
        }
       allButton=(TextView)findViewById(R.id.btn_all);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent=new Intent();
                intent.putExtra("classid",classId);
                intent.putExtra("is_super",isSuper);
                AddActivity(ListActivity.class,0,intent);
            }
        });
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Title(getResources().getString(R.string.sort));
        sortList=(LinearLayout)findViewById(R.id.list_sort);
        // data must hold a JSON array string; if it does not parse, the exception is logged and
        // the list stays empty.
        data=getIntent().getStringExtra("data");
        // classid is read only by the all button.
        classId=getIntent().getStringExtra("classid");
        try {
            sortData=new JSONArray(data);
            renderItems(sortData,1);
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }
}
