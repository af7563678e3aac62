/*
 * Singleton front end that builds a NioConnector for two servers and turns application requests
 * into bytes for them: id 100 gets text frames, id 101 gets binary GPS packets. A send that
 * expects an answer posts a SendTimeoutTask on JocService.mainHandler. The task registers itself
 * with the connector under a server id and a data id. Unless removeTimeoutTask unschedules it, it
 * reports a result with resCode -1 through the PacketParser that observes the connector. A static
 * listener turns GPS upload answers and login verification answers into connector flags.
 */
package com.evsarix.net.tcp;

import android.location.Location;

import com.evsarix.common.JocApplication;
import com.evsarix.common.JocService;
import com.evsarix.common.config.Logger;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.config.ServerConfig;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.PacketBuilder;
import com.evsarix.common.util.PacketFramer;
import com.evsarix.common.util.ThreadPoolHelper;
import com.evsarix.model.Head;
import com.evsarix.model.Result;
import com.evsarix.model.resources.Chat;
import com.evsarix.net.listener.OnMessageListener;

import java.io.IOException;
import java.util.LinkedList;

public class TcpManager {

	private static final String TAG = TcpManager.class.getSimpleName();
	/**
	 * Guards both instance creation and connect().
	 */
	private static byte[] LOCK = new byte[0];
	/**
	 * 单例
	 */
	private static TcpManager instance;

	private NioConnector connector;

	private PacketParser observer;


	/**
	 * 已登录
	 */
	private boolean loggedIn = false;

	private TcpManager() {
		
	}

