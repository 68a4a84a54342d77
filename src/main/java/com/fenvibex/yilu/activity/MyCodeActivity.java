/*
 * Offers two actions on the "my code" screen. The first opens CreateCodeActivity with type "get"
 * straight away. The second asks for a password in a dialog that cannot be cancelled, posts it to
 * verify_qrcode_passwd, and only a "success" reply opens CreateCodeActivity with type "pay" and
 * closes this screen. While the check runs, the dialog is kept open by setting the private
 * mShowing field of its superclass through reflection. A success reply or the cancel button sets
 * that field back so the dialog can close.
 */
package com.fenvibex.yilu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;

import java.lang.reflect.Field;

public class MyCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Back();
		this.Title(getResources().getString(R.string.wdewm));

		this.findViewById(R.id.wysk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCodeActivity.this, CreateCodeActivity.class);
				intent.putExtra("type", "get");
				AddActivity(CreateCodeActivity.class, 0, intent);
			}
		});

		this.findViewById(R.id.wyfk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyCodeActivity.this);
				builder.setTitle(MyCodeActivity.this.getResources().getString(R.string.qsrejmm));
				// With cancelable off, the back key and outside taps do not close the dialog, so
				// only the two buttons do.
				builder.setCancelable(false);

				final EditText et = new EditText(MyCodeActivity.this);
				// The password variation masks the typed characters.
				et.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				builder.setView(et);

				builder.setPositiveButton(MyCodeActivity.this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// 将mShowing变量设为false，点击按钮后对话框不会关闭
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);

							Default.PostServerInfo("verify_qrcode_passwd", "passwd", et.getText().toString(), new ServerInfo.JsonObjectCallback() {
								@Override
								public void OnJsonObject(String result) {
									Object json = Default.CheckServerStatus(result);

									// A null payload shows nothing. Any other string, or any
									// payload that is not a string, is shown in an alert while the
									// password dialog stays open for another try.
									if (json != null) {
										if (json instanceof String) {
											if (json.toString().equals("success")) {
												try {
													// 将mShowing变量设为true，对话框可以正常关闭
													Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(dialog, true);
												} catch (Exception e) {
													e.printStackTrace();
												}

												Intent intent = new Intent(MyCodeActivity.this, CreateCodeActivity.class);
												intent.putExtra("type", "pay");
												AddActivity(CreateCodeActivity.class, 0, intent);
												// Closes this screen so that leaving the pay screen
												// does not return here.
												MyCodeActivity.this.finish();
											} else {
												DialogUtils.showAlert(json.toString(),
														MyCodeActivity.this);
											}

										} else {
											DialogUtils.showAlert(json.toString(),
													MyCodeActivity.this);
										}
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				builder.setNegativeButton(MyCodeActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Restoring mShowing lets the cancel click close the dialog as usual.
						try {
							// 将mShowing变量设为true，对话框可以正常关闭
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
}
