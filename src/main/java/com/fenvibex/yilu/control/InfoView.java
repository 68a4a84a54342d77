package com.fenvibex.yilu.control;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A home list row built from a ChildViewItem.
 */
public interface InfoView {
    public View getView();

    public void SetInfo(JSONObject[] data) throws JSONException;
}
