/*
 * Holds the numeric message ids of the TCP/GPS protocol and a lazily created singleton registry
 * mapping each id to its OnMessageListener list. Callers add and remove listeners per id and look
 * them up with getListeners when a message arrives. The map is static, and only getInstance takes
 * the lock. An id has an entry only while at least one listener is registered for it.
 */
package com.evsarix.common.config;

import com.evsarix.net.listener.OnMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * 消息中心，按netId管理消息监听器
 *
 */
public final class MessageCenter {
	
	/**
	 * Values overlap across groups: call types and remote-control commands both start at 0x01, so
	 * a value means something only together with the field it came from. Note that
	 * GPS_CALL_TYPE_STOP is 0x10, which is 16, not 10.
	 */
	public static class netId{
		
		
		public static final int CF_IM_CHAT                   = 0x003c;	//聊天
		public static final int CF_LOGIN_SERVER_VERIFY       = 6000;
		//IM
		public static final int CF_IM_CHAT_SINGLE_TALK       = 6001;	//单聊
		public static final int CF_IM_CHAT_INVIT_FRIEND      = 6002;
		public static final int CF_IM_CHAT_AGREE_FRIEND      = 6003;
		public static final int CF_IM_CHAT_REFUSE_FRIEND     = 6004;
		public static final int CF_IM_CHAT_FRIEND_ONLINE     = 6005;
		public static final int CF_IM_CHAT_FRIEND_QME        = 6006;
		public static final int CF_IM_CHAT_FRIEND_LEAVE      = 6007;
		public static final int CF_IM_CHAT_FRIEND_BUSY       = 6008;
		public static final int CF_IM_CHAT_FRIEND_NOTALK     = 6009;
		public static final int CF_IM_CHAT_FRIEND_GONE       = 6010;
		public static final int CF_IM_CHAT_FRIEND_OFFLINE    = 6011;
		public static final int CF_IM_CHAT_APPLY_GROUP       = 6012;
		public static final int CF_IM_CHAT_AGREE_GROUP       = 6013;
		public static final int CF_IM_CHAT_REFUSE_GROUP      = 6014;
		public static final int CF_IM_CHAT_GROUP_TALK        = 6015;

		//share
		public static final int CF_SHARE_POSITION            = 0x003d;	//分享位置
		public static final int CF_SHARE_POSITION_INFO       = 6101;
		public static final int CF_SHARE_ACTIVITY            = 0x003e;	//分享活动
		public static final int CF_SHARE_ACTIVITY_TO_FRIEND  = 6201;
		public static final int CF_SHARE_ACTIVITY_TO_GROUP  = 6202;

		public static final int CF_SHARE_POINT               = 0x003f;	//分享积分
		public static final int CF_SHARE_POINT_TO_FRIEND     = 6301;
		public static final int CF_SHARE_POINT_TO_GROUP      = 6302;
		

		
		//GPS
	    public static final int GPS_SERVER_MSG              = 11111; //其他原因，服务器返回异常消息
	    public static final int GPS_NAVIGATION			    = 0x0088; // 0x0088 :系统通知
	    
	    /**
	     * The GPS server message ids here run from 0x0080 to 0x0095. JocService dispatches on
	     * 0x008C through 0x008F.
	     */
	    public static final int GPS_UPLOAD_DATA             = 0x0080; // 0x0080 : 上传GPS数据
	    public static final int GPS_CALL_CENTER             = 0x008A; // 0x008A : 呼叫中心
	    public static final int GPS_CTL_CENTER              = 0x008B; // 0x008B : 车辆远程控制
	    public static final int GPS_LOGIN_IN                = 0x008C; // 0x008C : 登录
	    public static final int GPS_LOGIN_OUT               = 0x008D; // 0x008D : 退出登录
	    public static final int GPS_ALERT_FAULT             = 0x008E; // 0x008E : 故障提醒
	    public static final int GPS_ALERT_CIRCLE            = 0x008F; // 0x008F : 电子围栏提醒
	    public static final int GPS_CLEAR_FAULT             = 0x0090; // 0x0090 : 清除故障信息
		public static final int GPS_VERIFY_CODE             = 0x0095; // 0x0095 : 登录时验证码
		
		public static final int GPS_RESPOSE				   = 0x0021; // 通用应答

