/*
 * Shows a first-run guide of five full-screen asset images in a ViewPager, or goes straight to
 * MainActivity when the installed version name equals the one saved under "load_version". onCreate
 * calls isVersionUnchanged before building any pages, and that call also saves the current
 * version. As a result the guide appears once per version change, even if the user leaves it
 * early. The page listener shows the goto button only on the last page, and both the skip path and
 * btn_goto_click open MainActivity and finish this activity.
 */
package com.fenvibex.yilu.activity;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LoadActivity extends BaseActivity {
    ViewPager viewPager;
    /**
     * Filled once in onCreate and shared by the adapter, which serves these views, and the page
     * listener, which reads its size to find the last page.
     */
    List<View> pageViews = new ArrayList<View>();
    Button gotoButton;
    /**
     * Serves prebuilt views by position instead of creating them on demand; isViewFromObject can
     * compare by identity because instantiateItem returns the view itself.
     */
    class ImagePagerAdapter extends PagerAdapter {
        List<View> pageViews;
        public ImagePagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
    }
    // Stores the current version name and reports whether it matches the one saved before
    public boolean isVersionUnchanged() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            String oldversion = AppStorage.getSetting("load_version", this);
            // An empty saved value and a different saved value both store the current version and
            // fall through to false, so only an exact match returns true. For example, with "1.2"
            // saved and "1.3" installed, "1.3" is stored and false comes back; the next launch
            // returns true.
            if ("".equals(oldversion)) {
                AppStorage.saveSetting("load_version", version, this);
            } else if (!oldversion.equals(version)) {
                AppStorage.saveSetting("load_version", version, this);
            } else {
                return true;
            }
        } catch (Exception e) {

        }
        // Any exception while reading the package info or settings also lands here, so the guide
        // is shown.
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = (ViewPager)this.findViewById(R.id.mainview);
        gotoButton = (Button)this.findViewById(R.id.btn_goto);
        // Skip path: no guide pages or adapter are built at all.
        if (isVersionUnchanged()) {
            AddActivity(MainActivity.class);
            finish();
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ImageView view = null;
            // i runs 0..4, so the assets loaded are "1.jpg" through "5.jpg", and page index
            // matches list order.
            for (int i = 0; i < 5; i ++) {
                view = new ImageView(this);
                view.setLayoutParams(lp);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setBackgroundColor(Color.WHITE);
                pageViews.add(view);
                view.setImageBitmap(AppStorage.loadAssetBitmapFull((i + 1) + ".jpg", this));
            }
            ImagePagerAdapter adapter = new ImagePagerAdapter(pageViews);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int position) {
                    // With five pages the last index is 4; swiping back to any earlier page hides
                    // the button again.
                    if (position == pageViews.size() - 1) {
                        gotoButton.setVisibility(View.VISIBLE);
                    } else {
                        gotoButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // JPush is told about resume and pause in matching lifecycle callbacks.
        JPushInterface.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
    /**
     * Same exit as the skip path: opens MainActivity and removes this screen from the stack.
     */
    public void btn_goto_click(View v) {
        this.AddActivity(MainActivity.class);
        this.finish();
    }
}
