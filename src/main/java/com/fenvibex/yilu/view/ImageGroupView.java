/*
 * Tile for one image group. SetGroupImage shows a selected-to-total count, the group's name and a
 * thumbnail of its most recently added image, and UpadteSelectCount refreshes the count. GetBitmap
 * and readPictureDegree are static helpers that decode a downscaled, upright bitmap from a file
 * path.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;

import java.io.IOException;

public class ImageGroupView extends BaseView {
	public TextView txt_count;
	public TextView txt_group_name;
	public ImageView group_image;
	public GroupImage groupImage;

	public ImageGroupView(Context context) {
		super(context);
		txt_count = (TextView) findViewById(R.id.txt_count);
		txt_group_name = (TextView) findViewById(R.id.txt_group_name);
		group_image = (ImageView) findViewById(R.id.group_image);
	}

	public static Bitmap GetBitmap(String path, Bitmap.Config config) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight and decodes no pixels.
		Bitmap bitmap = BitmapFactory.decodeFile(path, option);
		option.inPreferredConfig = config;
		option.inJustDecodeBounds = false;
		// Targets about 80 px of height. A 1600 px tall image gives 20, which the decoder rounds
		// down to 16, so the result is 100 px. Heights under 80 give 0, which decodes at full
		// size.
		option.inSampleSize = option.outHeight / 80;
		bitmap = BitmapFactory.decodeFile(path, option);
		int degreePic = readPictureDegree(path);
		// Rotates by the EXIF orientation so the thumbnail appears upright.
		if (degreePic != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degreePic);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		return bitmap;
	}

	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotation values map to degrees; other orientations and read errors
			// give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public void SetGroupImage(GroupImage group) {
		groupImage = group;
		txt_count.setText(group.select.size() + "/" + group.child.size());
		txt_group_name.setText(group.name);
		Bitmap bitmap = GetBitmap(group.GetFirstPath(),Bitmap.Config.ARGB_8888);
		group_image.setImageBitmap(bitmap);
	}

	/**
	 * SetGroupImage must run first, because this reads the stored group.
	 */
	public void UpadteSelectCount() {
		txt_count.setText(groupImage.select.size() + "/" + groupImage.child.size());
	}
}
