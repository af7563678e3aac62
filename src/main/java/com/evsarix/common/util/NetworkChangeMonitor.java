/*
 * Listens for connectivity broadcasts on behalf of a Service and asks the shared TcpManager to
 * reconnect whenever an available network is reported. The constructor registers the receiver, so
 * each instance needs one matching unregister call from the owning Service.
 */
package com.evsarix.common.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsarix.common.config.Logger;
import com.evsarix.net.tcp.TcpManager;

public class NetworkChangeMonitor {

	private final String TAG = NetworkChangeMonitor.class.getSimpleName();
	private Service service;

	/**
	 * networkReceiver is set by a field initializer, so it is already non-null when register()
	 * runs here, even though it is declared further down.
	 */
	public NetworkChangeMonitor(Service service) {
		this.service = service;
		register();
	}

	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		service.registerReceiver(networkReceiver, filter);
	}

	public void unregister() {
		service.unregisterReceiver(networkReceiver);
	}

	/**
	 * Every connectivity change that reports an available network triggers a reconnect, so
	 * repeated broadcasts cause repeated reconnects; a missing or unavailable network is only
	 * logged.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Logger.log(TAG, "网络状态已经改变");
				ConnectivityManager connectivityManager = (ConnectivityManager) service
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					Logger.log(TAG, "当前网络名称：" + name);
					TcpManager.getInstance().reconnect();
				} else {
					Logger.log(TAG, "没有可用网络");
				}
			}

		}
	};
}
