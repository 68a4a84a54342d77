/*
 * Lists ChildViewItem entries, one ListHomeChildView per row filled by SetInfo. Every row reports
 * itself disabled, so the list treats none of them as clickable or selectable.
 */
package com.fenvibex.yilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvibex.yilu.control.ChildViewItem;
import com.fenvibex.yilu.view.ListHomeChildView;

import java.util.ArrayList;

public class HomeChildAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChildViewItem> items;


    public HomeChildAdapter(Context context, ArrayList<ChildViewItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public boolean areAllItemsEnabled() {

        // Together with isEnabled returning false for each position, this keeps every row out of
        // item click and selection handling.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ListHomeChildView newview;
        // Any recycled view is taken to be a ListHomeChildView and cast directly.
        if (view == null)
            newview = new ListHomeChildView(context);
        else
            newview = (ListHomeChildView) view;
        newview.SetInfo(items.get(i));
        return newview;
    }
}
