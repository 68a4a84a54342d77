/*
 * Adapter that turns each store JSON into a StoreView row. It reuses a recycled row only when that
 * row is a StoreView. It shares its list with the caller, so changes from either side show up on
 * the next redraw.
 */
package com.fenvibex.yilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvibex.yilu.view.StoreView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Nearby stores, one StoreView per row. clearItems and addItem do not call notifyDataSetChanged.
 */
public class StoreAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public and held by reference, so the caller and the adapter change the same list.
     */
    public ArrayList<JSONObject> items;

    public StoreAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.items = items;
    }

    public void clearItems() {
        // Also empties the list the caller passed in, since it is the same object.
        this.items.clear();
    }

    public void addItem(JSONObject item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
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
        StoreView view;
        // Any recycled view of another type is replaced by a new StoreView.
        if (convertView == null || !(convertView instanceof StoreView)) {
            view = new StoreView(context);
        } else {
            view = (StoreView) convertView;
        }
        view.SetInfo(items.get(position));
        return view;
    }
}
