/*
 * Logs each JPush broadcast with its extras flattened by formatExtras, then dispatches on the
 * intent action. Both notification actions go through onNotificationEvent. It reads url and
 * contentid from the EXTRA_EXTRA JSON. It then either passes them to Default.SetPushMessage with
 * the notification id and alert text, or, when a current activity exists, opens the content id or
 * else the url. No state is kept between broadcasts.
 */
package com.fenvibex.yilu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.Default;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes JPush broadcasts by action. A received notification is stored with the push messages
 * and an opened one opens its link; every other action is only logged.
 */
public class JPushReceiver extends BroadcastReceiver
{

	/**
	 * 当收到推送时调用
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		// formatExtras runs before the dispatch for every action, so the log shows the raw bundle
		// even for actions that only get logged below.
		Log.d("test123", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + formatExtras(bundle));

		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction()))
		{
			// Event 2 takes the storing branch of onNotificationEvent.
			onNotificationEvent(bundle, 2);
		}
		else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()))
		{
			// Any event other than 2 takes the opening branch; 3 is passed for a tap on the
			// notification.
			onNotificationEvent(bundle, 3);// 点击推送的通知
		}
		else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction()))
		{
			Log.d("test123", "[MyReceiver] " + "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		}
		else if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction()))
		{
			Log.d("test123", "[MyReceiver] 接收Registration Id : " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
		}
		else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
		{
			Log.d("test123", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		}
		else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction()))
		{
			// Falls back to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w("test123", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		}
		else
		{
			Log.d("test123", "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	public void onNotificationEvent(Bundle bundle, int event)
	{
		// When Default.GetJson gives null, url and contentid both become empty strings; optString
		// also gives an empty string for a missing key.
		JSONObject extra = (JSONObject) Default.GetJson(bundle.getString(JPushInterface.EXTRA_EXTRA));
		String url = extra == null ? "" : extra.optString("url");
		String contentid = extra == null ? "" : extra.optString("contentid");
		// For event 2 the notification id is stored as text (7 becomes "7") with the alert and
		// both fields. Otherwise a non-empty contentid wins over url: contentid "" with url "u"
		// opens "u". Nothing opens when there is no current activity.
		if (event == 2)
			Default.SetPushMessage(bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID) + "", bundle.getString(JPushInterface.EXTRA_ALERT), url, contentid);
		else if (Default.getActivity() != null)
			Default.getActivity().OpenLinkCheckIsInt("".equals(contentid) ? url : contentid, null, Default.getActivity().getString(R.string.detail));
	}

	// 打印所有的 intent extra 数据
	private static String formatExtras(Bundle bundle)
	{
		StringBuilder sb = new StringBuilder();
		// Each key is formatted by its known type: the notification id as int, the connection flag
		// as boolean, the JSON extra expanded key by key, and every other key as a string.
		Set<String> keys = bundle.keySet();
		for (String key : keys)
		{
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID))
			{
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}
			else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE))
			{
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else if (key.equals(JPushInterface.EXTRA_EXTRA))
			{
				// An empty extra string is only logged and adds nothing to the output.
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty())
				{
					Log.i("test123", "This message has no Extra data");
					continue;
				}
				try
				{
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					// Each JSON key becomes its own line under the extra key, e.g. {"url":"x"}
					// adds "value: [url - x]".
					Iterator<String> it = json.keys();
					while (it.hasNext())
					{
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
					}
				}
				catch (JSONException e)
				{
					// Malformed JSON is only logged and the loop goes on with the next bundle key.
					Log.e("test123", "Get message extra JSON error!");
				}
			}
			else
			{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
