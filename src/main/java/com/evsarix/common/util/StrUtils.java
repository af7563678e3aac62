/*
 * Constants shared across the app: the SharedPreferences file name and keys, the intent extra keys
 * for navigation arguments, and the navigation mode values 0 to 2.
 */
package com.evsarix.common.util;

/**项目-静态文字内容
 *
 */
public class StrUtils{
	
	// 项目SharedPreferences文件常量
	public static final String FILE_JOC_PREF = "joc.pref";
	// 默认拨打电话
	public static final String KEY_PHONE_NEMBER = "phone.number";
	// 动态更新号码列表
	public static final String KEY_PHONE_NEMBER_LIST = "phone.number.list";
	// 动态更新服务类型列表
	public static final String KEY_SERVICE_TYPE_LIST = "service_type_list";
	// 保险公司列表
	public static final String KEY_INSURE_COMPANY_LIST = "insure_company_list";
	// 保险公司类型
	public static final String KEY_INSURE_TYPE_LIST = "insure_type_list";
	// 利用Intent传递参数时的导航类型
	public static final String GPS_NAVI_TYPE = "args_navi_type";
	/**
	 * These values are passed under the GPS_NAVI_TYPE extra key.
	 */
	public static final int GPS_NAVI_TYPE_DRIVING = 0;
	public static final int GPS_NAVI_TYPE_TRANSIT = 1;
	public static final int GPS_NAVI_TYPE_WALKING = 2;
	// 利用Intent传递导航相关的参数
	public static final String GPS_NAVI_BEG_POINT = "gps_navi_beg_point";
	public static final String GPS_NAVI_END_POINT = "gps_navi_end_point";
	
}
