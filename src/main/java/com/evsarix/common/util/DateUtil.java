/*
 * Formats the current time with shared SimpleDateFormat patterns. Each public method formats new
 * Date() with one fixed pattern and falls back to a preset value if formatting throws.
 */
package com.evsarix.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间日期工具类。
 *
 */
public class DateUtil {

	/**
	 * The formatters are static and shared by every caller, on any thread.
	 */
	private static final SimpleDateFormat FORMAT_DATE_SLASH = new SimpleDateFormat("yyyy/MM/dd");
	private static final SimpleDateFormat FORMAT_MONTH = new SimpleDateFormat("yyyy/MM");
	
	// 静态变量, 可重复使用
	private static final SimpleDateFormat FORMAT_COMPACT_MILLIS = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static final SimpleDateFormat FORMAT_DATE_DASH = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat FORMAT_DATE_CN = new SimpleDateFormat("yyyy年MM月dd日");
	private static final SimpleDateFormat FORMAT_MONTH_DAY_TIME = new SimpleDateFormat("MM月dd日 HH:mm");
	private static final SimpleDateFormat FORMAT_COMPACT_DATE = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat FORMAT_SHORT_COMPACT = new SimpleDateFormat("yyMMddHHmmss");
	private static final SimpleDateFormat FORMAT_HOUR_MINUTE = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat FORMAT_COMPACT_TIME = new SimpleDateFormat("HHmmss");
	private static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**获取当前短时间定义，yyMMddHHmmss格式**/
	public static String nowShortTimestamp() {
		try {
			return FORMAT_SHORT_COMPACT.format(new Date());
		} catch (Exception e) {
		}
		// When formatting throws, the method returns this fixed 12-digit string instead of the
		// current time.
		return "120608101010";
	}

	/**获取当前时间，HHmmss格式**/
	public static String nowCompactTime() {
		try {
			return FORMAT_COMPACT_TIME.format(new Date());
		} catch (Exception e) {
		}
		// Unlike nowShortTimestamp, this method returns null on failure, so callers must check for
		// null.
		return null;
	}
	
}// end class
