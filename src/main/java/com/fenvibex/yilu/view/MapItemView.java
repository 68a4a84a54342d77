/*
 * Shows one place from a map search and returns it when tapped. SetInfo copies a PoiItem's title
 * and snippet into the two labels and its coordinates into the public fields. A tap sends
 * position_x, position_y and the snippet as "addre" back through BackActivity; the title is only
 * displayed.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

/**  
 * Description: 定位地址选取项目 
 *   
 */
public class MapItemView extends BaseView {

	/**  
	 *  控件自定义
	 */
    TextView di1 = (TextView) findViewById(R.id.di1);
    TextView di2 = (TextView) findViewById(R.id.di2);
    public Double position_x;
    public Double position_y;
    String title = "";
    String text = "";
    Context context;

	/**
	 * 构造函数
	 */
	public MapItemView(Context context) {
		super(context);
        this.context = context;
        // Before SetInfo the positions are null and the address is empty, and those are what a tap
        // returns.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("position_x",position_x);
                it.putExtra("position_y",position_y);
                it.putExtra("addre",text);
                GetBaseActivity().BackActivity(it);
            }
        });
	}

	
	public void SetInfo(PoiItem obj){
		LatLonPoint point = obj.getLatLonPoint();
		// position_x holds the latitude and position_y the longitude.
		position_y = point.getLongitude();
		position_x = point.getLatitude();
		title = obj.getTitle();
		text = obj.getSnippet();
		di1.setText(title);
		di2.setText(text);
	}

}
