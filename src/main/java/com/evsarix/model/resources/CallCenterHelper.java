/*
 * Starts a call by passing type, content and listener to the connect method of a CallManager built
 * from the given context. It then asks JocApplication to request the server phone number with that
 * same context.
 */
package com.evsarix.model.resources;

import android.content.Context;

import com.evsarix.common.JocApplication;
import com.evsarix.net.listener.OnCallbackListener;
import com.evsarix.net.tcp.CallManager;

public class CallCenterHelper{

	private CallManager tcpCaller;
	private Context context;

	private static final String logTag = CallCenterHelper.class.getSimpleName();

	public CallCenterHelper(Context context) {
		this.context = context;
		tcpCaller = new CallManager(context);
	}

	public void onCalling(int type, String content,OnCallbackListener listener) {
		tcpCaller.connect(type,content,listener);
		JocApplication.requestServerPhoneNumber(context);
	}
}
