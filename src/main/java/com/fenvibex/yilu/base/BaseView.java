package com.fenvibex.yilu.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.R;

/**
 * Base view class. It loads its layout by class name into itself, the way BaseActivity does for
 * screens: "LoadingView" loads "view_loading".
 */
public class BaseView extends RelativeLayout {

    private boolean isload = false;//首次布局后才调用viewFirstLoad

    public BaseView(Context context) {
        super(context);
        LoadLayout();
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoadLayout();
    }

    /**
     * The simple name is used so inner classes map too, e.g. LeaveView.LeaveContentView to
     * "view_leavecontent". A view without a layout of that name stays empty.
     */
    private void LoadLayout() {
        if (isInEditMode())
            return;
        String classname = getClass().getSimpleName();
        if (classname.endsWith("View"))
            classname = classname.substring(0, classname.length() - 4);
        int resViewID;
        try {
            resViewID = R.layout.class.getDeclaredField("view_" + classname.toLowerCase()).getInt(R.layout.class);
        } catch (Exception ex) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(resViewID, this);
    }

    public BaseActivity GetBaseActivity() {
        return (BaseActivity) getContext();
    }

    /**
     * 根据控件名获取View
     */
    protected View findViewById(String idName) {
        return findViewById(BaseActivity.GetViewID(idName));
    }

    /**
     * Called once, after the first layout, when the view's sizes are known.
     */
    protected void viewFirstLoad() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!isload) {
            isload = true;
            viewFirstLoad();
        }
    }
}
