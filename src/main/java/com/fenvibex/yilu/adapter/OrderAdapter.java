/*
 * Shows orders as JSON objects, one AllOrderView per row, each built with the hosting MainActivity
 * and this adapter. The mark and remove methods find an order by its "order_id" string, change or
 * drop the first match in place, and refresh the list. addOrder and clearOrders do not refresh.
 */
package com.fenvibex.yilu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.view.AllOrderView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
    public ArrayList<JSONObject> orders;
    MainActivity activity;


    public OrderAdapter(MainActivity activity, ArrayList<JSONObject> orders) {
        this.activity = activity;
        this.orders = orders;

    }

    public void clearOrders() {
        orders.clear();
    }

    /**
     * Flags the order as evaluated by setting both "is_evaluat" and "status" to "1".
     */
    public void markEvaluated(String orderid)
    {
        try{
            // An order without "order_id" makes getString throw. That ends the scan in the catch
            // below, which only prints the trace.
            for(int i=0;i<orders.size();i++)
                if(orderid.equals(orders.get(i).getString("order_id")))
                {
                    orders.get(i).put("is_evaluat","1");
                    orders.get(i).put("status","1");
                    notifyDataSetChanged();
                    break;
                }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void addOrder(JSONObject map) {
        orders.add(map);
    }

    /**
     * Drops the first order whose id matches and refreshes; if nothing matches, the list stays as
     * it is.
     */
    public void removeOrder(String orderid) {
        try{
            for(int i=0;i<orders.size();i++)
                if(orderid.equals(orders.get(i).getString("order_id")))
                {
                    orders.remove(i);
                    notifyDataSetChanged();
                    break;
                }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the order to completed but not yet evaluated: "statustext" becomes "complete", and
     * "is_evaluat" and "status" become "0".
     */
    public void markComplete(String orderid)
    {
        try{
            for(int i=0;i<orders.size();i++)
                if(orderid.equals(orders.get(i).getString("order_id")))
                {
                    orders.get(i).put("statustext","complete");
                    orders.get(i).put("is_evaluat","0");
                    orders.get(i).put("status","0");
                    notifyDataSetChanged();
                    break;
                }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AllOrderView view;
        if (convertView == null) {
            view = new AllOrderView(activity, this);
        } else {
            view = (AllOrderView) convertView;
        }
        // A JSON error while filling the row is only printed, and the view is still returned.
        try {
            view.SetInfo(orders.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }


}
