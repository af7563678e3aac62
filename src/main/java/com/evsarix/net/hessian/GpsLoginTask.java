/*
 * Runs a Hessian request only when the caller reports a GPS login, arming a timer on sHandler and
 * handing doRequest to the shared thread pool. doRequest clears that timer through cancelTimeout
 * once the proxy is built. If the timer fires first, failure is reported with mResult as it
 * stands.
 */
package com.evsarix.net.hessian;

import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;
import com.evsarix.common.util.ThreadPoolHelper;
import com.evsarix.net.listener.OnCallbackListener;

/**
 * 具备超时功能的Hessian任务基类<br>
 */
public abstract class GpsLoginTask extends HessianTask {

	private static final String TAG = GpsLoginTask.class.getSimpleName();
	private boolean timedOut = false;
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			onTimeout();
			onFailure(mResult);
		}
	};

	public GpsLoginTask(OnCallbackListener l) {
		super(l);
	}

	/**
	 * 设置请求超时标志
	 */
	private void onTimeout() {
		timedOut = true;
	}

	public void executeIfLoggedIn() {
		checkLoginAndExecute(JocApplication.isGpsLogin());
	}

	public void checkLoginAndExecute(boolean isGpsLogin) {
		// The default timeout is 30000 ms.
		checkLoginAndExecute(isGpsLogin, 30000);
	}

	/**
	 * 使用自定义超时时间执行请求
	 * 
	 * @param time
	 *            自定义超时时间
	 */
	public void checkLoginAndExecute(boolean isGpsLogin, int time) {
		Logger.log(TAG, "isGpsLogin = " + isGpsLogin);
		if (!isGpsLogin) {
			// When not logged in, no timer is armed and nothing is sent; failure is reported at
			// once with code 99999 and a fixed message.
			mResult.head.resCode = 99999;
			mResult.head.resMsg = "\u7528\u6237\u672a\u767b\u9646";
			onFailure(mResult);
			return;
		}
		sHandler.postDelayed(timeoutTask, time);
		ThreadPoolHelper.getInstance().execute(new Runnable() {
			public void run() {
				try {
					doRequest();
				} catch (Exception e) {
					// An exception from doRequest clears the timer first, so only this failure,
					// with code -1, is reported.
					cancelTimeout(-1);
					mResult.head.resCode = -1;
					mResult.head.resMsg = "\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc";
					onFailure(mResult);
				}
			}
		});
	}

	@Override
	public void cancelTimeout(int timeout) {
		// The argument is ignored; every call just removes the pending timer.
		sHandler.removeCallbacks(timeoutTask);
	}
}
