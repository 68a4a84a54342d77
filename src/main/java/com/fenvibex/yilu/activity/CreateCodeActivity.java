/*
 * Fetches data for a QR code of the kind named by the "type" extra ("shop", "get" or "pay") and
 * shows that code. The fields from the server are joined with commas, Base64-encoded through
 * Security and drawn as a 500×500 QR bitmap. For "shop" the store name, address and phone are also
 * shown. The other types hide those text views and use a different title.
 */
package com.fenvibex.yilu.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.Security;
import com.fenvibex.yilu.base.ServerInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCodeActivity extends BaseActivity {

	ImageView qrImage;
	String type = "";
	TextView nameView, addressView, phoneView;
	RelativeLayout shopLayout;
	TextView tipsLabel;

	/**
	 * Builds a row-major pixel array where index = y * width + x; for width 500, module (3, 2)
	 * lands at 1003. RGB_565 is enough for pure black and white.
	 */
	private Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private Bitmap encodeToBitmap(String input){
		Bitmap bitmap = null;
		try{
			QRCodeWriter writer = new QRCodeWriter();
			// Requests a 500×500 matrix; on WriterException the method returns null, and
			// setImageBitmap(null) leaves the image empty.
			BitMatrix bitMatrix = writer.encode(input,BarcodeFormat.QR_CODE, 500, 500);
			return toBitmap(bitMatrix);
		}catch (WriterException e){
			e.printStackTrace();
		}
		return bitmap;
	}

	public void loadQrCode(){
		tipsLabel.setVisibility(View.GONE);
		// An unrecognised type leaves the action empty and the request is still posted.
		String action = "";
		if(type.equals("shop")) action = "get_qrcode_message";
		else if(type.equals("get")) action = "get_qrcode_member";
		else if(type.equals("pay")) action = "get_qrcode_payed";
		
		Default.PostServerInfo(action, new ServerInfo.JsonObjectCallback() {
			@Override
			public void OnJsonObject(String response) {
				Object result = Default.CheckServerStatus(response);
				// Only a JSONObject result renders a code. Anything else, null included, shows the
				// tip for "shop" only; other types leave the screen unchanged.
				if(result instanceof JSONObject){
					if(result == null || result.equals("{}")) return;
					// The block is shown for every type, but for "get" and "pay" its text views
					// were hidden in onCreate.
					shopLayout.setVisibility(View.VISIBLE);
					JSONObject data = (JSONObject) result;
					try {
						String content;
						if(type.equals("shop")){
							// For turn_id 7 and qrType 2 the shop content is "7,2"; get and pay
							// append pam_mobile as a third field.
							content = data.getString("turn_id")+","+data.getString("qrType");
							nameView.setText(getResources().getString(R.string.dpmcs) + data.getString("store_name"));
							addressView.setText(data.getString("shop_address"));
							phoneView.setText(getResources().getString(R.string.lxdh) + data.getString("shop_phone"));
						} else {
							if(type.equals("get")){
								content = data.getString("turn_id")+","+data.getString("qrType")+","+data.getString("pam_mobile");
							} else if(type.equals("pay")){
								content = data.getString("turn_id")+","+data.getString("qrType")+","+data.getString("pam_mobile");
							} else {
								content = "";
							}
						}
						// The QR code carries the Base64 text, not the raw comma list.
						Bitmap qr = encodeToBitmap(Security.toBase64FromString(content));
						qrImage.setImageBitmap(qr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if(type.equals("shop")){
						shopLayout.setVisibility(View.GONE);
						tipsLabel.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		tipsLabel = (TextView)findViewById(R.id.lab_tips);
		shopLayout = (RelativeLayout)findViewById(R.id.shop);
		qrImage = (ImageView)findViewById(R.id.code_image);
		nameView = (TextView)findViewById(R.id.name);
		addressView = (TextView)findViewById(R.id.address);
		phoneView = (TextView)findViewById(R.id.phone);
		// The type set here picks the server action, the title and the visible fields.
		type = GetIntentData("type").toString();
		if(type.equals("shop")) Title(getResources().getString(R.string.jsewm));
		else {
			nameView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			phoneView.setVisibility(View.GONE);
			Title(getResources().getString(R.string.wdewm));
		}
		loadQrCode();
	}
}
