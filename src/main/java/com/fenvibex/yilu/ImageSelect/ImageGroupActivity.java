/*
 * Lets the user pick photos from the device, album by album. onCreate clears the two static lists
 * and checks for read permission, either asking for it or calling LoadImages. LoadImages fills
 * GroupImage.allimage from the media store and shows the album list. OpenGroup moves an album's
 * saved choices into ImageSelectView.selectimage and swaps the list for a grid, and CloseGroup
 * moves them back. btn_ok_click joins the choices of the closed albums with those of the open one.
 * The lists are static, so their contents outlive the activity until the next onCreate clears
 * them.
 */
package com.fenvibex.yilu.ImageSelect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.view.GroupImage;
import com.fenvibex.yilu.view.ImageGroupView;
import com.fenvibex.yilu.view.ImageSelectView;

import java.util.ArrayList;

/**
 * Photo picker: the device's photos grouped by album (ImageGroupView rows); an album opens a grid
 * of ImageSelectView cells. While an album is open its selection lives in
 * ImageSelectView.selectimage, otherwise in its GroupImage.select. The chosen paths go back in
 * "imagegroup" (ArrayList of String).
 */
public class ImageGroupActivity extends BaseActivity {

    /**
     * Most photos that may be chosen, set by the opener; 0 or less means no limit.
     */
    public static int maxSelectCount = 0;

    ListView list_group;
    GridView grid_images;
    /**
     * Kept as a field so CloseGroup can redraw the album rows after their selections change.
     */
    GroupAdapter groupAdapter = new GroupAdapter();
    GroupImage nowGroup;//打开的相册，显示相册列表时为null

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Line();
        Title(getResources().getString(R.string.selectpic));
        list_group = (ListView) findViewById(R.id.list_group);
        grid_images = (GridView) findViewById(R.id.grid_images);
        // Album positions index GroupImage.allimage directly, because GroupAdapter reads the same
        // list.
        list_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenGroup(GroupImage.allimage.get(position));
            }
        });
        // The tap goes to the cell itself through ChangeSelect; this activity keeps no per-cell
        // state.
        grid_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ImageSelectView) view).ChangeSelect();
            }
        });
        // Cleared first so photos or choices from an earlier picker are not added again to this
        // one.
        GroupImage.allimage.clear();
        ImageSelectView.selectimage.clear();
        // From API 33 images need READ_MEDIA_IMAGES. Below API 23 permissions are granted at
        // install, so no runtime check is made.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            LoadImages();
        else
            requestPermissions(new String[]{permission}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is asked for, so only the first result is read; if it is refused, no
        // albums are loaded.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            LoadImages();
    }

    //读取手机中的图片，按相册分组
    void LoadImages() {
        // Oldest first, so GroupImage.GetFirstPath (the last one added) is the newest photo.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED);
        // A null cursor leaves the album list empty, but the adapter is still set below.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Photos with no bucket name are grouped together under "".
                String group = cursor.getString(1);
                GroupImage.AddImage(cursor.getString(0), group == null ? "" : group);
            }
            cursor.close();
        }
        // Set after loading so the first getCount sees every album.
        list_group.setAdapter(groupAdapter);
    }

    public void OpenGroup(GroupImage group) {
        nowGroup = group;
        // The choices are moved with addAll then clear, so each path sits in only one list. For
        // example, an album with 2 choices opens with selectimage holding 2 and select empty.
        ImageSelectView.selectimage.addAll(group.select);
        group.select.clear();
        // A new adapter each time, since ImageAdapter is bound to a single album.
        grid_images.setAdapter(new ImageAdapter(group));
        Title(group.name);
        list_group.setVisibility(View.GONE);
        grid_images.setVisibility(View.VISIBLE);
    }

    public void CloseGroup() {
        // Needs an open album; BackActivity calls this only when nowGroup is set.
        nowGroup.select.addAll(ImageSelectView.selectimage);
        ImageSelectView.selectimage.clear();
        nowGroup = null;
        groupAdapter.notifyDataSetChanged();
        Title(getResources().getString(R.string.selectpic));
        grid_images.setVisibility(View.GONE);
        list_group.setVisibility(View.VISIBLE);
    }

    @Override
    public void BackActivity() {
        // Back from an album returns to the album list.
        if (nowGroup != null)
            CloseGroup();
        else
            super.BackActivity();
    }

    public void btn_ok_click(View v) {
        // The open album's choices are not in its select list while it is open, so they are added
        // here. With album A closed holding 2 and album B open holding 3, 5 paths are returned.
        ArrayList<String> paths = GroupImage.GetAllSelect();
        paths.addAll(ImageSelectView.selectimage);
        Intent intent = new Intent();
        intent.putExtra("imagegroup", paths);
        BackActivity(intent);
    }

    class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return GroupImage.allimage.size();
        }

        @Override
        public Object getItem(int position) {
            return GroupImage.allimage.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This list only holds views made here, so a recycled view is always an
            // ImageGroupView.
            ImageGroupView view = convertView == null ? new ImageGroupView(ImageGroupActivity.this) : (ImageGroupView) convertView;
            view.SetGroupImage(GroupImage.allimage.get(position));
            return view;
        }
    }

    class ImageAdapter extends BaseAdapter {
        GroupImage group;

        ImageAdapter(GroupImage group) {
            this.group = group;
        }

        @Override
        public int getCount() {
            return group.child.size();
        }

        @Override
        public Object getItem(int position) {
            return group.child.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Grid cells are only made here, so a recycled view is always an ImageSelectView.
            ImageSelectView view = convertView == null ? new ImageSelectView(ImageGroupActivity.this) : (ImageSelectView) convertView;
            view.SetImage(group.child.get(position));
            return view;
        }
    }
}
