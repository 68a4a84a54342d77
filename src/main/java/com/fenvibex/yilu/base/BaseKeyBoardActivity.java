/*
 * Tells subclasses when the soft keyboard opens or closes by watching layout changes on the main
 * view. After each layout pass it measures how much of the root view lies outside the visible
 * window frame. It compares that with the previous pass and reports the difference to
 * onKeyboardShown or onKeyboardHidden; the first pass only records a baseline.
 */
package com.fenvibex.yilu.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewTreeObserver;

/**
 * 解决键盘弹出的父类
 */
public class BaseKeyBoardActivity extends BaseActivity {
    /**
     * -1 means no layout pass has been measured yet.
     */
    private int lastInvisibleHeight = -1;
    public void onKeyboardShown(int height) {
        //键盘弹出事件
    }

    public void onKeyboardHidden(int height) {
        //键盘隐藏事件
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without a main view no listener is attached, so neither keyboard hook ever runs.
        if (view != null)
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            // 获取root在窗体的可视区域
                            view.getWindowVisibleDisplayFrame(rect);
                            // 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                            int rootInvisibleHeight = view
                                    .getRootView().getHeight()
                                    - (rect.bottom - rect.top);
                            // For example, a baseline of 144 px rising to 944 reports
                            // onKeyboardShown(800), and falling back to 144 reports
                            // onKeyboardHidden(800). An unchanged height reports nothing.
                            if (lastInvisibleHeight != -1) {
                                if (rootInvisibleHeight > lastInvisibleHeight) {
                                    // 键盘显示 获取键盘高度
                                    onKeyboardShown(rootInvisibleHeight - lastInvisibleHeight);

                                } else if (rootInvisibleHeight < lastInvisibleHeight) {
                                    onKeyboardHidden(lastInvisibleHeight - rootInvisibleHeight);
                                    // 键盘隐藏
                                }
                            }
                            lastInvisibleHeight = rootInvisibleHeight;
                        }
                    });
    }
}
