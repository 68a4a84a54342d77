package com.fenvibex.yilu.control;

import org.json.JSONObject;

/**
 * One row of the home list: the InfoView class that shows it, its position, and the data handed
 * to that view's SetInfo.
 */
public class ChildViewItem {
    public Class<?> viewClass;
    public int viewType;
    public JSONObject[] objects;

    public ChildViewItem(JSONObject[] objects, Class<?> viewClass, int viewType) {
        this.objects = objects;
        this.viewClass = viewClass;
        this.viewType = viewType;
    }

    public ChildViewItem(JSONObject object, Class<?> viewClass, int viewType) {
        this(new JSONObject[]{object}, viewClass, viewType);
    }

    public ChildViewItem(Class<?> viewClass, int viewType) {
        this(new JSONObject[0], viewClass, viewType);
    }
}
