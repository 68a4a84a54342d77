/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (push service), which no
 * package registry serves. It holds only what the app calls: the broadcast action and extra
 * names JPushReceiver reads, page resume/pause, and alias and tags, kept in memory. Pushes reach
 * the app as broadcasts with these actions and extras, delivered to JPushReceiver.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static String alias;
	private static Set<String> tags = new HashSet<String>();
	private static String resumedPage;

	/**
	 * Notes the page in front (the SDK counts page visits from these calls).
	 */
	public static void onResume(Context context) {
		resumedPage = context.getClass().getName();
	}

	public static void onPause(Context context) {
		if (context.getClass().getName().equals(resumedPage)) {
			resumedPage = null;
		}
	}

	/**
	 * Keeps the alias and tags this device is known by; a null value leaves the old one.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags = new HashSet<String>(tags);
		}
	}

	public static String getAlias() {
		return alias;
	}

	public static Set<String> getTags() {
		return tags;
	}
}
