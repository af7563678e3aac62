package com.evsarix.common.config;

/**
 * 
 * 调试配置
 */
public class DebugConfig {

	/**
	 * Off by default; Logger prints nothing until JocApplication.setDebug(true) is called.
	 */
	public static boolean debugEnabled = false;

	/**
	 * <p>
	 * 是否开启调试模式
	 * 
	 * @return boolean
	 */
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * <p>
	 * 设置调试模式
	 * 
	 * @param debugEnabled
	 *            boolean
	 */
	public static void setDebugEnabled(boolean debugEnabled) {
		DebugConfig.debugEnabled = debugEnabled;
	}
}
