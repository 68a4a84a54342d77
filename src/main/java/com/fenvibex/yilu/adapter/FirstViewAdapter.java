/*
 * Pages through a fixed list of ready-built views in a ViewPager: each page adds its view when
 * needed, removes it when destroyed, and uses the view itself as the page key.
 */
package com.fenvibex.yilu.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class FirstViewAdapter extends PagerAdapter {
    List<View> views;

    public FirstViewAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the very view it added.
        return view == object;
    }
}
