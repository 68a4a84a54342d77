/*
 * Five tappable star images act as a rating input: tapping star i lights stars 0 to i and stores i
 * in index, and getCount reports the rating as index + 1.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import java.util.ArrayList;

public class StarView extends BaseView {

	private ArrayList<ImageView> stars = new ArrayList<ImageView>();
	/**
	 * Zero-based position of the last lit star; the default of 4 makes getCount return 5 before
	 * any tap.
	 */
	public int index = 4;

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skipped in the layout editor preview, so the child lookups and listeners run only on a
		// device.
		if (!isInEditMode()) {
			getChildControl();
		}
	}

	public StarView(Context context) {
		super(context);
		if (!isInEditMode()) {
			getChildControl();
		}
	}

	private void getChildControl() {
		stars.add((ImageView) findViewById(R.id.star_view1));
		stars.add((ImageView) findViewById(R.id.star_view2));
		stars.add((ImageView) findViewById(R.id.star_view3));
		stars.add((ImageView) findViewById(R.id.star_view4));
		stars.add((ImageView) findViewById(R.id.star_view5));

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				index = tag;
				for (int i = 0; i < stars.size(); i++) {
					if (i <= tag)
						stars.get(i).setImageResource(R.mipmap.stars_yellow);
					else
						stars.get(i).setImageResource(R.mipmap.stars_gry);
				}
			}
		};
		for (int i = 0; i < stars.size(); i++) {
			ImageView star = stars.get(i);
			star.setOnClickListener(onClickListener);
			// The tag is the zero-based position that the shared listener reads back; tapping the
			// third star (tag 2) lights stars 0, 1 and 2 and makes getCount return 3.
			star.setTag(i);
		}
	}

	public int getCount(){
		return index + 1;
	}

}
