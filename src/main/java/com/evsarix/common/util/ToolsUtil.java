/*
 * Helpers for random codes, lenient number parsing that returns 0 on bad input, converting
 * latitude and longitude text, and delegating GPS on and off to DeviceHelper.
 */
package com.evsarix.common.util;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类
 */
public class ToolsUtil {
	
	/**用于获取验证码的基础字符*/
	private final static String CODES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

	/**
	 * 产生指定位数的验证码
	 * 
	 * @param codeSize
	 *            验证码个数
	 * @return 验证码
	 */
	public static String getVerifyCodes(int codeSize) {
		StringBuffer codes = new StringBuffer("");
		// Each character is drawn from the 36 letters and digits. A codeSize of zero or less gives
		// "".
		Random random = new SecureRandom();
		
		for(int i=0; i<codeSize; i++){
			codes.append( String.valueOf(CODES.charAt( random.nextInt(CODES.length()) )) );
		}
		
		return codes.toString();
	}
	
	/**
	 * 转成保留2位小数点，返回字符串类型
	 * @param oValue
	 * @return
	 */
	public static String getData(Object oValue){
		// Null becomes "null" here and is mapped to "0", as are NaN and Infinity.
		String strObj = oValue+"";
		String result = "0";
		try { 
			if( strObj.toUpperCase().equals("NULL") 
					|| strObj.toUpperCase().equals("NAN")
					|| strObj.toUpperCase().equals("INFINITY")
			){
				result = "0";
			}
			else{
				double value = Double.valueOf(strObj); 
				System.out.println("中："+"= " + value);
				// Truncates toward zero to two decimals. For example, "12.345" gives 1234.5, then
				// 1234, then "12.34". Unparseable text leaves result as "0".
				result = (long) (value * 100) / 100.0+"";
			}
		} catch (Exception ex) { 
		 ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 转成int类型
	 * @param strObj
	 * @return
	 */
	public static int getInt(String strObj){
		double result = 0;
		try { 
			// Text rejected by isNumber gives 0. A null input throws inside isNumber, and the
			// catch also leaves 0.
			if( isNumber(strObj)==false ){
				result = 0;
			}
			else{
				double value = Double.valueOf(strObj); 
				// Drops the fraction, so "3.9" gives 3 and "-5" gives -5.
				result = (long) (value * 1) / 1.0;
			}
		} catch (Exception ex) { 
		 ex.printStackTrace();
		}
		return (int)result;
	}
	
	private static boolean isNumber(String input){
	     // Accepts unsigned integers, unsigned decimals and negative integers. Negative decimals
	     // such as "-1.5" do not match.
	     Pattern pattern = Pattern.compile("^\\d+$|^\\d+\\.\\d+$|-\\d+$");
	     Matcher isNum = pattern.matcher(input);
	     if(isNum.matches()){
	      return true;
	     }
	     return false;
	}
	
	/**
	 * 经纬度字符串转成int类型(乘以100000)
	 * @param strObj
	 * @return
	 */
	public static int strGPS2Int(String strObj){
		int result = 0;
		try { 
			double value = Double.valueOf(strObj); 
			// Scales degrees by 100000 and truncates. For example, "30.5" gives 3050000.
			// Unparseable text gives 0.
			result = (int)(value * 100000);
		} catch (Exception ex) { 
		 ex.printStackTrace();
		}
		return result;
	}
	
	 /**打开GPS功能*/
	public static void openGPS(Context context){
		DeviceHelper.enableGpsIfOff(context);
	}
	
	/**关闭GPS功能*/
	public static void closeGPS(Context context){
		DeviceHelper.disableGpsIfOn(context);
	}
	
} // end of class
