/*
 * Lets the user choose a new avatar from the camera or the image gallery, crops it to a square
 * thumbnail and uploads it as a base64 data URI. Tapping the avatar opens an inline chooser panel,
 * each choice starts an activity for a result, and onActivityResult sends the picked image to
 * startCrop, whose result lands in showCropResult. imageUri and avatarBitmap carry the choice
 * between these steps. btn_post_click reads both, so the upload is refused until a crop has
 * produced a bitmap.
 */
package com.fenvibex.yilu.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.control.SdCardUtil;
import com.fenvibex.yilu.view.LoadingView;

import java.util.HashMap;

public class UpdateHeadActivity extends BaseActivity {

	public ImageView  avatarView;
	LoadingView loadingView;
	Button confirmButton;
	Bitmap avatarBitmap;
	private View popupView;
	/**
	 * The "data" extra holds the thumbnail the crop activity returns because startCrop sets
	 * "return-data". With no extras, the previous bitmap and preview are kept.
	 */
	private void showCropResult(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			avatarBitmap = extras.getParcelable("data");
			avatarView.setImageBitmap(avatarBitmap);
		}
	}
	
	private void showPopupWindow() {
		
		// Hides any panel already on screen. The panel is inflated and added only once, and later
		// calls just make it visible again.
		dismissPopupWindow();
		if (popupView==null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.item_popupwindows,null);
			Button cameraButton = (Button)popupView.findViewById(R.id.item_popupwindows_camera);
			Button albumButton = (Button) popupView.findViewById(R.id.item_popupwindows_Photo);
			Button cancelButton = (Button) popupView.findViewById(R.id.item_popupwindows_cancel);
			cameraButton.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hides the panel before the camera starts, so it is gone when the user
					// returns.
					popupView.setVisibility(View.GONE);
					//判断是否存在sd卡
					if (SdCardUtil.hasSdCard()) {
						//调用相机
						Intent openCameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						//为图片起名
						ContentValues values = new ContentValues();
						// Default.getPhotoFileName supplies the title of the new media row.
						values.put(MediaStore.Images.Media.TITLE,
								Default.getPhotoFileName());
						// Inserts an empty row in the shared image store and keeps its uri in
						// imageUri. The camera writes the full photo there, and case 1 of
						// onActivityResult crops from that same uri.
						imageUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								values);
						//将拍照结果保存至该Uri
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								imageUri);
						// Request code 1 means the camera photo is saved at imageUri.
						startActivityForResult(openCameraIntent, 1);
					}
					
				}
			});
			albumButton.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupView.setVisibility(View.GONE);
					//调用相册
					Intent openAlbumIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					openAlbumIntent.setType("image/*");
					openAlbumIntent
							.addCategory(Intent.CATEGORY_OPENABLE);
					// On API 19 and above, the GET_CONTENT intent built above is replaced by a
					// direct pick from the image store with request code 4. Older versions use a
					// chooser with code 2. Both codes crop the returned data uri.
					if(Build.VERSION.SDK_INT>=19){
						openAlbumIntent= new Intent(
								Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(openAlbumIntent, 4);

					}else{
					startActivityForResult(Intent.createChooser(openAlbumIntent,getResources().getString(R.string.selectpic)), 2);}
				
				}
			});
			cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hidePopupWindow();
				}
			});
			// The panel spans the full width and takes its own height, laid over the existing
			// content.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			addContentView(popupView, params);
			
		}
		else{
			popupView.setVisibility(View.VISIBLE);
		}
	}
	
	private void dismissPopupWindow(){
		if (popupView!=null) {
			popupView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Public and takes a View, so it can be bound as a click handler. It only hides the panel.
	 */
	public void OnHideView(View sender) {
		hidePopupWindow();
	}
	
	public void hidePopupWindow(){
		dismissPopupWindow();
	}
	
	/**
	 * Set to the camera's new media row, or to whatever uri startCrop last received.
	 * btn_post_click resolves it to a file path to confirm an image was chosen.
	 */
	protected Uri imageUri;
	
	/**
	 * A null uri is only logged, and imageUri keeps its old value.
	 */
	public void startCrop(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");

		} else {
		imageUri = uri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// An aspect of 1:1 with a 300 by 300 output gives a square thumbnail. Request code 3
		// routes it to showCropResult.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);/*返回裁剪后的缩略图*/
		startActivityForResult(intent, 3);
		}
	}

	public void btn_post_click(View v) {
		// Disabled to block repeat posts. Every path below enables it again.
		confirmButton.setClickable(false);
		String path = AppStorage.getPathFromUri(UpdateHeadActivity.this, imageUri);
		// Both a resolvable, non-empty path and a cropped bitmap are required. Otherwise the wsctp
		// alert is shown.
		if(path!=null&&!path.equals("")&&avatarBitmap!=null){
            final HashMap<String, String> postParams = new HashMap<String, String>();
        // The prefix labels the encoded bitmap as a JPEG data URI.
        postParams.put("base64_string", "data:image/jpeg;base64,"+AppStorage.bitmapToBase64(avatarBitmap));
        loadingView.start();
        Default.PostServerInfo("save_avator_photo", postParams,
                new ServerInfo.JsonObjectCallback() {
                    @Override
                    public void OnJsonObject(String response) {
                        // A null status means nothing more is done here. Exactly "success" returns
                        // head=true to the caller, and any other value is shown as an alert.
                        Object object = Default.CheckServerStatus(response);
                        if (object != null) {
                            if (object.toString().equals("success")) {
                                Intent intent=new Intent();
                                intent.putExtra("head", true);
                                BackActivity(intent);
                            } else {
                                DialogUtils.showAlert(object.toString(), UpdateHeadActivity.this);
                            }
                        }
                        // Runs for every response, including a null status, so the spinner and the
                        // button are always reset.
                        loadingView.stop();
                        confirmButton.setClickable(true);
                    }

                });}
		else {
			confirmButton.setClickable(true);
			DialogUtils.showAlert(getResources().getString(R.string.wsctp), UpdateHeadActivity.this);
			loadingView.stop();
		}
	}
	   @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Cancelled or failed results are ignored, which leaves imageUri and the preview
	    	// unchanged. In each case an exception, such as a null data intent, is caught and
	    	// nothing happens.
	    	if(resultCode==RESULT_OK){
	    		switch (requestCode) {
				case 1://相机
					try {
						startCrop(imageUri);		
					} catch (Exception e) {
					}
					break;
				case 2://相册
					try {
						startCrop(data.getData());		
					} catch (Exception e) {
					}
					break;
				case 3://剪裁
					try {
						showCropResult(data);		
					} catch (Exception e) {
					}
					break;
				case 4://相册
					try {
						startCrop(data.getData());		
					} catch (Exception e) {
						
					}
					break;
				default:
					break;
				}
	    	}
	    }
           @Override
        protected void onCreate(Bundle savedInstanceState) {
           	super.onCreate(savedInstanceState);
           	Back();
           	Title(getResources().getString(R.string.wdtx));
       		Line();
       		loadingView = (LoadingView) findViewById(R.id.loading);
       		confirmButton = (Button) findViewById(R.id.btn_sure);
       		avatarView= (ImageView) findViewById(R.id.btn_add_img);
       		// The avatar image itself is the trigger that opens the camera or gallery panel.
       		avatarView.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPopupWindow();
					
				}
			});
                    
        	}
    }
