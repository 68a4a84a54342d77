/*
 * Adapter for map search results. It reuses a recycled row only when that row is a MapItemView,
 * and it fills each row from the matching PoiItem.
 */
package com.fenvibex.yilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amap.api.services.core.PoiItem;
import com.fenvibex.yilu.view.MapItemView;

import java.util.List;

/**
 * Map search results, one MapItemView per row; tapping a row returns its place to the caller.
 */
public class PoiResultAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference, so changes made by the caller show after notifyDataSetChanged.
     */
    private List<PoiItem> items;

    public PoiResultAdapter(Context context, List<PoiItem> items) {
        this.context = context;
        this.items = items;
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
        MapItemView view;
        // A null convertView also fails the instanceof test, so either check alone leads to a new
        // row.
        if (convertView == null || !(convertView instanceof MapItemView)) {
            view = new MapItemView(context);
        } else {
            view = (MapItemView) convertView;
        }
        view.SetInfo(items.get(position));
        return view;
    }
}
