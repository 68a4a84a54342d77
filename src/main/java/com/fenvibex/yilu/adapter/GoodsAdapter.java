/*
 * Shows goods held as string maps in a list, either two per row (viewType 1, ListDoubleGoodsView)
 * or one per row (viewType 2, ListSingleGoodsView). In double mode the row count and the item
 * lookup both map each row onto a pair of items, and deleteMode is handed to every double row.
 * Only removeItem refreshes the list itself; after clearItems or addItem the caller must call
 * notifyDataSetChanged.
 */
package com.fenvibex.yilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvibex.yilu.view.ListDoubleGoodsView;
import com.fenvibex.yilu.view.ListSingleGoodsView;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsAdapter extends BaseAdapter {
    public ArrayList<HashMap<String, String>> items;

    private int viewType;
    private int deleteMode;// 0 no delete buttons, 1 footprints, 2 favourites



    private Context context;

    public GoodsAdapter(Context context, ArrayList<HashMap<String, String>> items, int viewType, int deleteMode) {

        this.context = context;
        this.items = items;
        this.viewType = viewType;
        this.deleteMode = deleteMode;
    }

    public void clearItems() {
        this.items.clear();
    }

    /**
     * Removes the first map whose "deleteid" equals the given id, then refreshes. Maps without
     * that key never match, and when nothing matches the list is left unchanged.
     */
    public void removeItem(String deleteid)
    {
        for(int i=0;i<items.size();i++)
            if(deleteid.equals(items.get(i).get("deleteid")))
            {
            items.remove(i);
                notifyDataSetChanged();
                break;
            }
    }

    public void addItem(HashMap<String, String> map) {
        items.add(map);
    }

    @Override
    public int getCount() {
        int count = items.size();
        // In double mode the rows are pairs, rounded up: 5 items give 5/2+1 = 3 rows, and 4 items
        // give 2 rows.
        if (viewType == 1)
            if (count % 2 == 1) //单数加1
                count = count / 2 + 1;
            else
                count = count / 2;

        return count;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (viewType == 1) {
            ListDoubleGoodsView doubleview;
            if (convertView == null || !(convertView instanceof ListDoubleGoodsView)) {
                doubleview = new ListDoubleGoodsView(context);
                convertView = doubleview;
            } else {
                doubleview = (ListDoubleGoodsView) convertView;
            }
            // Row p shows items 2p and 2p+1. With 5 items, row 2 needs index 5, which is absent,
            // so it shows item 4 alone with a null partner.
            if (items.size() > position * 2 + 1) //还有两个
                doubleview.SetInfo(items.get(position * 2), items.get(position * 2 + 1),deleteMode);
            else//还有1个
                doubleview.SetInfo(items.get(position * 2), null,deleteMode);
        }
        else if(viewType==2) {
            ListSingleGoodsView singleview;
            if (convertView == null || !(convertView instanceof ListSingleGoodsView)) {
                singleview = new ListSingleGoodsView(context);
                convertView = singleview;
            } else {
                singleview = (ListSingleGoodsView) convertView;
            }
            singleview.SetInfo(items.get(position));
        }
        return convertView;
    }


}
