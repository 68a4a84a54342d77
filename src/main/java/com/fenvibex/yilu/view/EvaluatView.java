/*
 * Fills one product evaluation row from a map of strings: the reviewer's avatar, name, date and
 * text, a grid of attached images, and a one-to-five star rating. SetInfo is the entry point. It
 * stores the member id before calling SetHead, which downloads the avatar on a worker thread. The
 * bitmap comes back to the UI thread through mHandler, tagged with the headcount value the
 * download was started under. MyGridAdapter feeds the image grid, and tapping a tile opens
 * ProductShowImageActivity with that tile's URL.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ProductShowImageActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.HashMap;

/**
 * 订单商品评价
 */

public class EvaluatView extends BaseView {

    /**
     * SetInfo fills the five star images in order by the rating, starting with star1.
     */
    ImageView star1;
    ImageView star2;
    ImageView star3;
    ImageView star4;
    ImageView star5;
    RoundImageView member_head;
    TextView member_name;
    NoScrollGridView main_img_parent;
    TextView member_time;
    TextView member_content;
    Context context;

    /**
     * The evaluation now bound, as text. SetInfo skips all work when the same one arrives again.
     */
    String review = "";
    /**
     * Member id ("id") of the evaluation now bound, sent as member_id in the avatar request. One
     * member may have written several evaluations.
     */
    String member_id     = "";
    /**
     * Counts the avatar requests. Only the latest one's avatar is shown.
     */
    int headcount = 0;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the view and may touch member_head there. Message 1 carries the avatar bitmap in obj and its
     * request number in arg1.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // An avatar asked for an earlier evaluation is dropped.
                    if (msg.arg1 == headcount)
                        member_head.setImageBitmap((Bitmap) msg.obj);
                    break;
            }
        }
    };

    /**
     * Looks up the star, avatar, name, time, content and grid views by id. Later methods use these
     * fields without null checks.
     */
    public EvaluatView(Context context){
        super(context);
        this.context = context;
        star1 = findViewById(R.id.member_star1);
        star2 = findViewById(R.id.member_star2);
        star3 = findViewById(R.id.member_star3);
        star4 = findViewById(R.id.member_star4);
        star5 = findViewById(R.id.member_star5);
        member_head = findViewById(R.id.member_head);
        member_name = findViewById(R.id.member_name);
        main_img_parent = findViewById(R.id.main_img_parent);
        member_time = findViewById(R.id.member_time);
        member_content = findViewById(R.id.member_content);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Takes the next request number before starting the thread, so a later call outranks an
     * earlier one even if the earlier download finishes last. member_id is read when the thread
     * runs, not when SetHead is called.
     */
    public void SetHead(){
        final int head = ++headcount;
        new Thread() {
            public void run() {
                String open_url = Default.MainURL + "index.php?moudle=interface&control=avatar&method=index&member_id=" + member_id;
                // A URL listed in BaseActivity.notloadimage is skipped entirely, and the avatar
                // already shown stays.
                if (!BaseActivity.notloadimage.contains(open_url)) {
                    // The size is read before the download so the decoded bitmap fits the avatar
                    // view's current size.
                    int sw = member_head.getViewWidth();
                    int sh = member_head.getViewHeight();
                    byte[] data = ServerInfo.GetFile(open_url);
                    // Only a reply longer than two bytes is written to the cache. A shorter one
                    // still falls through to the read below, which returns whatever
                    // Default.GetCacheImage holds for this URL.
                    if (data.length > 2) {
                        Default.SetCacheImage(open_url, data);
                    }
                    mHandler.obtainMessage(1, head, 0, Default.GetCacheImage(open_url, sw, sh)).sendToTarget();
                }
            };
        }.start();
    }

    /**
     * Expects the keys id, member_name, group_name, dateline, content, imgs and point. Any
     * exception is printed and swallowed, leaving the view partly filled. Because review is
     * already updated by then, the same item is not bound again.
     */
    public void SetInfo(HashMap<String,String> value){
        try{
            if(!review.equals(value.toString()))
            {
                review = value.toString();
                // Must be set before SetHead, because SetHead's thread builds the avatar URL from
                // it.
                member_id = value.get("id");
                SetHead();
                member_name.setText(value.get("member_name")+ "  " + value.get("group_name"));
                member_time.setText(value.get("dateline"));
                member_content.setText(value.get("content"));
                member_name.setText(value.get("member_name"));
                String[] imgs;
                // An empty imgs value hides the grid. Otherwise the value is split on commas, so
                // "a.jpg,b.jpg" gives a two-tile grid.
                if(!value.get("imgs").equals("")){
                    imgs = value.get("imgs").split(",");
                    main_img_parent.setVisibility(View.VISIBLE);
                    // A new adapter is built for each bound evaluation, so the grid shows no tiles
                    // left from the previous one.
                    MyGridAdapter mga = new MyGridAdapter(imgs);
                    main_img_parent.setAdapter(mga);
                    main_img_parent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                        }
                    });
                    main_img_parent.setOnTouchInvalidPositionListener(new NoScrollGridView.OnTouchInvalidPositionListener() {
                        @Override
                        public boolean onTouchInvalidPosition(int motionEvent) {
                            return false;
                        }
                    });
                }
                else{
                    main_img_parent.setVisibility(View.GONE);
                }
                // point lights stars from star1 upward, e.g. 3 turns star1 to star3 yellow. All stars
                // turn grey first, so values outside 1 to 5 leave them grey, and text that is not a
                // number lands in the catch below.
                for (ImageView star : new ImageView[] {star1, star2, star3, star4, star5})
                    star.setImageResource(R.mipmap.stars_gry);
                // Parsing comes after every other field is set, so a non-numeric point still
                // leaves the text and images in place.
                switch(Integer.parseInt(value.get("point"))){
                    case 1:
                        star1.setImageResource(R.mipmap.stars_yellow);
                        break;
                    case 2:
                        star1.setImageResource(R.mipmap.stars_yellow);
                        star2.setImageResource(R.mipmap.stars_yellow);
                        break;
                    case 3:
                        star1.setImageResource(R.mipmap.stars_yellow);
                        star2.setImageResource(R.mipmap.stars_yellow);
                        star3.setImageResource(R.mipmap.stars_yellow);
                        break;
                    case 4:
                        star1.setImageResource(R.mipmap.stars_yellow);
                        star2.setImageResource(R.mipmap.stars_yellow);
                        star3.setImageResource(R.mipmap.stars_yellow);
                        star4.setImageResource(R.mipmap.stars_yellow);
                        break;
                    case 5:
                        star1.setImageResource(R.mipmap.stars_yellow);
                        star2.setImageResource(R.mipmap.stars_yellow);
                        star3.setImageResource(R.mipmap.stars_yellow);
                        star4.setImageResource(R.mipmap.stars_yellow);
                        star5.setImageResource(R.mipmap.stars_yellow);
                        break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adapts the comma-split image URLs to the grid, with one ExtendImageView tile per URL.
     */
    class MyGridAdapter extends BaseAdapter{
        private  String[]  imgs;
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        public MyGridAdapter(String[] imgs){
            this.imgs = imgs;
        }

        @Override
        public int getCount() {
            // A null array counts as empty instead of failing.
            return (null==imgs)?0:imgs.length;
        }

        @Override
        public String getItem(int position) {
            return imgs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid hands back an earlier tile, which keeps that tile's
         * size and changes only its URL. A fresh tile gets the shared half-screen square params.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExtendImageView   iv;
            if ((convertView!=null)&&(convertView instanceof ExtendImageView)){
                iv = (ExtendImageView)convertView;
            }
            else{
                iv = new ExtendImageView(getContext());
                // Side is half the screen width, e.g. ScreenWidth 1080 gives 540 px tiles. The
                // single tileParams instance is shared by every new tile.
                tileParams.width = Default.ScreenWidth / 2;
                tileParams.height = Default.ScreenWidth / 2;
                iv.setLayoutParams(tileParams);
            }
            iv.setLoading();
            iv.SetUrl(imgs[position]);
            // A new listener is attached on every bind. It reads imageurl from the tapped view, so
            // a reused tile opens its current picture, passed as the "image" extra.
            iv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExtendImageView image=(ExtendImageView) v;
                    Intent intent=new Intent();
                    intent.putExtra("image", image.imageurl);
                    GetBaseActivity().AddActivity(ProductShowImageActivity.class,1,intent);
                }
            });
            iv.setBackgroundColor(Color.RED);
            return iv;
        }
    }

}