		public static final int GPS_CALL_TYPE_NAVI       = 0x0099;   //导航搜索
		public static final int GPS_CALL_TYPE_TICKET     = 0x01;   	//订票
		public static final int GPS_CALL_TYPE_HOTEL      = 0x02;   	//订房
		public static final int GPS_CALL_TYPE_FOOD       = 0x03;   	//餐馆

		public static final int GPS_CALL_TYPE_TRAFFIC    = 0x04;   	//路况
		public static final int GPS_CALL_TYPE_UPKEEP     = 0x05;   	//保养
		public static final int GPS_CALL_TYPE_REPAIR     = 0x06;   	//维修
		public static final int GPS_CALL_TYPE_DRIVE      = 0x07;   	//代驾
		public static final int GPS_CALL_TYPE_RESCUE     = 0x08;   	//救援
		public static final int GPS_CALL_TYPE_OIL        = 0x09;   	//加油
		public static final int GPS_CALL_TYPE_STOP       = 0x10;   	//停车
		
		//车辆远程控制
		public static final int GPS_CTR_OPEN_DOOR        = 0x01; //开门
		public static final int GPS_CTR_CLOSE_DOOR       = 0x02; //关门
		public static final int GPS_CTR_ON_OILELE        = 0x03; //开油电
		public static final int GPS_CTR_OFF_OILELE       = 0x04; //关油电
		public static final int GPS_CTR_ON_GARRISON      = 0x05; //开警戒
		public static final int GPS_CTR_OFF_GARRISON     = 0x06; //关警戒
		public static final int GPS_CTR_SHOW_PARK        = 0x07; //寻车
		public static final int GPS_CTR_ON_COOLAIR       = 0x08; //开冷气
		public static final int GPS_CTR_ALARM_SETTING    = 0x09; //报警设置
		
	}

	private static MessageCenter instance;
    /**
     * Zero-length array used only as the monitor for getInstance.
     */
    private static byte[] lock = new byte[0];
	
	/**
	 * Shared static map. HashMap and ArrayList are not thread-safe, so concurrent add, remove and
	 * lookup need coordination by the callers.
	 */
	private static volatile HashMap<Integer, ArrayList<OnMessageListener>> listenersByNetId =
			new HashMap<Integer, ArrayList<OnMessageListener>>();
	
	private MessageCenter(){}
	
	/**
	 * Takes the lock on every call, not only the first, and returns the same instance from then
	 * on.
	 */
	public static MessageCenter getInstance(){
		synchronized (lock) {
			if(instance == null)
				instance = new MessageCenter();
		}
		return instance;
	}
	
	/**
	 * 添加监听器到同一代码上
	 * @param netId
	 * @param listener
	 */
	public void addListener(int netId, OnMessageListener listener){
		// Creates the list on the first use of an id. A listener already present (by equals) is
		// not added twice, so repeated registration is harmless and one remove undoes it.
		ArrayList<OnMessageListener> listeners = listenersByNetId.get(netId);
		if(listeners == null){
			listeners = new ArrayList<OnMessageListener>();
			listenersByNetId.put(netId, listeners);
        }
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * 从代码中删除监听器，最后一个监听器删除后删除整个代码
	 * @param netId
	 * @param listener
	 */
	public void removeListener(int netId, OnMessageListener listener){
		// An unknown id returns quietly. Removing the last listener drops the id's entry, so
		// getListeners returns null for it again.
		ArrayList<OnMessageListener> listeners = listenersByNetId.get(netId);
		if(listeners == null)
			return;
		listeners.remove(listener);
		if(listeners.isEmpty())
			listenersByNetId.remove(netId);
	}
	
	/**
	 * 从第一个代码上删除监听器
	 * @param listener
	 */
	public void removeFirstListener(OnMessageListener listener){
        // Only looks at the first entry the HashMap iterator yields, which depends on hashing, not
        // insertion order. Other ids keep the listener, and an empty map does nothing.
        Iterator<?> iter = listenersByNetId.entrySet().iterator();
        if(iter.hasNext()){
        	Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
        	if(entry.getKey()!=null){
        		removeListener((Integer)entry.getKey(), listener);
        	}
        }
	}
	
	/**
	 * 获取代码上的所有监听器
	 * @param netId
	 * @return
	 */
	public ArrayList<OnMessageListener> getListeners(int netId){
		// Returns the live list, or null when nothing is registered for the id. Callers must check
		// for null, and changing the returned list changes the registry.
		return listenersByNetId.get(netId);
	}
	
}
