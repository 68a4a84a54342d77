/*
 * Shows one image, taken from the "image" intent extra, inside a scroll view and lets the user
 * zoom it between 1x and 2x by pinching or double-tapping. When the image finishes loading,
 * ImageViewLoadEnd calls fitBitmap to fix a base size that fits the viewport, then calls
 * centerContent. Each zoom multiplies that base size, resizes the view, sets the scroll content to
 * at least the viewport size and re-centers the offset. Two-finger touches on the scroll view feed
 * the scale detector, and touches on the image feed the double-tap detector. Zooming before the
 * load finishes scales a base size of zero.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.view.ExtendImageView;
import com.fenvibex.yilu.view.PerfectScrollView;

public class ProductShowImageActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	PerfectScrollView scrollView;
	ZoomImageView imageView;
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;

	class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Stores the scale at pinch start so that zoomByGesture can multiply it by the
			// detector's cumulative factor.
			imageView.pinchStartScale = imageView.scale;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			imageView.zoomByGesture(detector);
			// Returning false keeps the detector accumulating, so getScaleFactor stays relative to
			// the start of the pinch and multiplies the scale the pinch started from.
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	class ZoomImageView extends ExtendImageView {
		/**
		 * Zoom factor relative to the fitted size; zoomByGesture and toggleZoom keep it within 1
		 * to 2.
		 */
		float scale = 1.0f;
		float pinchStartScale = 1.0f;
		/**
		 * Fitted size set by fitBitmap; it stays zero until a non-null bitmap has loaded.
		 */
		int baseWidth = 0;
		int baseHeight = 0;
		private int layoutWidth = 0;
		private int layoutHeight = 0;
		/**
		 * Size given to the scroll view as its content; centerContent derives the offset from it.
		 */
		private int contentWidth = 0;
		private int contentHeight = 0;
		public PerfectScrollView scrollView;

		//Zoom to center
		public void centerContent() {
			// Example: content 1440 wide in a 720-wide scroll view gives x = 360, which brings the
			// middle into view; content equal to the viewport gives 0.
			int x = (contentWidth - scrollView.getWidth()) / 2;
			int y = (contentHeight - scrollView.getHeight()) / 2;
			scrollView.setContentOffset(x, y);
		}

		//Zoom scale
		public void applyScale(float scale) {
			this.scale = scale;
			// Example: base width 720 at scale 2 gives 1440; the int cast drops any fraction.
			layoutWidth = (int) (baseWidth * scale);
			layoutHeight = (int) (baseHeight * scale);
			RelativeLayout.LayoutParams r = (RelativeLayout.LayoutParams) getLayoutParams();
			r.width = layoutWidth;
			r.height = layoutHeight;
			// Keeps the image in the middle of the content area when it is smaller than the
			// viewport.
			r.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(r);
			//Content is never smaller than the scroll view
			contentWidth = layoutWidth > scrollView.getWidth() ? layoutWidth : scrollView.getWidth();
			contentHeight = layoutHeight > scrollView.getHeight() ? layoutHeight : scrollView.getHeight();
			scrollView.setContentSize(contentWidth, contentHeight);
		}

		//Auto scale
		public void fitBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				// Each ratio compares the bitmap to the viewport, and dividing by the larger one
				// makes the whole image fit. Example: a 2000x1000 bitmap in a 1000x1000 viewport
				// gives hr 2, vr 1, r 2, base 1000x500; a smaller bitmap gets r < 1 and is scaled
				// up.
				float hr = bitmap.getWidth() * 1f / scrollView.getWidth();
				float vr = bitmap.getHeight() * 1f / scrollView.getHeight();
				float r = vr > hr ? vr : hr;
				baseWidth = (int) (bitmap.getWidth() / r);
				baseHeight = (int) (bitmap.getHeight() / r);
				RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) getLayoutParams();
				ll.width = baseWidth;
				ll.height = baseHeight;
				layoutWidth = baseWidth;
				layoutHeight = baseHeight;
				ll.addRule(RelativeLayout.CENTER_IN_PARENT);
				setLayoutParams(ll);

				contentWidth = baseWidth > scrollView.getWidth() ? baseWidth : scrollView.getWidth();
				contentHeight = baseHeight > scrollView.getHeight() ? baseHeight : scrollView.getHeight();
				scrollView.setContentSize(contentWidth, contentHeight);
			}
		}

		public void zoomByGesture(ScaleGestureDetector detector) {
			// Example: a pinch that started at 1.5 with factor 1.6 gives 2.4, which is clamped to
			// 2.
			float s = pinchStartScale * detector.getScaleFactor();
			if (s < 1) {
				s = 1;
			} else if (s > 2) {
				s = 2;
			}
			applyScale(s);
			// Re-centers after every step, so a pinch always zooms about the middle and not about
			// the fingers.
			centerContent();
		}

		public void toggleZoom() {
			// The comparison is exact: only a scale of exactly 1 goes to 2, and any other value,
			// such as 1.4 left by a pinch, returns to 1.
			float s = scale == 1 ? 2 : 1;
			applyScale(s);
			centerContent();
		}

		public ZoomImageView(Context context) {
			super(context);
		}
	}

	@Override
	protected void ImageViewLoadEnd(ExtendImageView imageView, Bitmap bitmap) {
		// The cast expects the ZoomImageView built in onCreate; fitBitmap must run before
		// centerContent so the content size is known.
		ZoomImageView z = (ZoomImageView) imageView;
		z.fitBitmap(bitmap);
		z.centerContent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		Line();
		Title(getResources().getString(R.string.picture));
		scrollView = (PerfectScrollView) findViewById(R.id.first_view);
		Object image = GetIntentData("image");
		// Without an image extra, no image view, detectors or touch listeners are set up.
		if (image != null) {
			imageView = new ZoomImageView(this);
			imageView.setLoading();
			imageView.SetUrl(image.toString());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.isnochangescale = true;
			// Must be set before the load ends, because fitBitmap and applyScale read the scroll
			// view's size.
			imageView.scrollView = scrollView;
			scrollView.addView(imageView);
			imageView.setBackgroundColor(Color.RED);
			scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
			// Uses the activity as its OnGestureListener; onDown returning true lets the detector
			// follow the whole gesture and report double taps.
			gestureDetector = new GestureDetector(this);
			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					imageView.toggleZoom();
					return false;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
			});
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only two-pointer events go to the scale detector; all other events return
					// false, so the scroll view handles them itself.
					if (event.getPointerCount() == 2) {
						return scaleDetector.onTouchEvent(event);
					} else {
						return false;
					}
				}
			});
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming the down event makes the image view receive the rest of the gesture, which
		// double-tap detection needs.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}
}
