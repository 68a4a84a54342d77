/*
 * Draws a row of page-indicator dots. setCount adds one cell per page, each holding a dot image,
 * and setIndex highlights the dot at a given position by switching the images in the list it
 * keeps. Each of the three constructors first inflates view_uipage into this layout.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.Default;

import java.util.ArrayList;
import java.util.List;

public class UIPageView extends LinearLayout {

	/**
	 * Dots in the order setCount added them; setIndex looks them up by position in this list.
	 */
	private List<ImageView> img_round = new ArrayList<ImageView>();

	public UIPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_uipage, this);
	}

	public UIPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.view_uipage, this);

	}

	public UIPageView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_uipage, this);

	}

	public void setCount(int count) {

		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
				Default.dip2px(15, getContext()),
				Default.dip2px(37, getContext()));
		// A weight of 1 on every cell shares any extra space along the layout's orientation
		// equally among them.
		cellParams.weight = 1;

		RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(
				Default.dip2px(7, getContext()), Default.dip2px(7, getContext()));
		dotParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Cells are appended after any children already present, and the first new dot starts
		// highlighted.
		for (int i = 0; i < count; i++) {
			RelativeLayout cell = new RelativeLayout(getContext());
			cell.setLayoutParams(cellParams);
			addView(cell);

			ImageView dot = new ImageView(getContext());
			dot.setLayoutParams(dotParams);
			dot.setImageResource(i == 0 ? R.mipmap.img_android_round1
					: R.mipmap.img_android_round2);
			cell.addView(dot);

			img_round.add(dot);
		}
	}

	public void setIndex(int index) {
		for (int i = 0; i < img_round.size(); i++) {
			img_round.get(i).setImageResource(R.mipmap.img_android_round2);
		}
		// The index must be between 0 and the dot count minus 1; any other value makes List.get
		// throw IndexOutOfBoundsException.
		img_round.get(index).setImageResource(R.mipmap.img_android_round1);
	}

}
