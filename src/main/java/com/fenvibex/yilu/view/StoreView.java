/*
 * Binds one store entry from a JSON object and opens a detail or map screen on tap. SetInfo copies
 * the store's id, coordinates and full object into fields. It also fills the name, distance,
 * image, spending label and star row. The two click listeners set in the constructor read those
 * same fields when tapped: the whole view opens ShopActivity, and linear_location opens
 * MapActivity.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.MapActivity;
import com.fenvibex.yilu.activity.ShopActivity;
import com.fenvibex.yilu.base.BaseView;

import org.json.JSONObject;

public class StoreView extends BaseView {

	ImageView star1, star2, star3, star4, star5;
	TextView lab_xf;
	public TextView line;
	RelativeLayout main_img_parent;
	ExtendImageView main_img;
	JSONObject result;
	TextView lab_name;
	TextView lab_km;
	public LinearLayout linear_location;

	/**
	 * Set from the store's "shop_position_x" and "shop_position_y" and passed to MapActivity as
	 * Double extras.
	 */
	Double shop_position_x, shop_position_y;

	/**
	 * member_id of the store now shown; SetInfo compares against it to skip binding the same store
	 * twice.
	 */
	String storeid = "";

	public StoreView(Context context) {
		super(context);
		star1 = (ImageView) findViewById(R.id.shop_star1);
		star2 = (ImageView) findViewById(R.id.shop_star2);
		star3 = (ImageView) findViewById(R.id.shop_star3);
		star4 = (ImageView) findViewById(R.id.shop_star4);
		star5 = (ImageView) findViewById(R.id.shop_star5);

		lab_xf = (TextView) findViewById(R.id.lab_xf);
		line = (TextView) findViewById(R.id.line);
		main_img_parent = (RelativeLayout) findViewById(R.id.main_img_parent);
		// The image view is created inside main_img_parent by ExtendImageView rather than looked
		// up from the layout.
		main_img = ExtendImageView.CreateImageView(main_img_parent);

		lab_name = (TextView) findViewById(R.id.lab_name);
		lab_km = (TextView) findViewById(R.id.lab_km);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GetBaseActivity(),
						ShopActivity.class);
				intent.putExtra("id", storeid);
				// The full store object goes along as a JSON string so the next screen can read
				// any of its fields.
				intent.putExtra("result", result.toString());

				GetBaseActivity().AddActivity(ShopActivity.class, 0, intent);
			}
		});

		linear_location = (LinearLayout) findViewById(R.id.linear_location);
		linear_location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(GetBaseActivity(),
						MapActivity.class);
				intent.putExtra("shop_position_x", shop_position_x);
				intent.putExtra("shop_position_y", shop_position_y);
				intent.putExtra("result", result.toString());
				GetBaseActivity().AddActivity(MapActivity.class, 0, intent);
			}
		});
	}

	public void SetInfo(JSONObject result) {

		try {
			// Skip if this store is already shown
			if (storeid.equals(result.getString("member_id")))
				return;
			this.result = result;
			// getDouble also accepts numeric strings. A missing or non-numeric value throws and
			// jumps to the catch, which leaves the later views unfilled.
			this.shop_position_x =  result.getDouble("shop_position_x");
			this.shop_position_y = result.getDouble("shop_position_y");
			storeid = result.getString("member_id");
			lab_name.setText(result.getString("shop_name"));

			// Without a "distance" field the distance label is hidden with GONE, so it takes no
			// space in the layout.
			if (result.has("distance")) {
				String distance = result.getString("distance");
				lab_km.setText(distance);
			} else {
				lab_km.setVisibility(GONE);
			}

			// "store_img" is preferred, and "store_img1" is used only when it is absent; if both
			// are missing, the catch ends the bind.
			if (result.has("store_img"))
				main_img.SetUrl(result.getString("store_img"));
			else {
				main_img.SetUrl(result.getString("store_img1"));
			}

			// The label is set only for a non-empty "consum"; for example, "50" shows as "50"
			// followed by the rxf string resource.
			if (!result.getString("consum").equals(""))
				lab_xf.setText(result.get("consum")
						+ getResources().getString(R.string.rxf));

			// point arrives as a string. A non-numeric value throws NumberFormatException, which
			// the broad catch handles. All stars turn grey first, so values outside 1 to 5 leave
			// them grey. Cases turn stars yellow.
			for (ImageView star : new ImageView[] {star1, star2, star3, star4, star5})
				star.setImageResource(R.mipmap.stars_gry);
			// Example: a point of "3" lights star1 to star3 and leaves star4 and star5 grey from
			// the reset above.
			switch (Integer.parseInt(result.getString("point"))) {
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
