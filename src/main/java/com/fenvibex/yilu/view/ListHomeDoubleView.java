/*
 * Shows a row of one or two goods tiles built from JSON objects. ListHomeChildView creates it by
 * reflection and adds the view that getView returns. SetInfo fills the left tile from element 0,
 * and the right tile from element 1 when present. It stores each goods_id for the tap handlers,
 * which pass it to OpenLinkCheckIsInt.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.InfoView;

import org.json.JSONException;
import org.json.JSONObject;

public class ListHomeDoubleView extends BaseView implements InfoView {
    RelativeLayout leftview;
    RelativeLayout rightview;
    TextView lab_left_name;
    TextView lab_right_name;
    TextView lab_left_money;
    TextView lab_right_money;
    LinearLayout right_view_parent;
    LinearLayout left_view_parent;
    TextView lab_right_money2;
    TextView lab_left_money2;
    ExtendImageView leftviewimg;
    ExtendImageView rightviewimg;
    /**
     * Read by the tap listeners at tap time, so taps follow the latest SetInfo.
     */
    String goodsid1 = "";
    String goodsid2 = "";

    public ListHomeDoubleView(Context context) {
        super(context);
        if (isInEditMode())
            return;

        leftview = (RelativeLayout) this.findViewById(R.id.left_view);
        rightview = (RelativeLayout) this.findViewById(R.id.right_view);
        lab_left_name = (TextView) this.findViewById(R.id.lab_left_name);
        lab_right_name = (TextView) this.findViewById(R.id.lab_right_name);
        lab_left_money = (TextView) this.findViewById(R.id.lab_left_money);
        lab_right_money = (TextView) this.findViewById(R.id.lab_right_money);
        right_view_parent = (LinearLayout) this.findViewById(R.id.right_view_parent);
        left_view_parent = (LinearLayout) this.findViewById(R.id.left_view_parent);
        lab_right_money2 = (TextView) this.findViewById(R.id.lab_right_money2);
        lab_left_money2 = (TextView) this.findViewById(R.id.lab_left_money2);

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftview
                .getLayoutParams();
        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightview
                .getLayoutParams();
        // Same tile sizing as the two-tile goods row: (ScreenWidth - 30) / 2 with integer
        // division, then dip2px.
        leftParams.height = rightParams.height = Default.dip2px(
                (Default.ScreenWidth - 30) / 2, this.getContext());
        leftviewimg = ExtendImageView.CreateImageView(leftview);
        rightviewimg = ExtendImageView.CreateImageView(rightview);
        leftview.setLayoutParams(leftParams);
        rightview.setLayoutParams(rightParams);

        left_view_parent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GetBaseActivity().OpenLinkCheckIsInt(goodsid1, null, "");
            }
        });
        right_view_parent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GetBaseActivity().OpenLinkCheckIsInt(goodsid2, null, "");
            }
        });
    }

    @Override
    public void SetInfo(JSONObject[] jsonArray) throws JSONException {
        goodsid1 = jsonArray[0].getString("goods_id");
        lab_left_name.setText(jsonArray[0].getString("name"));
        // The jfdh string is followed directly by price, and the gggx string by mktprice, with no
        // separator.
        lab_left_money.setText(getResources().getString(R.string.jfdh)+jsonArray[0].getString("price"));
        lab_left_money2.setText(getResources().getString(R.string.gggx)+jsonArray[0].getString("mktprice"));
        leftviewimg.SetUrl(jsonArray[0].getString("image"));
        // With a single element the right slot becomes INVISIBLE and keeps its space. goodsid2
        // keeps its old value, but an invisible view receives no taps.
        if (jsonArray.length > 1) {
            goodsid2 = jsonArray[1].getString("goods_id");
            lab_right_name.setText(jsonArray[1].getString("name"));
            lab_right_money.setText(getResources().getString(R.string.jfdh)+jsonArray[1].getString("price"));
            lab_right_money2.setText(getResources().getString(R.string.gggx)+jsonArray[1].getString("mktprice"));
            rightviewimg.SetUrl(jsonArray[1].getString("image"));
            right_view_parent.setVisibility(View.VISIBLE);
        } else
            right_view_parent.setVisibility(View.INVISIBLE);

    }

    @Override
    public View getView() {
        // Returns the row itself, which ListHomeChildView adds as its child.
        return this;
    }
}
