/*
 * Frames are decoded on this thread's own Looper, so the main thread never waits on zxing. Other
 * threads reach it through getHandler, which waits on a latch until run has built the handler.
 * Each decode crops the frame to the scanning frame through CameraManager, then posts either
 * DECODE_SUCCEEDED with a thumbnail or DECODE_FAILED to the capture handler. QUIT ends the loop
 * and with it the thread.
 */
package com.fenvibex.yilu.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvibex.yilu.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, off the main thread. It runs its own Looper; each
 * DECODE message holds one NV21 frame, and the outcome goes back to the CaptureActivityHandler.
 */
final class DecodeThread extends Thread {

	static final String BARCODE_BITMAP = "barcode_bitmap";

	private final CaptureActivityHandler captureHandler;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	/**
	 * With no formats given, every format zxing knows is tried.
	 */
	DecodeThread(CaptureActivityHandler captureHandler, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.captureHandler = captureHandler;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// The hints are set once here and used by decodeWithState for every frame.
		multiFormatReader.setHints(hints);
	}

	/**
	 * Waits until the thread's Looper runs.
	 */
	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// The handler is set by now or never.
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case CaptureActivityHandler.DECODE:
					decode((byte[]) message.obj, message.arg1, message.arg2);
					break;
				case CaptureActivityHandler.QUIT:
					// Ending the loop lets run return, which is what the join in quitSynchronously
					// waits for.
					Looper.myLooper().quit();
					break;
				}
			}
		};
		// The latch is counted down only after handler is assigned, so a waiting getHandler sees
		// it set.
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		// Width and height are the preview resolution that CameraManager put in arg1 and arg2.
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
		Result rawResult = null;
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// No code in this frame.
		} finally {
			// The reader is reset after each attempt, found or not, so no reader state carries
			// into the next frame.
			multiFormatReader.reset();
		}
		if (rawResult != null) {
			Message message = Message.obtain(captureHandler, CaptureActivityHandler.DECODE_SUCCEEDED, rawResult);
			Bundle bundle = new Bundle();
			int[] pixels = source.renderThumbnail();
			// The thumbnail rows are packed, so the stride equals the thumbnail width.
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0, source.getThumbnailWidth(),
					source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			// The capture handler answers this by asking for the next frame while it is still
			// previewing.
			Message.obtain(captureHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
		}
	}
}
