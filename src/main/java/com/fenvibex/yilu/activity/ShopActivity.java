/*
 * Shows one shop's details from the "get_store_details" reply for the id passed in the intent: a
 * picture pager, a star score, name, consumption count, address, phone, description, its goods and
 * one evaluation. onCreate binds every view, makes the top area half the screen width tall, reads
 * the id and only then calls loadShopDetails, whose callback fills the views. The callback also
 * stores positionX, positionY, shopDetails and phoneNumber, which the map and phone click handlers
 * read later. A null or "[]" reply hides the main scroll view and shows the empty tips instead.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.FirstViewAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.control.FirstViewController;
import com.fenvibex.yilu.view.EvaluatView;
import com.fenvibex.yilu.view.ExtendImageView;
import com.fenvibex.yilu.view.GoodView;
import com.fenvibex.yilu.view.UIPageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends BaseActivity {

    /**
     * Read from the "id" intent extra in onCreate and sent with both the details request and the
     * evaluations page URL.
     */
    private String shopId = "";
    TextView shopName, consumeCount, shopLocation, shopContent, evaluateCount, moreGoodsLabel, shopScoreTag, appraisalScoreTag, emptyTips;
    ImageView shopStar1, shopStar2, shopStar3, shopStar4, shopStar5;
    ImageView appraisalStar1, appraisalStar2, appraisalStar3, appraisalStar4, appraisalStar5;
    ViewPager picturePager;
    ScrollView mainView;
    LinearLayout goodsContainer, evaluateContainer;
    /**
     * One entry is appended per non-empty image URL on each load, in the same order as the pager
     * pages.
     */
    ArrayList<ExtendImageView> imageViews = new ArrayList<ExtendImageView>();
    ArrayList<String> imageUrls = new ArrayList<String>();
    UIPageView pageIndicator;
    /**
     * Stays empty until the reply supplies "phone"; btn_phone_click ignores taps while it is
     * empty.
     */
    String phoneNumber = "";

    /**
     * Both are null until the reply is parsed; the location click handler puts them into the map
     * intent as they are.
     */
    Double positionX;
    Double positionY;
    JSONObject shopDetails;//获取到的全部店铺详情（地图要用）

    public void loadShopDetails() {
        // The request sends shopId under the "id" key; the callback receives the raw reply string.
        Default.PostServerInfo("get_store_details", "id", shopId, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String s) {
                Object jo = Default.CheckServerStatus(s);
                // Only a non-null reply that is not an empty array is shown, and its object
                // becomes shopDetails before any parsing.
                if (jo != null && !jo.toString().equals("[]")) {
                    mainView.setVisibility(View.VISIBLE);
                    shopDetails = (JSONObject) jo;
                    // Every getString, getDouble and getJSONObject below throws JSONException on a
                    // missing key, which skips all the remaining updates in this block; views set
                    // before that point keep their new values.
                    try {
                        //loadImages
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        List<View> views = new ArrayList<View>();
                        int count = 0;
                        // Five fixed slots, store_img1 to store_img5, are read and empty ones
                        // skipped; with only store_img1 and store_img3 set, count is 2 and the
                        // pager shows those two pages in that order.
                        for (int i = 0; i < 5; i++) {
                            String url = shopDetails.getString("store_img" + (i + 1));
                            if (!"".equals(url)) {//有图片URL
                                ExtendImageView ei = new ExtendImageView(ShopActivity.this);
                                ei.setLoading();//设置加载图片
                                ei.setLayoutParams(lp);//view大小设置
                                views.add(ei);
                                ei.SetUrl(url);//加载图片
                                count++;
                                imageViews.add(ei);
                                imageUrls.add(url);
                                // Each picture opens ProductShowImageActivity with request code 1,
                                // passing the URL kept in the tapped view's imageurl field.
                                ei.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ExtendImageView ei = (ExtendImageView) view;
                                        Intent intent = new Intent();
                                        intent.putExtra("image", ei.imageurl);
                                        AddActivity(ProductShowImageActivity.class, 1, intent);
                                    }
                                });
                            }
                        }
                        // The indicator gets the same count as the pager's page list, so its dots
                        // match the pages built above.
                        pageIndicator.setCount(count);
                        FirstViewAdapter adapter = new FirstViewAdapter(views);
                        picturePager.setAdapter(adapter);

                        // The keys are spelled as in the reply; the positions are read before any
                        // score or text, so a bad position also leaves those unset.
                        positionX = shopDetails.getDouble("posiotion_x");
                        positionY = shopDetails.getDouble("posiotion_y");

                        // The score must be an integer string; 1 to 5 turns that many stars yellow
                        // on both rows, e.g. "3" lights stars 1 to 3 and both tags read "3" plus
                        // the fen string. Any other value leaves the stars as they were but still
                        // sets the tags.
                        if (shopDetails.has("evaluat_point")) {
                            switch (Integer.parseInt(shopDetails.getString("evaluat_point"))) {
                                case 1:
                                    shopStar1.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar1.setImageResource(R.mipmap.stars_yellow);
                                    break;
                                case 2:
                                    shopStar1.setImageResource(R.mipmap.stars_yellow);
                                    shopStar2.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar1.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar2.setImageResource(R.mipmap.stars_yellow);
                                    break;
                                case 3:
                                    shopStar1.setImageResource(R.mipmap.stars_yellow);
                                    shopStar2.setImageResource(R.mipmap.stars_yellow);
                                    shopStar3.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar1.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar2.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar3.setImageResource(R.mipmap.stars_yellow);
                                    break;
                                case 4:
                                    shopStar1.setImageResource(R.mipmap.stars_yellow);
                                    shopStar2.setImageResource(R.mipmap.stars_yellow);
                                    shopStar3.setImageResource(R.mipmap.stars_yellow);
                                    shopStar4.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar1.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar2.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar3.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar4.setImageResource(R.mipmap.stars_yellow);
                                    break;
                                case 5:
                                    shopStar1.setImageResource(R.mipmap.stars_yellow);
                                    shopStar2.setImageResource(R.mipmap.stars_yellow);
                                    shopStar3.setImageResource(R.mipmap.stars_yellow);
                                    shopStar4.setImageResource(R.mipmap.stars_yellow);
                                    shopStar5.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar1.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar2.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar3.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar4.setImageResource(R.mipmap.stars_yellow);
                                    appraisalStar5.setImageResource(R.mipmap.stars_yellow);
                                    break;
                            }
                            appraisalScoreTag.setText(shopDetails.getString("evaluat_point") + getResources().getString(R.string.fen));
                            shopScoreTag.setText(shopDetails.getString("evaluat_point") + getResources().getString(R.string.fen));
                        }
                        //更新店铺状态
                        shopName.setText(shopDetails.getString("name"));
                        // An empty consum shows the yxfo label alone; otherwise the count goes
                        // between yxfo and ren.
                        if (shopDetails.getString("consum").equals("")) {
                            consumeCount.setText(getResources().getString(R.string.yxfo));
                        } else
                            consumeCount.setText(getResources().getString(R.string.yxfo) + shopDetails.getString("consum") + getResources().getString(R.string.ren));
                        shopLocation.setText(shopDetails.getString("address"));
                        // phoneNumber is set only if every read above it succeeds; until then
                        // btn_phone_click does nothing.
                        phoneNumber = shopDetails.getString("phone");
                        shopContent.setText(shopDetails.getString("shop_content"));
                        evaluateCount.setText(shopDetails.getString("evaluat_count") + getResources().getString(R.string.tpj));
                        //更新店铺商品
                        JSONArray goods = shopDetails.getJSONArray("goods");
                        // With more than two goods the label counts the hidden ones, so 5 goods
                        // give ckqt + "3" + gsp; two or fewer hide the label.
                        if (goods.length() > 0) {
                            goodsContainer.removeAllViews();
                            if (goods.length() > 2) {
                                moreGoodsLabel.setText(getResources().getString(R.string.ckqt) + (goods.length() - 2) + getResources().getString(R.string.gsp));
                                moreGoodsLabel.setVisibility(View.VISIBLE);
                            } else {
                                moreGoodsLabel.setVisibility(View.GONE);
                            }
                            for (int i = 0; i < goods.length(); i++) {
                                GoodView goodView = new GoodView(ShopActivity.this);
                                JSONObject g = goods.getJSONObject(i);
                                HashMap<String, String> data = new HashMap<String, String>();
                                data.put("id", g.getString("goods_id"));
                                data.put("name", g.getString("name"));
                                data.put("type", g.getString("type"));
                                data.put("price", g.getString("price"));
                                data.put("count", g.getString("count"));
                                data.put("extend5", g.getString("extend5"));

                                goodView.SetInfo(data);
                                goodsContainer.addView(goodView);
                                //只显示2个
                                if (i > 1)
                                    goodView.setVisibility(View.GONE);
                            }
                        } else {
                            // An empty list clears the old goods but leaves the visibility of
                            // moreGoodsLabel as it was.
                            goodsContainer.removeAllViews();
                        }
                        // Only a single evaluation object is read, and its view is appended
                        // without clearing evaluateContainer first.
                        JSONObject evaluatDetails = shopDetails.getJSONObject("evaluat_details");
                        EvaluatView evaluatView = new EvaluatView(ShopActivity.this);
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("id", evaluatDetails.getString("member_id"));
                        data.put("member_name", evaluatDetails.getString("member_name"));
                        data.put("point", evaluatDetails.getString("point"));
                        data.put("group_name", evaluatDetails.getString("group_name"));
                        data.put("dateline", evaluatDetails.getString("dateline"));
                        data.put("content", evaluatDetails.getString("content"));
                        // Non-empty photo_1 to photo_5 are joined with commas in order: photo_1 =
                        // "a" and photo_3 = "c" give "a,c", while an empty photo_1 with photo_2 =
                        // "b" gives ",b", since every later photo adds its own leading comma.
                        String imgs = "";
                        if (!evaluatDetails.getString("photo_1").equals(""))
                            imgs = evaluatDetails.getString("photo_1");
                        if (!evaluatDetails.getString("photo_2").equals(""))
                            imgs += "," + evaluatDetails.getString("photo_2");
                        if (!evaluatDetails.getString("photo_3").equals(""))
                            imgs += "," + evaluatDetails.getString("photo_3");
                        if (!evaluatDetails.getString("photo_4").equals(""))
                            imgs += "," + evaluatDetails.getString("photo_4");
                        if (!evaluatDetails.getString("photo_5").equals(""))
                            imgs += "," + evaluatDetails.getString("photo_5");
                        data.put("imgs", imgs);
                        evaluatView.SetInfo(data);
                        evaluateContainer.addView(evaluatView);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The scroll view is hidden rather than cleared, so content from an earlier
                    // reply stays behind the tips.
                    emptyTips.setVisibility(View.VISIBLE);
                    mainView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The full evaluation list is a web page opened at page 1 for this shopId, not a native
     * screen.
     */
    public void btn_allpj_click(View v) {
        OpenUrl(Default.MainURL + "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_store_consult&id=" + shopId + "&page=1", getResources().getString(R.string.pj));
    }

    public void btn_phone_click(View v) {
        if (!phoneNumber.equals(""))
            Default.CallPhone(this, phoneNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header's left control closes the screen via BackActivity with no result data.
        findViewById(R.id.hhv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackActivity();
            }
        });
        mainView = (ScrollView) findViewById(R.id.mainview);
        goodsContainer = (LinearLayout) findViewById(R.id.list_goods);
        evaluateContainer = (LinearLayout) findViewById(R.id.list_evaluats);
        moreGoodsLabel = (TextView) findViewById(R.id.ckqg);
        emptyTips = (TextView) findViewById(R.id.lab_tips);
        moreGoodsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts at index 2 to match the goods hidden in loadShopDetails, then hides the
                // label since nothing is left to reveal.
                for (int i = 2; i < goodsContainer.getChildCount(); i++) {
                    goodsContainer.getChildAt(i).setVisibility(View.VISIBLE);
                }
                moreGoodsLabel.setVisibility(View.GONE);
            }
        });
        evaluateCount = (TextView) findViewById(R.id.evaluat_count);
        shopContent = (TextView) findViewById(R.id.shop_content);
        shopLocation = (TextView) findViewById(R.id.shop_location);

        shopName = (TextView) findViewById(R.id.shop_name);
        consumeCount = (TextView) findViewById(R.id.shop_number);
        shopScoreTag = (TextView) findViewById(R.id.shop_star_tag);
        appraisalScoreTag = (TextView) findViewById(R.id.appraisal_star_tag);

        shopStar1 = (ImageView) findViewById(R.id.shop_star1);
        shopStar2 = (ImageView) findViewById(R.id.shop_star2);
        shopStar3 = (ImageView) findViewById(R.id.shop_star3);
        shopStar4 = (ImageView) findViewById(R.id.shop_star4);
        shopStar5 = (ImageView) findViewById(R.id.shop_star5);
        appraisalStar1 = (ImageView) findViewById(R.id.appraisal_star1);
        appraisalStar2 = (ImageView) findViewById(R.id.appraisal_star2);
        appraisalStar3 = (ImageView) findViewById(R.id.appraisal_star3);
        appraisalStar4 = (ImageView) findViewById(R.id.appraisal_star4);
        appraisalStar5 = (ImageView) findViewById(R.id.appraisal_star5);

        pageIndicator = (UIPageView) findViewById(R.id.page_view);
        picturePager = (ViewPager) findViewById(R.id.first_view);

        shopLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShopActivity.this, MapActivity.class);
                intent.putExtra("shop_position_x", positionX);
                intent.putExtra("shop_position_y", positionY);
                // The map receives the launching intent's "result" extra when there is one;
                // otherwise the fetched shopDetails are serialized in its place.
                if (GetIntentData("result") == null) {
                    intent.putExtra("result", shopDetails.toString());
                } else {
                    intent.putExtra("result", GetIntentData("result").toString());
                }
                AddActivity(MapActivity.class, 0, intent);
            }
        });
        RelativeLayout topView = (RelativeLayout) findViewById(R.id.top_view);
        // The cast needs the parent of topView to be a LinearLayout; the height is half the screen
        // width, e.g. 540 px for a 1080 px wide screen.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
        layoutParams.height = Default.ScreenSizeWidth / 2;
        topView.setLayoutParams(layoutParams);
        new FirstViewController(this).bind(picturePager);
        picturePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the dot indicator in step with the page the user swiped to.
                pageIndicator.setIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });
        // The id is read after every view is bound, since the loadShopDetails callback writes to
        // them; the launching intent must carry "id".
        shopId = GetIntentData("id").toString();
        loadShopDetails();
    }
}
