/*
 * ImageView that shows a loading picture until the bitmap for its URL is set, then crops it to
 * fill. It registers itself with the hosting BaseActivity through AddImageView, but only once it
 * has been laid out. setImage() later pulls the bitmap from BaseActivity.imageCache and reloads it
 * through Default.GetCacheImage at the view's size when the soft reference has been cleared. The
 * context must be a BaseActivity.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;

import java.lang.ref.SoftReference;

public class ExtendImageView extends ImageView {

	public String imageurl="";
	/**
	 * Stays false until the first layout. While it is false, SetUrl only stores the URL.
	 */
	private boolean isload;
	
	public ExtendImageView(Context context) {
		super(context);
		isload=false;
	}
	
	public ExtendImageView(Context context,AttributeSet attrs) {
		super(context,attrs);
		isload=false;
	}
	
	public static ExtendImageView CreateImageView(RelativeLayout layout)
	{
		ExtendImageView imgview=new ExtendImageView(layout.getContext());
		layout.addView(imgview);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) imgview.getLayoutParams();
		params.width=RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height=RelativeLayout.LayoutParams.MATCH_PARENT;
		imgview.setLayoutParams(params);
		return imgview;
	}
	
	public void Release(){
		Bitmap bitmap = this.getDrawingCache();
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	public void SetUrl(String url)
	{
		imageurl=url;
		Release();
		this.setLoading();
		if (isload)
			((BaseActivity)getContext()).AddImageView(imageurl, this);
	}
	
	/**
	 * Falls back to 480 by 320 before layout, while the real size is still 0, so decoding still
	 * gets a target size.
	 */
	public int getViewHeight()
	{
		if(getHeight()==0)
			return 480;
		else
			return getHeight();
	}
	
	public int getViewWidth()
	{
		if(getWidth()==0)
			return 320;
		else
			return getWidth();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Registers only on the first layout pass. Later SetUrl calls register directly.
		if(!isload)
		{
			isload=true;
			if(!"".equals(imageurl))
				((BaseActivity)getContext()).AddImageView(imageurl,this);
		}
	}
	
	/**
	 * 读取内存中的bitmap信息，如果没有则从本地读取位图信息
	 * */
	public Bitmap setImage(){
	   // A missing key shows the fail image and returns null. A cleared soft reference is refilled
	   // and stored back under the same URL.
	   if(BaseActivity.imageCache.containsKey(imageurl))
	   {
		   //内存中读取完整的bitmap信息
		   SoftReference<Bitmap> SoftRef= BaseActivity.imageCache.get(imageurl);
		   Bitmap bitmap = SoftRef.get();
		   if(bitmap==null){
			   bitmap=Default.GetCacheImage(imageurl, this.getViewWidth(), this.getViewHeight());
			   SoftRef=new SoftReference<Bitmap>(bitmap);
			   BaseActivity.imageCache.put(imageurl, SoftRef);
			   bitmap = SoftRef.get();
	       }
		   if(bitmap != null){
		   		this.setImage(bitmap);
			}else{
		    	 this.setLoadingFail();
		    }
		    return bitmap;
	   }else{
	       this.setLoadingFail();
	   }
	    return null;
	}
	
	/**
	 * When true, the image-setting methods leave the scale type unchanged.
	 */
	public boolean isnochangescale=false;
	public void setImage(Bitmap bitmap){
		Release();
		this.setImageBitmap(bitmap);
		if (!isnochangescale)
			this.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	public void setLoading(){
		if(Default.isCanReadImage())
		{
			this.setImageResource(R.mipmap.loading3_320);
			if (!isnochangescale)
				this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);		
		}
	}

	public void setLoadingFail(){
		this.setImageResource(R.mipmap.loadingfail_320);
		if (!isnochangescale)
			this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
}
