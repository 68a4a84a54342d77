/*
 * Watches Wi-Fi state and connectivity broadcasts. On a connectivity broadcast whose network info
 * is CONNECTED, it sets five AppStorage flags (My, Order, Car, Home, Sort) to true for the given
 * context; any other state is only logged.
 */
package com.fenvibex.yilu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenvibex.yilu.base.AppStorage;

public class NetBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 这个监听wifi的打开关闭，与wifi的连接无关
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
		{
			// Falls back to 0 when the extra is absent.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			switch (wifiState)
			{
				case WifiManager.WIFI_STATE_DISABLED:
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					break;
			}
		}
		// 网络变化
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The state comes from the NetworkInfo carried in the broadcast, not from
			// connectivityManager.
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			// Any state but CONNECTED, e.g. CONNECTING or DISCONNECTED, leaves the flags as they
			// were.
			if (NetworkInfo.State.CONNECTED == info.getState())
			{

				Log.e("pzf", "has net");
				AppStorage.setMy(true, context);
				AppStorage.setOrder(true, context);
				AppStorage.setCar(true, context);
				AppStorage.setHome(true, context);
				AppStorage.setSort(true, context);

			}
			else
			{
				Log.e("pzf", "no  net");
			}

		}
	}

}
