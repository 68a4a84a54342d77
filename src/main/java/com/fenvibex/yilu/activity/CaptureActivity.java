/*
 * Scans a QR code or barcode through the camera preview and, on a non-empty decode, opens
 * IntegralPayActivity with the decoded text and closes itself. When started with "is_store" set to
 * true it also shows a manual code field, whose button posts the code to the server for order
 * verification. Opening the camera follows the preview surface: onResume opens it at once if the
 * surface exists, otherwise surfaceCreated does. onPause stops the decode handler and closes the
 * camera. Beep and vibration are set up on each resume and fired from handleDecode.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.zxing.camera.CameraManager;
import com.fenvibex.yilu.zxing.decoding.CaptureActivityHandler;
import com.fenvibex.yilu.zxing.decoding.InactivityTimer;
import com.fenvibex.yilu.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback  {

	/**
	 * Created only after the camera driver opens, and nulled in onPause; getHandler can therefore
	 * return null while paused or when opening failed.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to decide whether
	 * the camera can be opened immediately.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null on every resume and passed unchanged to a newly created handler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on every resume from the ringer mode.
	 */
	private boolean playBeep;
	private boolean vibrate;
	EditText codeInput;
	Boolean isStore = false;
	RelativeLayout codeLayout;

	//获取控件实例
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		Title(getResources().getString(R.string.sys));
		isStore = (Boolean)GetIntentData("is_store");
		codeLayout = (RelativeLayout)findViewById(R.id.rela_code);
		// The manual verification row is shown only when the caller passed is_store as true.
		if(!isStore){
			codeLayout.setVisibility(View.GONE);
		}else{
			codeLayout.setVisibility(View.VISIBLE);
		}

		// 初始化 CameraManager
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.camera_surfaceview);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		codeInput =(EditText)findViewById(R.id.txt_code);
	}

	/**
	 *   按钮触发事件
	 */
	public void btn_sure_click(View view){
		// Empty or whitespace-only input shows an alert and sends no request.
		if(codeInput.getText().toString().trim().equals("")){
			DialogUtils.showAlert(getResources().getString(R.string.yzmwt), this);
		}else{
			HashMap<String,String> params = new HashMap<>();
			params.put("iden_code",codeInput.getText().toString().trim());
			Default.PostServerInfo("verify_iden_order", params, new ServerInfo.JsonObjectCallback() {
				@Override
				public void OnJsonObject(String response) {
					Object data = Default.CheckServerStatus(response);
					// A null result, or one equal to the string "{}", ends silently.
					if(data == null || data.equals("{}")) return;
					if(data instanceof JSONObject){
						JSONObject order = (JSONObject)data;
						// Success is reported only when the returned object has "order_id";
						// pressing the single button (entry 0) closes the screen.
						if(order.has("order_id")){
							DialogUtils.showChoiceDialog(Default.AppName, getResources().getString(R.string.yzcg), new String[]{getResources().getString(R.string.sure)}, CaptureActivity.this, new DialogUtils.ChoiceCallback() {
								@Override
								public void Back(int entry) {
									if(entry == 0){
										finish();
									}
								}
							});
						}
					}else DialogUtils.showAlert(data.toString(), CaptureActivity.this);
				}
			});

		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// Surface already present: open now; otherwise register for surfaceCreated, which opens
		// the camera once the surface exists.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer type is needed for camera preview on older Android versions.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal (silent or vibrate) suppresses the beep.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// Decoding is stopped before the camera is released; nulling the handler lets
			// initCamera create a fresh one on the next resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// If opening fails, the method returns without creating a handler, so no decoding
			// happens and no message is shown.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// An existing handler is kept rather than replaced.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guard so the camera is opened only once per surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag changes here; the camera itself is closed in onPause.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * Resets the inactivity timer and gives feedback first; an empty decode shows a toast and
	 * keeps the screen, otherwise the text is passed on as the "result" extra.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String qrResult = rawResult.getText();
		if (qrResult.equals("")) {
			Toast.makeText(CaptureActivity.this, getResources().getString(R.string.smsb), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, IntegralPayActivity.class);
			intent.putExtra("result", qrResult);
			AddActivity(IntegralPayActivity.class, 0, intent);
			finish();

		}
	}

	private void initBeepSound() {
		// The player is created once and survives later resumes; if the ringer was not normal at
		// resume time, none is created.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepCompletionListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// With no player, playBeepAndVibrate skips the beep but still vibrates.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding lets the next start() replay the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
}
