/*
 * Shows one selectable image in a grid cell, with a check-box overlay. Selected paths live in the
 * static selectimage list and loaded bitmaps in the static allimage map keyed by path, so every
 * cell shares both. SetImage shows a cached bitmap at once; otherwise it hides the check box and
 * loads the bitmap on a background thread, handing it to mHandler, which caches it and draws it
 * only if the cell still shows that path. ChangeSelect toggles the current path in selectimage and
 * flips the check-box background to match.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenvibex.yilu.ImageSelect.ImageGroupActivity;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageSelectView extends BaseView {

    public static ArrayList<String> selectimage=new ArrayList<String>();//选中的图片列表
    public static HashMap<String,Bitmap> allimage=new HashMap<>();//缓存图片
    public String path = "";//图片路径
    public ImageView main_icon;//显示选择框控件
    public ImageView main_image;//显示图片的
    public ImageSelectView(Context context) {
        super(context);

        main_icon =  findViewById(R.id.main_icon);
        main_image =  findViewById(R.id.main_image);

        // Row height is a quarter of the screen width less 50, by integer division, passed through
        // Default.dip2px: a ScreenWidth of 410 gives (410 - 50) / 4 = 90.
        int wi = (Default.ScreenWidth - 50) / 4;
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(wi, getContext())));
    }

    //切换当前图片的选中状态,超过数量限制时给出提示
    public void ChangeSelect(){
        // The cap applies only to adding: a path already selected can always be removed, and a
        // maxSelectCount of 0 or less means no cap. With a cap of 9, five paths here and four from
        // GroupImage.GetAllSelect(), 9 <= 9 shows the alert.
        if(selectimage.indexOf(path)<0 && ImageGroupActivity.maxSelectCount>0 && ImageGroupActivity.maxSelectCount<=selectimage.size()+GroupImage.GetAllSelect().size()){
            DialogUtils.showAlert("选择的图片数超过限制",getContext());
        }else{
            if(selectimage.indexOf(path)>=0){
                selectimage.remove(path);
                main_icon.setBackgroundColor(Color.TRANSPARENT);
            }else{
                selectimage.add(path);
                main_icon.setBackgroundResource(R.mipmap.check_box_select);
            }
        }
    }

    //设置当前view显示的属性
    public void SetImage(String path) {
        this.path = path;

        if(allimage.containsKey(path)){//判断缓存中是否存在,存在直接取图片
            if(selectimage.indexOf(path)>=0){
                main_icon.setBackgroundResource(R.mipmap.check_box_select);
            }else{
                main_icon.setBackgroundColor(Color.TRANSPARENT);
            }
            main_image.setImageBitmap(allimage.get(path));
            main_icon.setVisibility(View.VISIBLE);
        }else{
            // Clearing the icon and bitmap first keeps a reused cell from showing the previous
            // path's picture while the new one loads.
            main_icon.setVisibility(View.GONE);
            main_image.setImageBitmap(null);
            Thread thread=new Thread(){
                @Override
                public void run() {
                    // Uses the path parameter, not the field, so the message carries the path this
                    // load was started for.
                    Bitmap bitmap= ImageGroupView.GetBitmap(path,Bitmap.Config.ARGB_8888);
                    Message message=new Message();
                    message.obj=bitmap;
                    message.getData().putString("path",path);
                    mHandler.sendMessage(message);
                }
            };
            thread.start();
        }

    }

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the view, so
     * handleMessage runs there rather than on the loading thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A cell given another path since this load started only caches the bitmap under the
            // path it was decoded from.
            String loadpath=msg.getData().getString("path");
            if (!loadpath.equals(path)) {
                allimage.put(loadpath, (Bitmap) msg.obj);
                return;
            }
            if (selectimage.indexOf(path) >= 0) {//如果已经存在列表就显示选中状态框图片
                main_icon.setBackgroundResource(R.mipmap.check_box_select);
            } else {
                main_icon.setBackgroundColor(Color.TRANSPARENT);
            }
            main_image.setImageBitmap((Bitmap) msg.obj);
            main_icon.setVisibility(View.VISIBLE);
            allimage.put(path, (Bitmap) msg.obj);
            super.handleMessage(msg);
        }
    };
}
