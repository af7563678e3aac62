/*
 * Holds the static list of service-call entries and lets a phone list received at runtime
 * overwrite their numbers. Each entry starts with a default number, and setCallInfoListObj matches
 * incoming items to entries by call type.
 */
package com.evsarix.common.util;

import com.evsarix.common.config.MessageCenter;
import com.nortenex.obd.vo.ServicePhoneInfo;

import java.util.ArrayList;

/**项目静态数据
 * 
 *
 */
public class JocData {
	
	/**
	 * One service entry. callType is the key that updateCallNumber matches against.
	 */
	public static class CallInfo {
		public String name;
		public String callNumber;
		public int iconId;
		public int callType;
		public CallInfo(String name, int iconId, int callType) {
			this.name = name;
			this.iconId = iconId;
			this.callType = callType;
			this.callNumber = "4000000000"; // 默认号码
		}
	}// end of CallInfo
	
	/**
	 * 服务电话列表
	 */
	private static ArrayList<CallInfo> callInfoList = new ArrayList<CallInfo>();
	static {
		// The order of these entries is the order callers see. The first entry has an empty name
		// and icon 0.
		callInfoList.add(new CallInfo("", 0, MessageCenter.netId.GPS_CALL_TYPE_NAVI));
		callInfoList.add(new CallInfo("附近加油站", 10, MessageCenter.netId.GPS_CALL_TYPE_OIL));
		callInfoList.add(new CallInfo("代驾服务", 8, MessageCenter.netId.GPS_CALL_TYPE_DRIVE));
		callInfoList.add(new CallInfo("附近停车场", 11, MessageCenter.netId.GPS_CALL_TYPE_STOP));
		callInfoList.add(new CallInfo("道路救援", 9, MessageCenter.netId.GPS_CALL_TYPE_RESCUE));
	}

	/**
	 * Returns the shared list itself, so changes made by a caller affect every other user.
	 */
	public static ArrayList<CallInfo> getCallInfoList() {
		return callInfoList;
	}
	
	/**通过动态获取号码列表
	 * @param oPhone
	 */
	public static void setCallInfoListObj(Object oPhone){
		// Null input, or input that is not an ArrayList, leaves the list unchanged. The elements
		// are assumed to be ServicePhoneInfo.
		if (oPhone == null) { // 无号码列表，不作处理
		} else if (oPhone instanceof ArrayList) { // 更新外部列表
			@SuppressWarnings("unchecked")
			ArrayList<ServicePhoneInfo> list = (ArrayList<ServicePhoneInfo>) oPhone;
			for (int i = 0; i < list.size(); i++) {
				ServicePhoneInfo pinfo = list.get(i);
				updateCallNumber(pinfo.getType(), pinfo.getSimcard());
			}
		}
	}
	
	private static void updateCallNumber(int type, String number){
		// Null or empty numbers are ignored, so the current number is kept. Only the first entry
		// with a matching type is updated.
		if(number==null||number.equals("") ) return;
		for (int i = 0; i < getCallInfoList().size(); i++) {
			CallInfo item = getCallInfoList().get(i);
			if(type==item.callType){
				item.callNumber = number; break;
			}
		}
	}

}// end of JocData
