/*
 * Wraps one named SharedPreferences file for string reads and writes. Static helpers store any
 * Serializable object as a hex string in the StrUtils.FILE_JOC_PREF file and read it back. The
 * editor is created on the first write and reused after that, and each putString commits at once.
 */
package com.evsarix.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;

/**
 * SharePreferences 工具类
 * 
 */
public class PreferenceHelper {

	private final String tag = "JocSetting";
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	public PreferenceHelper(Context context, String key, int mode) {
		prefs = context.getSharedPreferences(key, mode);
	}

	/**
	 * Serializes obj, hex-encodes it and stores it under key. A non-Serializable obj fails the
	 * cast and, like any other error, is only printed, leaving the old value in place.
	 */
	public static void saveObject(Context context, String key, Object obj) {
		try {
			byte[] content = ByteUtil.serialize((Serializable) obj);
			String value = ByteUtil.bytesToHexString(content);
			PreferenceHelper ph = new PreferenceHelper(context,
					StrUtils.FILE_JOC_PREF, Context.MODE_PRIVATE);
			// putString has already committed, so this second commit writes nothing new.
			ph.putString(key, value);
			ph.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the key is missing, when the stored text is empty once spaces are removed,
	 * or when decoding fails; spaces are removed before hex decoding.
	 */
	public static Object loadObject(Context context, String key) {
		Object result = null;
		try {
			String retVal = null;
			PreferenceHelper ph = new PreferenceHelper(context,
					StrUtils.FILE_JOC_PREF, Context.MODE_PRIVATE);
			retVal = ph.getString(key, "");
			retVal = retVal.replace(" ", "");
			if (!retVal.equals("")) {
				result = ByteUtil.deserialize(ByteUtil
						.hexStringToBytes(retVal));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 修改key对应的字符串
	 * 
	 * @param key
	 *            关键字
	 * @param value
	 *            新的字符串
	 */
	public void putString(String key, String value) {
		if (ensureEditor()) {
			editor.putString(key, value);
			commit();
		}
	}

	public void commit() {
		if (ensureEditor()) {
			editor.commit();
		}
	}

	/**
	 * 获取key对应的字符串
	 * 
	 * @param key
	 *            关键字
	 * @return key对应的字符串，如果没有，则为defValue；不可读时为"0"
	 */
	public String getString(String key, String defValue) {
		if (ensureReader()) {
			return prefs.getString(key, defValue);
		}
		return "0";
	}

	/**
	 * 判断name_value是否可写
	 * 
	 * @return 可写返回true, 否则返回false
	 */
	public boolean ensureEditor() {
		// Creates the editor once on first use and reuses it afterwards, so edits that were never
		// committed stay pending in it.
		if (editor == null && prefs != null) {
			editor = prefs.edit();
			return true;
		} else if (editor != null) {
			return true;
		} else {
			Log.e(tag, "can't obtain write shared perferences permission");
			return false;
		}
	}

	/**
	 * 判断name_value是否可读
	 * 
	 * @return 可读返回true, 否则返回false
	 */
	public boolean ensureReader() {
		if (prefs != null) {
			return true;
		} else {
			Log.e(tag, "can't obtain read shared perferences permission");
			return false;
		}
	}
}
