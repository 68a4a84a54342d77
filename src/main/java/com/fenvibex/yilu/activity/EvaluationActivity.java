/*
 * Collects one rating, a review text and up to five photos for each product of an order, plus
 * shop-wide service and delivery star ratings, and posts them all in one request. onCreate builds
 * an EvaluationView row for each goods entry passed in the intent. Rows open the photo picker or
 * the preview screen through the activity. The activity remembers the requesting row in
 * evaluationView and the previewed photo index in selectedPosition, so onActivityResult can send
 * the returned paths or the delete signal back to that row. btn_post_click then reads every row
 * and sends the result.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.ImageSelect.ImageGroupActivity;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.view.ExtendImageView;
import com.fenvibex.yilu.view.LoadingView;
import com.fenvibex.yilu.view.StarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EvaluationActivity extends BaseActivity {

    /**
     * Holds one EvaluationView per product. btn_post_click casts every child to EvaluationView, so
     * nothing else may be added to this layout.
     */
    LinearLayout listLayout;
    /**
     * Overall service rating, sent as point_service.
     */
    StarView sv_futd;
    /**
     * Delivery service rating, sent as point_express.
     */
    StarView sv_wlfw;
    /**
     * Its tag holds the anonymous flag: 1 means anonymous and 0 means not. The click listener
     * flips it and btn_post_click reads it.
     */
    ImageView anonymousCheck;
    LoadingView loadingView;

    //region 重写/初始化

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Title(getResources().getString(R.string.fbpj));
        Line();
        listLayout = (LinearLayout) findViewById(R.id.list_control);
        sv_futd = (StarView) findViewById(R.id.sv_futd);
        sv_wlfw = (StarView) findViewById(R.id.sv_wlfw);
        loadingView = (LoadingView) findViewById(R.id.loading);
        //初始化商品列表
        Object obj = GetIntentData("goods");
        if (obj == null) {
            DialogUtils.showAlert(getResources().getString(R.string.jzsb), EvaluationActivity.this);
        } else {
            // Each entry maps a goods id to that product's image, and both are handed to SetInfo.
            // HashMap iteration order decides the order of the rows.
            HashMap<String, String> map = (HashMap<String, String>) obj;
            Set setArr = map.entrySet();
            for (Iterator iter = setArr.iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                EvaluationView evView = new EvaluationView(EvaluationActivity.this);
                // Set before any click can happen, since the row's add-image and preview listeners
                // call back through this reference.
                evView.evaluationActivity = this;
                listLayout.addView(evView);
                evView.SetInfo(key, val);
            }
            //是否匿名
            anonymousCheck = (ImageView) findViewById(R.id.btn_select);
            // Starts as 1, so reviews are posted as anonymous unless the user unticks the box.
            anonymousCheck.setTag(1);
            anonymousCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Integer.parseInt(view.getTag().toString()) == 1) {
                        anonymousCheck.setTag(0);
                        anonymousCheck.setImageResource(R.mipmap.check_box_noselect);
                    } else {
                        anonymousCheck.setTag(1);
                        anonymousCheck.setImageResource(R.mipmap.check_box_select);
                    }
                }
            });
        }
    }

    /**
     * The row that last opened the picker or the preview. onActivityResult applies the result to
     * it, and a later request replaces it.
     */
    public EvaluationView evaluationView;
    /**
     * Index of the photo last opened in preview. A delete result removes the photo whose tag
     * equals this value.
     */
    public int selectedPosition = 0;

    //打开图片组界面
    public void openImageGroup(EvaluationView view) {
        evaluationView = view;
        // Limits the picker to the row's remaining slots, for example 3 after two photos have been
        // added.
        ImageGroupActivity.maxSelectCount = view.count;
        AddActivity(ImageGroupActivity.class);
    }

    //打开预览界面
    public void openPreview(EvaluationView view, String path, int index) {
        evaluationView = view;
        selectedPosition = index;
        Intent intent = new Intent();
        intent.putExtra("path", path);
        AddActivity(PreviewActivity.class, 0, intent);
    }

    @Override
    protected void onActivityResult(Bundle bundle) {
        super.onActivityResult(bundle);
        //相册数据回调
        if (bundle != null) {
            // imagegroup carries the paths chosen in ImageGroupActivity. A delete key removes the
            // photo at selectedPosition from the same row.
            if (bundle.containsKey("imagegroup")) {
                ArrayList<String> paths = (ArrayList<String>) bundle.get("imagegroup");
                evaluationView.AddImage(paths);
            } else if (bundle.containsKey("delete")) {
                evaluationView.DeleteImage(selectedPosition);
            }
        }
    }

    //endregion

    //region 操作方法

    //发布评价
    public void btn_post_click(View view) {
        HashMap<String, String> paramsHash = new HashMap<String, String>();
        // The order id comes from the intent. Every other per-product key is suffixed with the
        // goods id in brackets, for example comment[12], so each product's values stay separate.
        paramsHash.put("order_id", GetIntentData("orderid").toString());
        //遍历所有评论
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            EvaluationView evView = (EvaluationView) listLayout.getChildAt(i);
            paramsHash.put("point_type[" + evView.goodsid + "]", "" + evView.sv_goods.getCount());
            // evindex is the tag (0, 1 or 2) of the rating button last clicked in the row, or 0 if
            // none was clicked.
            paramsHash.put("eval_type[" + evView.goodsid + "]", "" + evView.evindex);
            paramsHash.put("comment[" + evView.goodsid + "]", evView.main_text.getText().toString());

            // The single anonymous flag is repeated for every product as hidden_name. When the box
            // is unticked the key is left out entirely rather than sent with another value.
            if (1 == Integer.parseInt(anonymousCheck.getTag().toString())) {
                paramsHash.put("hidden_name[" + evView.goodsid + "]", "yes");
            }

            //遍历所有图片
            for (int im = 0; im < evView.other_img.size(); im++) {
                // Each photo is decoded again from its stored path with a 500 by 500 target and
                // sent with a JPEG data-URI prefix. For goods 12, the second photo goes under
                // pic12_base64[1].
                Bitmap bitmap = AppStorage.decodeSampledFile(evView.allpath.get(im), 500, 500);
                String base64 = AppStorage.bitmapToBase64(bitmap);
                String base = "data:image/jpeg;base64," + base64;
                paramsHash.put("pic" + evView.goodsid + "_base64[" + im + "]", base);
            }
        }
        //综合指数及物流服务
        paramsHash.put("point_service", "" + sv_futd.getCount());
        paramsHash.put("point_express", "" + sv_wlfw.getCount());
        // The spinner is stopped in the callback whether or not the server accepted the post.
        loadingView.start();
        Default.PostServerInfo("m_user_order_evaluat_insert_base64", paramsHash, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String jsonStr) {
                Object res = Default.CheckServerStatus(jsonStr);
                // On success the caller gets back an intent with evaluation set to true and the
                // order id.
                if (res != null) {
                    Intent intent = new Intent();
                    intent.putExtra("evaluation", true);
                    intent.putExtra("orderid", GetIntentData("orderid").toString());
                    BackActivity(intent);
                }
                loadingView.stop();
            }
        });

    }

    //endregion

    //region 内部类

    /**
     * 单个商品评价
     */
    class EvaluationView extends BaseView {

        public EvaluationActivity evaluationActivity;
        public String goodsid = "";
        public ArrayList<LinearLayout> ratingButtons = new ArrayList<>();
        public LinearLayout listimage;
        public StarView sv_goods;
        public EditText main_text;
        RelativeLayout mainImageParent;
        ExtendImageView mainImage;
        public ImageView btn_add_img;
        /**
         * Photos still allowed. AddImage lowers it, DeleteImage raises it, and openImageGroup
         * passes it to the picker as the selection limit.
         */
        public int count = 5;
        /**
         * other_img and allpath are parallel lists: entry i of each is the same photo, and each
         * image's tag equals its index. The preview listener and DeleteImage rely on this.
         */
        public ArrayList<ImageView> other_img = new ArrayList<>();
        public ArrayList<String> allpath = new ArrayList<String>();
        public int evindex = 0;

        public EvaluationView(Context context) {
            super(context);
            listimage = (LinearLayout) findViewById(R.id.list_image);
            sv_goods = (StarView) findViewById(R.id.sv_goods);
            main_text = (EditText) findViewById(R.id.main_text);
            ratingButtons.add((LinearLayout) findViewById(R.id.btn_evaluation1));
            ratingButtons.add((LinearLayout) findViewById(R.id.btn_evaluation2));
            ratingButtons.add((LinearLayout) findViewById(R.id.btn_evaluation3));
            mainImageParent = (RelativeLayout) findViewById(R.id.main_img_parent);
            mainImage = ExtendImageView.CreateImageView(mainImageParent);

            /**
             *  点击评价分值切换图片
             */
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // First resets all three buttons to the unselected look. The button tagged 2
                    // uses its own pair of images, while the other two share one pair.
                    for (int i = 0; i < ratingButtons.size(); i++) {
                        LinearLayout view = ratingButtons.get(i);
                        ImageView imgV = (ImageView) view.getChildAt(0);
                        TextView txtV = (TextView) view.getChildAt(1);
                        if (2 == Integer.parseInt(view.getTag().toString())) {
                            imgV.setImageResource(R.mipmap.img_evaluation4);
                        } else {
                            imgV.setImageResource(R.mipmap.img_evaluation2);
                        }
                        txtV.setTextColor(Color.parseColor("#666666"));
                    }
                    // Then records the clicked button's tag as the rating and gives that button
                    // the selected image and orange text.
                    evindex = Integer.parseInt(v.getTag().toString());
                    LinearLayout view = (LinearLayout) v;
                    ImageView imgV = (ImageView) view.getChildAt(0);
                    TextView txtV = (TextView) view.getChildAt(1);
                    if (2 == Integer.parseInt(view.getTag().toString())) {
                        imgV.setImageResource(R.mipmap.img_evaluation3);
                    } else {
                        imgV.setImageResource(R.mipmap.img_evaluation1);
                    }
                    txtV.setTextColor(Color.parseColor("#ff5500"));
                }
            };
            // The tags are set here in ratingButtons order; the click handler parses them, so every
            // button must have one.
            for (int i = 0; i < ratingButtons.size(); i++) {
                LinearLayout view = ratingButtons.get(i);
                view.setOnClickListener(clickListener);
                view.setTag(i);
            }
            //添加图片按钮
            btn_add_img = (ImageView) findViewById(R.id.btn_add_img);
            btn_add_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    evaluationActivity.openImageGroup(EvaluationView.this);
                }
            });
        }

        //打开新界面时，回传已选照片
        public void AddImage(ArrayList<String> paths) {
            // Subtracts the number of photos just added, for example 5 - 2 = 3 slots left for the
            // next picker.
            count -= paths.size();
            // The add button is taken out so the new thumbnails go before it. It is put back at
            // the end only while fewer than five photos exist.
            listimage.removeView(btn_add_img);
            int dimen = Default.dip2px(50, getContext());
            int mar = Default.dip2px(10, getContext());
            for (int i = 0; i < paths.size(); i++) {
                ImageView img = new ImageView(getContext());
                // The tag is the photo's index in other_img and allpath, so the first photo added
                // gets 0.
                img.setTag(other_img.size());
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                listimage.addView(img);
                // The LinearLayout params exist only once the view is added, which is why size and
                // margin are set after addView.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                layoutParams.width = dimen;
                layoutParams.height = dimen;
                layoutParams.rightMargin = mar;
                img.setLayoutParams(layoutParams);
                allpath.add(paths.get(i));
                img.setImageBitmap(AppStorage.decodeSampledFile(paths.get(i), dimen, dimen));
                other_img.add(img);
                img.setOnClickListener(listener);
            }
            if (other_img.size() < 5) {
                listimage.addView(btn_add_img);
            }
        }

        //删除图片时，同时删除相应对象
        public void DeleteImage(int position) {
            // Finds the photo whose tag matches the previewed index, removes it from both lists
            // together, and returns one slot to count.
            for (int i = 0; i < other_img.size(); i++) {
                if (other_img.get(i).getTag().equals(position)) {
                    listimage.removeView(other_img.get(i));
                    other_img.remove(i);
                    allpath.remove(i);
                    count++;
                    break;
                }
            }
            // Re-tags the remaining photos from 0 upward so they stay aligned with allpath. For
            // example, deleting tag 1 of three photos turns tags 0 and 2 into 0 and 1.
            for (int i = 0; i < other_img.size(); i++) {
                other_img.get(i).setTag(i);
            }
            //添加按钮可能仍在列表中
            if (btn_add_img.getParent() == null) {
                listimage.addView(btn_add_img);
            }
        }

        // 预览
        public View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag gives the index into allpath. It is passed on so that a later delete
                // result can find this photo.
                int p = Integer.parseInt(v.getTag().toString());
                evaluationActivity.openPreview(EvaluationView.this, allpath.get(p), p);
            }
        };

        /**
         * id becomes the goods id used in every posted key for this row. img is handed to the main
         * image view through SetUrl.
         */
        public void SetInfo(String id, String img) {
            goodsid = id;
            mainImage.SetUrl(img);
        }
    }

    //endregion
}
