/*
 * Shows the image URLs from the launching intent as swipeable pages. Each non-empty URL becomes
 * one full-size ExtendImageView, and the collected views go to a FirstViewAdapter on the
 * ViewPager.
 */
package com.fenvibex.yilu.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.FirstViewAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.view.ExtendImageView;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends BaseActivity {
    ViewPager imagePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        imagePager = (ViewPager)findViewById(R.id.first_view);
        // The "images" extra is cast to ArrayList<String>; when it is absent the pager is left
        // without an adapter.
        Object imginfo = GetIntentData("images");
        if(imginfo!=null) {
            LinearLayout.LayoutParams imagelayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ArrayList<String> urls = (ArrayList<String>) imginfo;
            List<View> views = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                // Empty strings are skipped, so urls ["a", "", "b"] give two pages, not three.
                if(!"".equals(url)) {
                    ExtendImageView imageView = new ExtendImageView(this);
                    imageView.setLoading();
                    imageView.setLayoutParams(imagelayout);
                    views.add(imageView);
                    imageView.SetUrl(url);
                }
            }
            FirstViewAdapter adapter = new FirstViewAdapter(views);
            imagePager.setAdapter(adapter);
        }
    }
}
