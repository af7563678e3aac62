/*
 * Writes info-level logs under one fixed tag, with the caller's tag prefixed, only while debug
 * mode is on.
 */
package com.evsarix.common.config;

import android.util.Log;

/**
 * 
 * 日志输出，仅在调试模式下输出。
 * 
 */
public class Logger {

	private final static String LOG_PREFIX = "joc";

	public static void log(String tag, String msg) {
		if (DebugConfig.isDebugEnabled()) {
			Log.i(LOG_PREFIX, tag + " " + msg);
		}
	}
}
