package com.fenvibex.yilu.view;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.control.ChildViewItem;
import com.fenvibex.yilu.control.InfoView;

public class ListHomeChildView extends RelativeLayout {
    InfoView main_view;
    int thistype = -1;

    public ListHomeChildView(Context context) {
        super(context);
        setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

    }

    public void SetInfo(ChildViewItem item) {
        // The current child is reused while the viewType stays the same. Type 1 is always rebuilt.
        // thistype is set before construction, so if construction fails, the next call with the
        // same type is skipped.
        if (thistype != item.viewType || thistype == 1) {
            try {
                thistype = item.viewType;
                // The viewClass must have a public constructor taking a Context.
                main_view = (InfoView) item.viewClass.getDeclaredConstructor(Context.class)
                        .newInstance(getContext());
                main_view.SetInfo(item.objects);
                // The old child is removed only after the new one's SetInfo succeeds. On failure
                // the previous content stays.
                if (getChildCount() > 0) {
                    removeAllViews();
                }
                addView(main_view.getView());
            } catch (Exception ex) {
                ex.printStackTrace();
            }// 初始化对象
        }
    }
}
