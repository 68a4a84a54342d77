/*
 * Feeds a list of string maps into a ListView, one EvaluatView per row, each filled by SetInfo
 * from the map at its position. The list is the caller's own and is kept by reference. Changes
 * made through clearItems or addItem show only after notifyDataSetChanged is called.
 */
package com.fenvibex.yilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvibex.yilu.view.EvaluatView;

import java.util.ArrayList;
import java.util.HashMap;

public class EvaluatAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<HashMap<String, String>> items;

    public EvaluatAdapter(Context context, ArrayList<HashMap<String, String>> items) {

        this.context = context;
        this.items = items;
    }

    public void clearItems() {
        this.items.clear();
    }

    public void addItem(HashMap<String, String> map) {
        items.add(map);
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
        EvaluatView view;
        // A recycled row of any other class is not reused; a fresh EvaluatView is built instead.
        if (convertView == null || !(convertView instanceof EvaluatView)) {
            view = new EvaluatView(context);
        } else {
            view = (EvaluatView) convertView;
        }
        view.SetInfo(items.get(position));
        return view;
    }
}
