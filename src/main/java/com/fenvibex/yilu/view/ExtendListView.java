/*
 * A plain ListView subclass; both constructors only pass their arguments on to ListView.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list inside a UIScrollView.
 */
public class ExtendListView extends ListView {

	public ExtendListView(Context context) {
		super(context);
	}

	public ExtendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
