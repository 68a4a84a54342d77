/*
 * Shows one key of a JSON object and its value as a name and value pair of labels.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ListActivityView extends BaseView {
    TextView lab_name1 = (TextView) this.findViewById(R.id.lab_name1);
    TextView lab_value1 = (TextView) this.findViewById(R.id.lab_value1);

    public ListActivityView(Context context) {
        super(context);
    }

    public void SetInfo(JSONObject json) throws JSONException {
        // Only the iterator's first key is shown. An empty object makes next() throw
        // NoSuchElementException.
        Iterator<String> iterator = json.keys();
        String key = iterator.next();
        lab_name1.setText(key);
        lab_value1.setText(json.getString(key));
    }
}
