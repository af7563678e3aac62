/*
 * A process-wide thread pool, created lazily through getInstance with double-checked locking on a
 * volatile field. It keeps three core threads that may end after 30 seconds idle. Rejected tasks
 * are only logged.
 */
package com.evsarix.common.util;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 执行相关线程池调度任务，线程池构造默认配置
 */
public class ThreadPoolHelper extends ThreadPoolExecutor {

	private static volatile ThreadPoolHelper mPoolExecutor = null;
	private static byte[] SYNC = new byte[0];

	private static final String TAG = "ThreadPoolHelper";

	// 线程池维护线程的最少数量
	private static final int CORE_POOL_SIZE = 3;
	// 线程池维护线程的最大数量
	private static final int MAX_POOL_SIZE = 4;
	// 线程池维护线程所允许的空闲时间(单位秒)
	private static final int ALIVE_TIME = 30;

	public ThreadPoolHelper() {
		// The queue has no capacity limit, so tasks beyond the three core threads wait in the
		// queue rather than starting a fourth thread.
		super(CORE_POOL_SIZE, MAX_POOL_SIZE, ALIVE_TIME, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new RejectedExecutionHandler() {
					public void rejectedExecution(Runnable r,
							ThreadPoolExecutor e) {
						Log.i(TAG, "rejected exxcuting runnable " + r.toString());
					}
				});
	}

	public static ThreadPoolHelper getInstance() {
		if (null == mPoolExecutor) {
			// The second null check inside the lock keeps threads that raced past the first check
			// from each creating a pool.
			synchronized (SYNC) {
				if (null == mPoolExecutor) {
					mPoolExecutor = new ThreadPoolHelper();
				}
			}
		}
		return mPoolExecutor;
	}

}
