/*
 * Sets a Result's code and message from a fixed table: server errors use 400, data errors 1 and
 * invalid data 2, and codes 1 and 2 share the same text.
 */
package com.evsarix.common.util;

import com.evsarix.model.Result;

import java.util.HashMap;

public class ResultErrorHelper {

	public static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

	static {
		errorMessages.put(400, "服务器错误");
		errorMessages.put(1, "数据错误");
		errorMessages.put(2, "数据错误");
	}

	/**
	 * 预设服务器错误
	 */
	public static void setServerError(Result res) {
		applyErrorCode(res, 400);
	}

	public static void setDataError(Result res) {
		applyErrorCode(res, 1);
	}

	public static void setInvalidDataError(Result res) {
		applyErrorCode(res, 2);
	}

	private static void applyErrorCode(Result res, int errorCode) {
		// A code of 0 becomes -1, which has no table entry and would leave resMsg null, but the
		// callers here never pass 0; res and res.head must not be null.
		errorCode = errorCode == 0 ? -1 : errorCode;
		res.head.resCode = errorCode;
		res.head.resMsg = errorMessages.get(errorCode);
	}
}