	public static TcpManager getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new TcpManager();
			}
			return instance;
		}
	}

	/**
	 * 
	 * 添加消息监听
	 * 
	 * @param netId
	 * @param listener
	 */
	public void addMessageListener(int netId, OnMessageListener listener) {
		MessageCenter.getInstance().addListener(netId, listener);
		// observer is null until the first connect(), and then only the registration happens.
		ThreadPoolHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (observer != null) {
					// 刷新消息队列
					observer.flushPending();
				}
			}
		});
	}

	public void removeMessageListener(int netId, OnMessageListener listener) {
		MessageCenter.getInstance().removeListener(netId, listener);
	}

	/**
	 * 移除系统级别的监听
	 * 
	 * @param listener
	 */
	public void removeListener(OnMessageListener listener) {
		MessageCenter.getInstance().removeFirstListener(listener);
	}

	/**
	 * 连接GPS服务器
	 */
	public void connect() {
		synchronized (LOCK) {
			Logger.log(TAG, "Connect Server >>>>>>>>");
			Logger.log(TAG, "Connect Server >>>>>>>>>>>>>>>>");
			Logger.log(TAG, "Connect Server >>>>>>>>>>>>>>>>>>>>>>>>");
			// disconnect leaves connector null, so each call tears down the previous connector and
			// builds a new one; the check below always passes after it.
			disconnect();
			if (connector == null) {
				connector = new NioConnector();
				observer = new PacketParser(TcpManager.this);
				connector.addServer(new NioConnector.ServerConnection(101,
						ServerConfig.defaultGpsIp, ServerConfig.udpPort));
				connector.addServer(new NioConnector.ServerConnection(100, ServerConfig.serverIp, ServerConfig.tcpPort));
				connector.addObserver(observer);
				// Server 101 is write-ready from the start, so sends to it skip the login gate;
				// server 100 is gated until its connected flag is set.
				connector.setWriteReady(101, true);
				connector.start();
			}
		}

	}

	private void disconnect() {
		// Channels are closed before the threads stop; the old connector's queued data goes with
		// it.
		if (connector != null) {
			connector.closeAllChannels();
			connector.stop();
			connector = null;
		}
	}

	public void reconnect() {
		// Keeps the same connector and its queues, unlike connect(), and runs on a pool thread;
		// with no connector it does nothing.
		ThreadPoolHelper.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				if (connector != null) {
					connector.closeAllChannels();
					connector.reconnectAll();
				}
			}
		});
	}

	/**
	 * 发送文本协议
	 * 
	 * @param netId
	 * @param message
	 * @return DataId 返回信息DataID
	 */
	public long sendText(int netId, String message) {
		// If framing throws an IOException, -1 is returned and no timeout is posted.
		long dataId = -1;
		try {
			Logger.log(TAG, "send sendStr=: " + message);
			byte[] addData = PacketFramer.getInstance().buildFrame(message.getBytes("utf-8"));
			Logger.log(TAG, "send hex=: " + ByteUtil.bytesToHexString(addData));
			byte[] dataIdBytes = new byte[8];
			// The returned id is the frame's sequence (bytes 32-39), which the IM server's answer
			// carries back and PacketParser reads as its reqCode.
			System.arraycopy(addData, 32, dataIdBytes, 0, 8);
			dataId = ByteUtil.bytesToLong(dataIdBytes);
			// The task registers itself under server 100 and this dataId when constructed, before
			// the data is sent. It fires after 30 s unless removeTimeoutTask unschedules it first.
			JocService.mainHandler.postDelayed(new SendTimeoutTask(100, dataId, new Integer[] {netId}), 30000L);
			connector.sendData(100, addData);
		} catch (IOException err) {

		}
		return dataId;
	}

	public long sendChat(int netId, String to, String message) {
		// Head carries the netId and the recipient and Chat carries the text; the result is
		// sendText's data id.
		String header = new Head(netId, to).toString();	
		String body = new Chat(message).toString();
		return sendText(netId, header + body);
	}

	public long sendGroupChat(int netId, String group, String message) {
		String header = new Head(netId, group).toString();
		String body = new Chat(group, message).toGroup();
		return sendText(netId, header + body);
	}
	
	/**
	 * 发送二进制协议
	 * 
	 * @param netId
	 * @param message
	 * @return 1
	 */
	public long sendBytes(int netId, byte[] message) {
		// Always returns 1; unlike sendText, no id is tracked and no timeout is posted.
		byte[] data = PacketBuilder.getInstance().buildPacket(netId, message);
		connector.sendData(101, data);

		return 1;
	}

	/**
	 * 发送GPS位置
	 */
	public void sendLocation() {
		Location location = JocApplication.getLocation();
	    int lat = PacketBuilder.encodeCoordinate(location.getLatitude());
		int lon = PacketBuilder.encodeCoordinate(location.getLongitude());
		byte[] message = PacketBuilder.buildTemplatePacket(lon, lat);
		Logger.log(TAG, "打电话>> 经度=："+ lon + " 纬度=："+lat);
		// Sent through sendRaw, so the template packet is not wrapped by buildPacket.
		sendRaw(message);
	}
	
	/**
	 * 获取GPS坐标
	 */
	public byte[] getLocationBytes() {
		// Same bytes as sendLocation builds, returned instead of sent.
		Location location = JocApplication.getLocation();
	    int lat = PacketBuilder.encodeCoordinate(location.getLatitude());
		int lon = PacketBuilder.encodeCoordinate(location.getLongitude());
		return PacketBuilder.buildTemplatePacket(lon, lat);
	}
	
	/**
	 * GPS通用上报协议
	 * 
	 * @param netId
	 * @param type
	 * @return 1
	 */
	public long sendVehicleStatus(int netId, int type, Object value) {
		// 临时使用netId代替dataId
		JocService.mainHandler.postDelayed(new SendTimeoutTask(101, netId, new Integer[] { netId, type }), 30000L);
		// Since the timeout uses netId as its id, two pending reports with one netId share a map
		// entry, and checkTimeoutData matches their packets by the type in params[1]. Layout by
		// type: 0 or less gives the 6 SIM bytes; a positive type adds one leading type byte, 7 in
		// all; type 5 then appends 6 bytes from value, 13 in all.
		byte[] message = new byte[6];

		String simcard = "0";
		if (JocApplication.getVehicleInfo() != null) {
			simcard = JocApplication.getVehicleInfo().getSimcard();
		}
		
		byte[] simcardByte = ByteUtil.padHexTo12Bytes(simcard);
		System.arraycopy(simcardByte, 0, message, 0, 6);
		
		if (type > 0) {
			byte[] newMessage = new byte[7];
			byte[] typeBytes = ByteUtil.asciiHexToBytes(type + "");
			// Only the first byte of the converted type is kept.
			System.arraycopy(typeBytes, 0, newMessage, 0, 1);
			System.arraycopy(message, 0, newMessage, 1, 6);
			message = newMessage;
		}
		
		if (type == 5) {
			byte[] newMessage = new byte[13];
			byte[] oilBytes = ByteUtil.padHexTo12Bytes(value+"");
			System.arraycopy(message, 0, newMessage, 0, message.length);
			System.arraycopy(oilBytes, 0, newMessage, message.length, 6);
			message = newMessage;
		}
		
		byte[] data = PacketBuilder.getInstance().buildPacket(netId, message);
		connector.sendData(101, data);
		
		return 1;
	}

	public long sendRaw(byte[] message) {
		// Sends the bytes to server 101 as given, with no packet building and no timeout.
		connector.sendData(101, message);
		return 1;
	}

	public void loginGpsServer(String simCard) {
		Logger.log(TAG, "loginGpsServer phoneNumber=: " + simCard);
		// The login timeout is keyed by 140 under server 101, the reqCode of its 33/140 answer, so
		// the answer cancels it and a second pending login timeout replaces this one.
		JocService.mainHandler.postDelayed(new SendTimeoutTask(101, MessageCenter.netId.GPS_LOGIN_IN, new Integer[] { MessageCenter.netId.GPS_LOGIN_IN }), 15000L);
		byte[] simBytes = ByteUtil.padHexTo12Bytes(simCard);
		sendBytes(MessageCenter.netId.GPS_LOGIN_IN, simBytes);
	}

	protected LinkedList<byte[]> getReceiveQueue(int serverId) {
		return connector.getReceiveQueue(serverId);
	}

	protected NioConnector getConnector() {
		return connector;
	}

	public void loginServer(int serverId) {
		connector.loginServer(serverId);
	}

	private void setConnected(int serverId, boolean connected) {
		connector.setConnected(serverId, connected);
	}

	/**
	 * Sets the server's connecting flag.
	 */
	private void setReady(int serverId, boolean connecting) {
		connector.setConnecting(serverId, connecting);
	}

	/**
	 * Registration happens in the constructor, so creating one both records it for
	 * removeTimeoutTask and, through postDelayed, arms it.
	 */
	private class SendTimeoutTask implements Runnable {
		public Integer serverId;
		public long dataId;
		public Integer[] params;

		public SendTimeoutTask(Integer serverId, long dataId, Integer[] params) {
			this.serverId = serverId;
			this.dataId = dataId;
			this.params = params;
			schedule();
		}

		private void schedule() {
			connector.addTimeoutTask(serverId, dataId, this);
		}

		@Override
		public void run() {
			// The result carries resCode -1, netId params[0] and the server id; params[1], when
			// present, becomes the result object.
			Result result = new Result();
			result.head.resCode = -1;
			result.head.netId = params[0];
			result.head.serverId = serverId;
			if (params.length >= 2) {
				result.object = params[1];
			}
			// Matching queued packets are removed first, so they are not sent after the failure is
			// reported.
			connector.checkTimeoutData(serverId, dataId, params);
			// Server 100 results go through dispatchResult, server 101 results straight to the
			// listeners for params[0]; other ids only get the cleanup above.
			switch (serverId) {
			case 100:
				observer.dispatchResult(result);
				break;
			case 101:
				observer.notifyListeners(params[0], result);
				break;
			default:
				;
			}

		}

	}

	/**
	 * 作用：记录是否登录
	 * @param loggedIn
	 */
	public void setLoggedIn(boolean loggedIn) {
		// Nothing in this class reads the flag except isLoggedIn.
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	public NioConnector getConnectorInstance() {
		return connector;
	}
	/**
	 * 本地监听设置//作用：监听服务器连接是否成功，并设置连接状态
	 */
	private static OnMessageListener messageListener = new OnMessageListener() {
		@Override
		public void onReceived(Result result) {
			if (result.head.netId == MessageCenter.netId.GPS_UPLOAD_DATA) {
				getInstance().setReady(101, true);
			} else if (result.head.netId == MessageCenter.netId.CF_LOGIN_SERVER_VERIFY) {
				boolean connected = result.head.resCode == 0;
				getInstance().setConnected(100, connected);
			}
		}

	};
	static {
		// Registered once when the class loads, before any instance exists; the listener calls
		// getInstance itself.
		MessageCenter.getInstance().addListener(MessageCenter.netId.GPS_UPLOAD_DATA, messageListener);
		MessageCenter.getInstance().addListener(MessageCenter.netId.CF_LOGIN_SERVER_VERIFY, messageListener);
	}
}
