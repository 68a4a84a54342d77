/*
 * Shades the camera preview outside the framing rectangle that CameraManager reports and outlines
 * that rectangle. onDraw reads the rectangle again on each draw, and drawViewfinder only asks for
 * another draw.
 */
package com.fenvibex.yilu.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenvibex.yilu.zxing.camera.CameraManager;

/**
 * Lies over the camera preview: shades everything outside the scanning frame and outlines the
 * frame.
 */
public final class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x80000000;
	private static final int FRAME_COLOR = 0xFF00C853;
	private static final int FRAME_WIDTH = 4;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context) {
		super(context);
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		// The manager or its rectangle can be null before the camera is set up; then nothing is
		// drawn.
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four strips cover the area outside the frame: full-width bands above and below it, and
		// side strips between its top and bottom. Example: frame (100,200,400,500) on 480x800
		// shades rows 0–200 and 500–800, then columns 0–100 and 400–480 between rows 200 and 500.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(FRAME_WIDTH);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
