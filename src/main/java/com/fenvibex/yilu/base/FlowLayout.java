/*
 * Both passes walk the visible children with the same row-breaking rule: onMeasure sums the rows
 * into the wanted size, and onLayout places each child using the sizes measured there. GONE
 * children take no room. The passes differ in one case: when the width is UNSPECIFIED, onMeasure
 * keeps every child on one row, while onLayout still breaks rows against the width it was given.
 */
package com.fenvibex.yilu.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Children are 5dp apart in both directions.
 */
public class FlowLayout extends ViewGroup {

    private int spacing;

    public FlowLayout(Context context) {
        super(context);
        spacing = Default.dip2px(5, context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Default.dip2px(5, context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A child that does not fit goes to the start of the next row.
            if (!unbounded && x > 0 && x + w > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            // Spacing follows each child, so it is taken off again for the width: children 100 and
            // 50 wide with 10 spacing leave x at 170 and width at 160.
            width = Math.max(width, x - spacing);
            rowHeight = Math.max(rowHeight, h);
        }
        // The height is the top of the last row plus that row's tallest child, with padding added.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 check lets a child wider than the row sit alone on its own row instead of
            // leaving an empty row above it.
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
