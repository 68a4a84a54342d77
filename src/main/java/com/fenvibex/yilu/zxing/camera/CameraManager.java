package com.fenvibex.yilu.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Holds the device camera for the scan screen: opens it onto the preview surface, starts and
 * stops the preview, hands single preview frames and auto focus results to a Handler, and knows
 * where the scanning frame lies on the screen and in the preview image.
 */
public final class CameraManager {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Point screenResolution;
	private Point cameraResolution;
	private boolean rotated;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean previewing;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the camera and shows its preview on the given surface. The preview size is the
	 * supported one nearest the screen; on a portrait screen the preview is turned a quarter.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			return;
		}
		camera = Camera.open();
		if (camera == null) {
			throw new IOException("No camera");
		}
		camera.setPreviewDisplay(holder);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
		rotated = screenResolution.x < screenResolution.y;
		int longSide = Math.max(screenResolution.x, screenResolution.y);
		int shortSide = Math.min(screenResolution.x, screenResolution.y);

		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null && !sizes.isEmpty()) {
			Camera.Size best = sizes.get(0);
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
						< Math.abs(best.width - longSide) + Math.abs(best.height - shortSide)) {
					best = size;
				}
			}
			parameters.setPreviewSize(best.width, best.height);
			camera.setParameters(parameters);
		}
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		cameraResolution = new Point(previewSize.width, previewSize.height);
		if (rotated) {
			camera.setDisplayOrientation(90);
		}
		framingRect = null;
		framingRectInPreview = null;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as message {@code message} with the frame
	 * width and height as arg1/arg2 and the NV21 bytes as obj.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * When focusing ends, the handler gets message {@code message} a little later, so it can
	 * focus again.
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * The scanning frame in screen coordinates: a centred square, three quarters of the
	 * screen's shorter side.
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			if (screenResolution == null) {
				return null;
			}
			int side = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * The scanning frame in preview image coordinates. On a portrait screen the preview image
	 * is turned a quarter against the screen, so screen y runs along image x.
	 */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect frame = getFramingRect();
			if (frame == null || cameraResolution == null) {
				return null;
			}
			int sw = screenResolution.x;
			int sh = screenResolution.y;
			int pw = cameraResolution.x;
			int ph = cameraResolution.y;
			if (rotated) {
				framingRectInPreview = new Rect(frame.top * pw / sh, (sw - frame.right) * ph / sw,
						frame.bottom * pw / sh, (sw - frame.left) * ph / sw);
			} else {
				framingRectInPreview = new Rect(frame.left * pw / sw, frame.top * ph / sh,
						frame.right * pw / sw, frame.bottom * ph / sh);
			}
		}
		return framingRectInPreview;
	}

	/**
	 * The part of a preview frame inside the scanning frame, as zxing luminance data.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, cameraResolution.x,
						cameraResolution.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				autoFocusHandler.sendMessageDelayed(
						autoFocusHandler.obtainMessage(autoFocusMessage), AUTO_FOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};
}
