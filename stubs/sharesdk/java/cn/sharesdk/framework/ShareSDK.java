/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (social sharing SDK), which no package
 * registry serves. initSDK only keeps the application context; sharing itself goes through
 * Android's own share chooser (see cn.sharesdk.onekeyshare.OnekeyShare).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static Context context;

	public static void initSDK(Context context) {
		ShareSDK.context = context.getApplicationContext();
	}
}
