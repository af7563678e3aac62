/*
 * Builds a Hessian proxy for the subclass's service interface and URL, lets the subclass call it
 * through invokeService, and reports the outcome through BaseCallback, with resCode 0 meaning
 * success. When isKeepAlive is true, a background thread keeps calling invokeService on the same
 * proxy after the first success, until cancel stops it.
 */
package com.evsarix.net.hessian;

import com.caucho.hessian.client.HessianProxyFactory;
import com.evsarix.model.Result;
import com.evsarix.net.listener.BaseCallback;
import com.evsarix.net.listener.OnCallbackListener;

import java.net.MalformedURLException;

/**
 * 所有Hessian异步任务的抽象基类。
 */
public abstract class HessianTask extends BaseCallback {

	private HessianProxyFactory factory;
	private Object service;
	private boolean stopped = false;
	private KeepAliveThread keepAliveThread;
	/** 默认心跳间隔秒数。 */
	private int intervalSeconds = 2;
	/** 默认最大心跳间隔秒数。 */
	private int maxIntervalSeconds = 6;

	public HessianTask(OnCallbackListener listener) {
		super(listener);
	}

	/** 获取服务地址。 */
	public abstract String getUrl();

	/** 获取服务接口类。 */
	public abstract Class<?> getServiceClass();

	/** 是否需要心跳。 */
	public abstract boolean isKeepAlive();

	/** 取消超时任务。 */
	public abstract void cancelTimeout(int timeout);

	/** 执行服务接口调用。 */
	public abstract Result invokeService(Result result);

	private void createFactory() {
		factory = new HessianProxyFactory();
		// With overloading enabled, the proxy can call service methods that share a name.
		factory.setOverloadEnabled(true);
		factory.setHessian2Reply(false);
		if (isKeepAlive()) {
			keepAliveThread = new KeepAliveThread();
		}
	}

	protected void doRequest() throws MalformedURLException {
		createFactory();
		// The proxy goes into mResult.object, which is how invokeService reaches it.
		service = factory.create(getServiceClass(), getUrl());
		mResult.object = service;

		// 请求网络结束，取消超时任务
		cancelTimeout(0);

		invokeService(mResult);
		if (mResult.head.resCode == 0) {
			onSuccess(mResult);
			if (isKeepAlive()) {
				// 启动心跳线程
				if (keepAliveThread != null) {
					// A new thread is made on every doRequest, so start is never called twice on
					// one thread.
					keepAliveThread.start();
				}
			}
		} else {
			onFailure(mResult);
		}
	}

	public void cancel() {
		stopped = true;
		service = null;
		factory = null;
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
	}

	private class KeepAliveThread extends Thread {
		@Override
		public void run() {
			while (!stopped) {
				try {
					// The first heartbeat comes 2 seconds after start, and the pause grows by 2
					// each round: 2, 4, 6, then it stays at 6.
					sleep(intervalSeconds * 1000);
					if (service != null) {
						Result result = new Result();
						result.object = service;
						// Failed heartbeats are ignored and every exception is swallowed,
						// including the interrupt from cancel, so the loop ends only when stopped
						// is true.
						Result r = invokeService(result);
						if (r.head.resCode == 0) {
							onSuccess(r);
						}
						if (intervalSeconds < maxIntervalSeconds) {
							intervalSeconds += 2;
						}
					}
				} catch (Exception e) {}
			}
		}
	}
}
