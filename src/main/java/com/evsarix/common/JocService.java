/*
 * Unbound background service. On creation it connects the shared TCP manager, starts the GPS
 * worker, registers one listener for GPS login, logout, fault and geofence messages, sets up a
 * network change monitor and starts a heartbeat thread. onDestroy stops the worker, unregisters
 * the listener and the monitor, and interrupts the heartbeat. The listener shows alert dialogs
 * using JocApplication's configured layout and updates the GPS login flags held there.
 */
package com.evsarix.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evsarix.common.config.Logger;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.util.DeviceHelper;
import com.evsarix.common.util.NetworkChangeMonitor;
import com.evsarix.model.Result;
import com.evsarix.model.resources.NetHelper;
import com.evsarix.net.listener.OnMessageListener;
import com.evsarix.net.tcp.GpsWorker;
import com.evsarix.net.tcp.HeartbeatThread;
import com.evsarix.net.tcp.TcpManager;

public class JocService extends Service {

	private static final String TAG = JocService.class.getSimpleName();
	private HeartbeatThread tcpThread;
	
	/**
	 * Bound to the main looper when the class loads, so work posted from any thread runs on the UI
	 * thread. JocApplication.callBackResult posts through it.
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private NetworkChangeMonitor updater;
	private GpsWorker gpsWorker;
	private Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept as the context for dialogs shown from messageListener.
		context = this;
		// Start time used to log how many milliseconds onCreate's setup took.
		long curTime = System.currentTimeMillis(); 
		Logger.log(TAG, "JocService onCreate().......");

		// TCP
		TcpManager.getInstance().connect();
		
		// GPS
		gpsWorker = new GpsWorker(getApplicationContext());
		// 开始工作
		gpsWorker.startWorke();

		// 注册GPS消息处理回调
		TcpManager.getInstance().addMessageListener(MessageCenter.netId.GPS_LOGIN_IN,
				messageListener);
		
		NetHelper.getInstance().register(MessageCenter.netId.GPS_LOGIN_OUT,
				messageListener);
		
		NetHelper.getInstance().register(MessageCenter.netId.GPS_ALERT_FAULT,
				messageListener);
		
		NetHelper.getInstance().register(MessageCenter.netId.GPS_ALERT_CIRCLE,
				messageListener);

		updater = new NetworkChangeMonitor(this);
		
		tcpThread = new HeartbeatThread();
		tcpThread.start();
		
		curTime = (System.currentTimeMillis() - curTime);
		Logger.log(TAG, "JocService onCreate().......MS=: " + String.valueOf(curTime));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.log(TAG, "JocService onStart().......");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "JocService onDestroy().......");
		// Relies on onCreate having set gpsWorker and updater, since both are used here without
		// checks.
		gpsWorker.stopWorke();
		gpsWorker = null;
		NetHelper.getInstance().unregister(MessageCenter.netId.GPS_LOGIN_IN,
				messageListener);
		
		NetHelper.getInstance().unregister(MessageCenter.netId.GPS_LOGIN_OUT,
				messageListener);
		
		NetHelper.getInstance().unregister(MessageCenter.netId.GPS_ALERT_FAULT,
				messageListener);
		
		NetHelper.getInstance().unregister(MessageCenter.netId.GPS_ALERT_CIRCLE,
				messageListener);
		updater.unregister();
		
		// Interrupt is the only stop signal sent here to the heartbeat thread.
		if (tcpThread != null) {
			tcpThread.interrupt();
			tcpThread = null;
		}
	}
	
	/**
	 * gps消息回调
	 */
	private OnMessageListener messageListener = new OnMessageListener() {

		@Override
		public void onReceived(Result result) {
			// Dispatches on the message id in the result header; any other id is ignored. Each
			// alert passes its own number to showDialog (2, 3 or 4), and the last argument joins
			// two button labels with ';'.
			switch(result.head.netId){
			case MessageCenter.netId.GPS_LOGIN_IN:
				JocApplication.setGpsTcpLogin(false);
				break;
				
			case MessageCenter.netId.GPS_LOGIN_OUT:
				DeviceHelper.showDialog(context, 2, "登录提醒", "蓝溪提醒您\n" +
			            " \t \t您的蓝溪账号在另一部手机登录，此账号必须退出登录状态，请尽快查明原因。", 
			            JocApplication.getDialogLayoutId(), "知道了;重登录");
				 // A server-pushed logout clears the GPS login flag after the dialog is shown.
				 JocApplication.setGpsLogin(false);
				break;
				
			case MessageCenter.netId.GPS_ALERT_FAULT:
				DeviceHelper.showDialog(context, 3, "故障提醒", "蓝溪提醒您\n" +
	                    " \t \t您的爱车出现故障，请尽快联系4S店检查。", 
	                    JocApplication.getDialogLayoutId(), "知道了;4 S 店");
				break;
				
			case MessageCenter.netId.GPS_ALERT_CIRCLE:
				DeviceHelper.showDialog(context, 4, "安全提醒", "蓝溪提醒您\n" +
	                    " \t \t请注意您的爱车已驶出安全围栏范围。", 
	                    JocApplication.getDialogLayoutId(), "知道了; 1 1 0 ");
				break;
			}
		}

	};

}
