/*
 * Renders a row of up to two product tiles from string maps and routes taps on them. SetInfo fills
 * the left tile from map1 and the right tile from map2. It stores each tile's ids and extend flags
 * in fields that the click listeners read at tap time, so rebinding a reused row changes where its
 * taps go. A tile tap opens TuanGouDetailActivity when extend5 is "3"; otherwise it hands the id
 * to OpenLinkCheckIsInt. With a nonzero deleteMode the delete icons call into the host activity,
 * which must then be a FootprintsActivity for mode 1 or a CollectActivity for mode 2.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.CollectActivity;
import com.fenvibex.yilu.activity.FootprintsActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;

import java.util.HashMap;

public class ListDoubleGoodsView extends BaseView {
    RelativeLayout leftview;
    RelativeLayout rightview;
    TextView lab_left_name;
    TextView lab_right_name;
    TextView lab_left_money;
    TextView lab_left_money2;
    TextView lab_right_money;
    TextView lab_right_money2;
    LinearLayout right_view_parent;
    LinearLayout left_view_parent;
    TextView lab_left_tag;
    TextView lab_right_tag;
    ExtendImageView leftviewimg;
    ExtendImageView rightviewimg;
    /**
     * Ids currently shown. SetInfo compares against them to skip rebinding, and "" means the slot
     * is empty.
     */
    String goodsid1 = "";
    String goodsid2 = "";
    /**
     * When nonempty, these ids replace goodsid1 and goodsid2 as the id sent on a tile tap.
     */
    String otherid1 = "";
    String otherid2 = "";
    /**
     * Ids passed to the host's delete call. While an id is "", tapping its delete icon does
     * nothing.
     */
    String deleteid1 = "";
    String deleteid2 = "";
    String extend4_left = "";
    String extend4_right = "";
    ImageView delete1;
    ImageView delete2;
    /**
     * 0 hides the delete icons, 1 deletes footprints, and 2 removes favorites.
     */
    int deleteMode = 0;
    String extend5_left = "";
    String extend5_right = "";

    public ListDoubleGoodsView(Context context) {
        super(context);
        // In the layout editor, setup stops here, before the view lookups and listeners that rely
        // on a running activity.
        if (isInEditMode())
            return;
        leftview = (RelativeLayout) this.findViewById(R.id.left_view);
        rightview = (RelativeLayout) this.findViewById(R.id.right_view);
        lab_left_name = (TextView) this.findViewById(R.id.lab_left_name);
        delete1 = (ImageView) this.findViewById(R.id.delete1);
        delete2 = (ImageView) this.findViewById(R.id.delete2);
        lab_right_name = (TextView) this.findViewById(R.id.lab_right_name);
        lab_left_money = (TextView) this.findViewById(R.id.lab_left_money);
        lab_left_money2 = (TextView) this.findViewById(R.id.lab_left_money2);
        lab_right_money = (TextView) this.findViewById(R.id.lab_right_money);
        lab_right_money2 = (TextView) this.findViewById(R.id.lab_right_money2);
        lab_left_tag = (TextView) this.findViewById(R.id.lab_left_tag);
        lab_right_tag = (TextView) this.findViewById(R.id.lab_right_tag);
        right_view_parent = (LinearLayout) this
                .findViewById(R.id.right_view_parent);
        left_view_parent = (LinearLayout) this
                .findViewById(R.id.left_view_parent);

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftview
                .getLayoutParams();

        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightview
                .getLayoutParams();
        // Both tiles get the same height: half of ScreenWidth minus 30 with integer division (360
        // gives 165), converted with dip2px.
        leftParams.height = rightParams.height = Default.dip2px(
                (Default.ScreenWidth - 30) / 2, this.getContext());

        leftviewimg = ExtendImageView.CreateImageView(leftview);
        rightviewimg = ExtendImageView.CreateImageView(rightview);

        leftview.setLayoutParams(leftParams);
        rightview.setLayoutParams(rightParams);

        left_view_parent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When extend5 is "3", the keyboard is closed and TuanGouDetailActivity is opened.
                // The id extra is otherid1 when set, else goodsid1.
                if (extend5_left.equals("3")) {
                    InputMethodManager imm = (InputMethodManager) GetBaseActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(GetBaseActivity()
                                .getWindow().getDecorView().getWindowToken(), 0);
                    }
                    Intent intent = new Intent(GetBaseActivity(),
                            TuanGouDetailActivity.class);
                    intent.putExtra("id", otherid1.equals("") ? goodsid1
                            : otherid1);
                    GetBaseActivity().AddActivity(TuanGouDetailActivity.class,
                            0, intent);
                } else
                    GetBaseActivity().OpenLinkCheckIsInt(
                            otherid1.equals("") ? goodsid1 : otherid1, null, "");
            }
        });
        right_view_parent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the left handler, using the right tile's fields.
                if (extend5_right.equals("3")) {
                    InputMethodManager imm = (InputMethodManager) GetBaseActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(GetBaseActivity()
                                .getWindow().getDecorView().getWindowToken(), 0);
                    }
                    Intent intent = new Intent(GetBaseActivity(),
                            TuanGouDetailActivity.class);
                    intent.putExtra("id", otherid2.equals("") ? goodsid2
                            : otherid2);
                    GetBaseActivity().AddActivity(TuanGouDetailActivity.class,
                            0, intent);
                } else
                    GetBaseActivity().OpenLinkCheckIsInt(
                            otherid2.equals("") ? goodsid2 : otherid2, null, "");
            }
        });
        delete1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens without a deleteid. The cast throws ClassCastException if the
                // host activity is not the type that matches deleteMode.
                if (!deleteid1.equals("")) {
                    if (deleteMode == 1)
                        ((FootprintsActivity) GetBaseActivity())
                                .deleteFootprint(deleteid1);
                    else if (deleteMode == 2)
                        ((CollectActivity) GetBaseActivity())
                                .removeFavorite(deleteid1);
                }
            }
        });
        delete2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same rules as delete1, using the right tile's deleteid.
                if (!deleteid2.equals("")) {
                    if (deleteMode == 1)
                        ((FootprintsActivity) GetBaseActivity())
                                .deleteFootprint(deleteid2);
                    else if (deleteMode == 2)
                        ((CollectActivity) GetBaseActivity())
                                .removeFavorite(deleteid2);
                }
            }
        });

    }

    /**
     * Binding is skipped when the same ids are already shown. deleteMode is stored even when the
     * binding is skipped, but the delete buttons' visibility is not updated then. A null map1 or a
     * missing extend4 throws inside the try, and binding stops partway.
     */
    public void SetInfo(HashMap<String, String> map1,
            HashMap<String, String> map2, int deleteMode) {
        this.deleteMode = deleteMode;
        try {
            // With map2, the skip needs both ids to match. Without map2, the left id must match
            // and the right slot must already be empty. Example: after a bind of items A and B,
            // SetInfo(mapA, null) still rebinds, because goodsid2 is "B".
            if (map2 != null) {
                if (goodsid1.equals(map1.get("id"))
                        && goodsid2.equals(map2.get("id"))) {
                    return;
                }
            } else {
                if (goodsid1.equals(map1.get("id")) && goodsid2.equals("")) {
                    return;
                }
            }
            // Delete icon visibility changes only when binding actually proceeds.
            if (deleteMode != 0)
                delete1.setVisibility(View.VISIBLE);
            else
                delete1.setVisibility(View.GONE);
            int store = map1.containsKey("store") ? Integer.parseInt(map1
                    .get("store")) : 0;
            // An item without otherid or deleteid clears the previous item's value.
            if (map1.containsKey("otherid"))
                otherid1 = map1.get("otherid");
            else
                otherid1 = "";
            if (map1.containsKey("deleteid"))
                deleteid1 = map1.get("deleteid");
            else
                deleteid1 = "";
            // These flags are kept for the click handler and the tag choice. Only extend4 values
            // "1" and "2" show a tag.
            extend5_left = map1.get("extend5");
            extend4_left = map1.get("extend4");
            // Reset to visible on each bind, because an earlier "1" item on this row may have
            // hidden it.
            lab_left_money2.setVisibility(View.VISIBLE);
            // "1" shows the tuan tag on blue and hides the gx line. "2" shows the quan tag on
            // yellow and keeps gx. Anything else hides the tag.
            if (extend4_left.equals("1")) {
                lab_left_tag.setText(getResources().getString(R.string.tuan));
                lab_left_tag.setBackgroundResource(R.color.blue);

                lab_left_tag.setVisibility(View.VISIBLE);
                lab_left_money2.setVisibility(View.GONE);
            } else if (extend4_left.equals("2")) {
                lab_left_tag.setText(getResources().getString(R.string.quan));
                lab_left_tag.setBackgroundResource(R.color.yellow);

                lab_left_tag.setVisibility(View.VISIBLE);
            } else {
                lab_left_tag.setVisibility(View.GONE);
            }

            // goodsid1 is written only after the flag handling. If a bind throws earlier, the old
            // id stays, so the next call with the same item is not skipped.
            goodsid1 = map1.get("id");
            lab_left_name.setText(map1.get("name"));
            lab_left_money.setText(map1.get("money"));
            lab_left_money2.setText(map1.get("gx"));
            leftviewimg.SetUrl(map1.get("image"));

            // The right tile follows the same rules as the left, using map2.
            if (map2 != null) {
                if (deleteMode != 0)
                    delete2.setVisibility(View.VISIBLE);
                else
                    delete2.setVisibility(View.GONE);
                if (map2.containsKey("otherid"))
                    otherid2 = map2.get("otherid");
                else
                    otherid2 = "";
                if (map2.containsKey("deleteid"))
                    deleteid2 = map2.get("deleteid");
                else
                    deleteid2 = "";
                extend5_right = map2.get("extend5");
                extend4_right = map2.get("extend4");
                lab_right_money2.setVisibility(View.VISIBLE);
                if (extend4_right.equals("1")) {
                    lab_right_tag.setText(getResources().getString(
                            R.string.tuan));
                    lab_right_tag.setBackgroundResource(R.color.blue);

                    lab_right_tag.setVisibility(View.VISIBLE);
                    lab_right_money2.setVisibility(View.GONE);
                } else if (extend4_right.equals("2")) {
                    lab_right_tag.setText(getResources().getString(
                            R.string.quan));
                    lab_right_tag.setBackgroundResource(R.color.yellow);
                    lab_right_tag.setVisibility(View.VISIBLE);
                } else {
                    lab_right_tag.setVisibility(View.GONE);
                }

                goodsid2 = map2.get("id");
                lab_right_name.setText(map2.get("name"));
                lab_right_money.setText(map2.get("money"));
                lab_right_money2.setText(map2.get("gx"));
                rightviewimg.SetUrl(map2.get("image"));
                right_view_parent.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the slot's space in the row layout. Clearing goodsid2 lets the
                // single-item skip check match on the next identical call.
                right_view_parent.setVisibility(View.INVISIBLE);
                goodsid2 = "";
            }
        } catch (Exception e) {
            // A failure is only logged; views updated before it keep their new values.
            e.printStackTrace();
        }
    }
}
