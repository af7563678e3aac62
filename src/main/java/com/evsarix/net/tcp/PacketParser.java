/*
 * Observes the TcpManager: each update names a receive queue, and a pool task drains the packets
 * that queue holds at that moment. Queue 100 holds frames with a 44-byte header and a JSON body,
 * and queue 101 holds binary GPS packets that start with two bytes of 41. Both splitters handle
 * packets joined in one array by recursing on the remainder. Each packet becomes a Result that
 * notifyListeners sends to MessageCenter listeners by id, after removing the matching request
 * timeout. When no listener is registered, results are buffered in pendingResults, up to 51, until
 * flushPending delivers them again.
 */
package com.evsarix.net.tcp;

import com.evsarix.common.config.Logger;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.ResultErrorHelper;
import com.evsarix.common.util.ThreadPoolHelper;
import com.evsarix.common.util.ToolsUtil;
import com.evsarix.model.Head;
import com.evsarix.model.Result;
import com.evsarix.model.resources.Activity_;
import com.evsarix.model.resources.Chat;
import com.evsarix.model.resources.Navigation;
import com.evsarix.model.resources.Point;
import com.evsarix.model.resources.Position;
import com.evsarix.net.listener.OnMessageListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketParser implements Observer{
	private static final String LOG_TAG=PacketParser.class.getSimpleName();
	
	private TcpManager dispatcher;
	
	// Parser tasks add to it while addMessageListener flushes it, on other pool threads.
	private ConcurrentLinkedQueue<Result> pendingResults=new ConcurrentLinkedQueue<Result>();
	
	 public PacketParser(TcpManager dispatcher) {
		this.dispatcher=dispatcher;
	}

	@Override
	public void update(Observable observable, final Object arg) {
		// Parsing runs on a pool thread, not on the thread that notified.
		ThreadPoolHelper.getInstance().execute(new  Runnable(){

			@Override
			public void run() {
				int id = (Integer) arg;
			    LinkedList<byte[]> list = dispatcher.getReceiveQueue(id);
			    switch(id) {
			        case 100: {
			        	// The size is read once, so only packets queued now are taken; later ones
			        	// wait for the next update.
			        	int size=list.size();
			        	for(int i=0;i<size;i++){
			        		byte[] data = list.poll();
			        		handleFramedData(data);
			        	}

			            break;
			        }
			         
			        case 101:{
			        	int size=list.size();
						for (int i = 0; i < size; i++) {
							byte[] data = list.poll();
							handleGpsData(data);
						}
			    	
			        	break;
			        }
			        default:
			        	break;
			    }
			
			}

		});
	}
	 
	/**
	 * Layout: bytes 0–1 are 41, 41, byte 2 is the netId, bytes 3–4 the body length, and the packet
	 * is bodyLength+5 bytes. For example, a 40-byte array with bodyLength 20 yields a 25-byte
	 * packet, and the last 15 bytes are parsed again. Arrays shorter than 10 bytes, with a wrong
	 * header, a negative length or a truncated body are dropped together with anything after them.
	 */
	public void handleGpsData(byte[] gpsData) {  
			try {
				int length=gpsData.length;
				if(length<10) return ;
				byte head1=gpsData[0],head2=gpsData[1];
				if(head1!=41 || head2!=41) return ;
				int netId=ByteUtil.unsignedByteToInt(gpsData[2]);
				byte[] bytes_2=new byte[2];
				System.arraycopy(gpsData, 3, bytes_2, 0, 2);
				int bodyLength=ByteUtil.bytesToShort(bytes_2);
				int packetLength=bodyLength+3+2;
				if(bodyLength<0 || length<packetLength) return ;
				byte[] packetdata = new byte[packetLength];
				System.arraycopy(gpsData, 0, packetdata, 0, packetLength);
				Logger.log(LOG_TAG, "received GPS hex=: " + ByteUtil.bytesToHexString(packetdata));
				Logger.log(LOG_TAG, "received GPS=: " + new String(packetdata,"gbk"));
				handleBinaryPacket(netId,packetdata);
				int leftLength=length-packetLength;
				if(leftLength>0){
					byte[] leftData = new byte[leftLength];
					System.arraycopy(gpsData, packetLength, leftData, 0, leftLength);
					handleGpsData(leftData);
				}
		   } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
		   }
	}
	/**
	 * serverId 101 makes removeTimeoutTask look among the GPS server's pending requests.
	 */
	private void handleBinaryPacket(int netId,byte[] packetdata){
		Result result = new Result();
		result.head.serverId = 101;
		try {
			switch(netId){
			case MessageCenter.netId.GPS_RESPOSE:{
				// Byte 6 names the request being answered; it becomes both netId and reqCode, so
				// that request's timeout is cleared.
				int subId=packetdata[6]&0xff;
				result.head.reqCode=subId;
				switch(subId){
				case MessageCenter.netId.GPS_UPLOAD_DATA:{
					result.head.netId=subId;
					result.head.resCode=0;
					notifyListeners(subId,result);
					break;
				}
				case MessageCenter.netId.GPS_CALL_CENTER:{
					int state=packetdata[7]&0xff;
					// A call-center reply whose state byte is not one of the nine call types is
					// dropped without notifying.
					if(state!=MessageCenter.netId.GPS_CALL_TYPE_NAVI && state!=MessageCenter.netId.GPS_CALL_TYPE_TICKET
							&& state!=MessageCenter.netId.GPS_CALL_TYPE_HOTEL && state!=MessageCenter.netId.GPS_CALL_TYPE_FOOD
							&& state!=MessageCenter.netId.GPS_CALL_TYPE_TRAFFIC && state!=MessageCenter.netId.GPS_CALL_TYPE_UPKEEP
							&& state!=MessageCenter.netId.GPS_CALL_TYPE_DRIVE && state!=MessageCenter.netId.GPS_CALL_TYPE_REPAIR
							&& state!=MessageCenter.netId.GPS_CALL_TYPE_RESCUE){
						break;
					}
					result.head.netId=subId;
					result.object=state;
					result.head.resCode=0;
					notifyListeners(subId,result);
					break;
				}
				case MessageCenter.netId.GPS_CTL_CENTER:{
					int state=packetdata[7]&0xff;
					result.head.netId=subId;
					result.object=state;
					result.head.resCode=0;
					notifyListeners(subId,result);
					break;
				}
				case MessageCenter.netId.GPS_LOGIN_IN:{
					result.head.netId=subId;
					result.head.resCode=0;
					notifyListeners(subId,result);
					break;
				}
				default:
					break;
				}
				break;
			}
			case MessageCenter.netId.GPS_NAVIGATION:{
				String uuid="";
				// The text runs from offset 9 and is 11 bytes shorter than the packet, so a
				// 30-byte packet gives bytes 9–27. It is either "uuid;a,b,c" or just "a,b,c"; the
				// three fields go to Navigation in reverse order and the uuid becomes reqCode.
				String netData=new String(packetdata,9,packetdata.length-2-1-2-4-2,"gbk");
				String[] array = netData.split(";");
				String[] latlon=null;
				if(array.length>=2){
				 uuid = array[0];
				 latlon = array[1].split(",");
				}else{
					latlon = netData.split(",");
				}
				if(latlon.length>=3){
					result.object=new Navigation(true,latlon[2],latlon[1],latlon[0]);
					result.head.netId=netId;
					result.head.reqCode=ToolsUtil.getInt(uuid);
					result.head.resCode=0;
				}
				// Listeners are notified even with fewer than three fields; then object stays null
				// and resCode keeps its default. The uuid bytes are sent back as the
				// acknowledgement either way.
				notifyListeners(netId,result);
				byte[] uuid_ack=uuid.getBytes("gbk");
				TcpManager.getInstance().sendBytes(MessageCenter.netId.GPS_NAVIGATION, uuid_ack);
			break;
			}
			case MessageCenter.netId.GPS_LOGIN_OUT:{
				result.head.netId=netId;
				result.head.resCode=0;
				notifyListeners(netId,result);
				break;
			}
			case MessageCenter.netId.GPS_ALERT_FAULT:{
				result.head.netId=netId;
				result.head.resCode=0;
				notifyListeners(netId,result);
				break;
			}
			case MessageCenter.netId.GPS_ALERT_CIRCLE:{
				result.head.netId=netId;
				result.head.resCode=0;
				notifyListeners(netId,result);
				break;
			}
			case MessageCenter.netId.GPS_CLEAR_FAULT:{
				result.head.netId=netId;
				result.head.resCode=0;
				// object is true when byte 9 is 0.
				result.object=packetdata[9]==0;
				notifyListeners(netId,result);
				break;
			}
			case MessageCenter.netId.GPS_VERIFY_CODE:{
				result.head.netId=netId;
				result.head.resCode=0;
				String serviceProviders=new String(packetdata,9,packetdata.length-2-1-2-4-2,"gbk");
				result.object=serviceProviders;
				notifyListeners(netId,result);
				break;
			}
			default:
				break;
			}
		} catch ( Exception e) {
				// Any exception, such as an index past the end of a short packet, is printed and
				// the packet dropped.
				e.printStackTrace();
		}
	}
	
	/**
	 * The 44-byte header holds nine fields: a leading word, serial, body length, send, reserve,
	 * type, an 8-byte id, an 8-byte reqCode and crc. Only the leading word, length, type and
	 * reqCode are used. For example, 100 bytes with length 30 give a body at 44–73, and the
	 * remaining 26 bytes are parsed again but dropped, since 44 bytes or fewer are ignored.
	 */
	public void handleFramedData(byte[] data) {  
		int dataLength=data.length;
		if(dataLength>44) {
			byte[] byte_4=new byte[4];
			byte[] byte_4_serialNum=new byte[4];
			byte[] byte_4_length=new byte[4];
			byte[] byte_4_send=new byte[4];
			byte[] byte_4_reserve1=new byte[4];
			
			byte[] byte_4_type = new byte[4];
			byte[] byte_8_DateId = new byte[8];
			byte[] byte_8_reqCode = new byte[8];
			
			byte[] byte_4_crc = new byte[4];
			
			System.arraycopy(data, 0, byte_4, 0, 4);
			System.arraycopy(data, 4, byte_4_serialNum, 0, 4);
			System.arraycopy(data, 8, byte_4_length, 0, 4);
			System.arraycopy(data, 12, byte_4_send, 0, 4);
			System.arraycopy(data, 16, byte_4_reserve1, 0, 4);
			System.arraycopy(data, 20, byte_4_type, 0, 4);
			System.arraycopy(data, 24, byte_8_DateId, 0, 8);
			System.arraycopy(data, 32, byte_8_reqCode, 0, 8);
			System.arraycopy(data, 40, byte_4_crc, 0, 4);
			
			int reserve2= ByteUtil.bytesToInt(byte_4);
			int serialNum= ByteUtil.bytesToInt(byte_4_serialNum);
			int bodyLength= ByteUtil.bytesToInt(byte_4_length);
			int send= ByteUtil.bytesToInt(byte_4_send);
			int reserve1= ByteUtil.bytesToInt(byte_4_reserve1);
			
			int type= ByteUtil.bytesToInt(byte_4_type);
			long dataId =ByteUtil.bytesToLong(byte_8_DateId);
			long reqCode = ByteUtil.bytesToLong(byte_8_reqCode);
			int crc = ByteUtil.bytesToInt(byte_4_crc);
			
			// The leading word must be 0 and the body must fit in what follows the header.
			if(reserve2!=0 || bodyLength<0 || bodyLength>dataLength-44) return ;
			
			byte[] packetdata = new byte[bodyLength];
			System.arraycopy(data, 44, packetdata, 0, bodyLength);
			handleJsonPacket(reqCode,type, packetdata);
			
			int leftLength=dataLength-bodyLength-44;
			if(leftLength>0){
				byte[] leftData = new byte[leftLength];
				System.arraycopy(data, bodyLength+44,leftData, 0, leftLength);
				handleFramedData(leftData);
			}
		}
	}
	private void handleJsonPacket(long requestCode, int type, byte[] packetData){
		Result result = new Result();
		switch(type) {
			case 1: {
				JSONObject jsonObj=null;
				try {
					String json=new String(packetData,"utf-8");
					Logger.log(LOG_TAG, "received json=: " + json);
					
					// Returning here still runs the finally block, so a Result with its default
					// head, carrying only reqCode, serverId and isPush, is dispatched.
					if(TcpManager.getInstance().isLoggedIn()) return ;
					
					Head.NameProvider provider=new Head.NameProvider();
					provider.parse(json);
					jsonObj=provider.getJson();
					result.head=provider.getHead();
					parseBody(result, jsonObj);
				} catch (IOException e) {
					// If parsing fails before the head is replaced, the error is marked on the
					// default head, and the finally block still dispatches it.
					ResultErrorHelper.setDataError(result);
					e.printStackTrace();
				}catch (JSONException e) {
					ResultErrorHelper.setInvalidDataError(result);
					e.printStackTrace();
				}finally{
					result.head.reqCode=requestCode;
					result.head.serverId=100;
					result.isPush=(requestCode==Long.MAX_VALUE); //如果为数据主动监听，则是否为主动推送标志为true
					dispatchResult(result);
				}

				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * The parser is chosen by netId/100; for example, netId 6103 gives 61 and a Position. Any
	 * other block, or a null or missing Body, leaves object null.
	 */
	private void parseBody(Result result, JSONObject jsonObj) throws IOException, JSONException {
		if (jsonObj == null || jsonObj.isNull("Body"))
			return;
		JSONObject jsonBody= jsonObj.getJSONObject("Body");
		switch(result.head.netId/100){
		case 60:
			result.object=new Chat.ChatResponse().parseObject(jsonBody);
			break;
		case 61:
			Position posRes=(Position) new Position.PositionParser().parseObject(jsonBody);
			posRes.setLatitudeAndLongitude(posRes.point);
			result.object=posRes;
			break;
		case 62:
			result.object=new Activity_.ActivityResponse().parseObject(jsonBody);
			break;
		case 63:
			result.object=new Point.PointOpParser().parseObject(jsonBody);
			break;
		}
	
	
	}
	
	/**
	 * Listeners are keyed by hundred-block (netId 6201 reaches block 62), except
	 * CF_LOGIN_SERVER_VERIFY, which goes under its full id and always reports delivery.
	 */
	protected boolean dispatchResult(Result result) {
		int typeId=result.head.netId/100;
		if(result.head.netId==MessageCenter.netId.CF_LOGIN_SERVER_VERIFY) {
			notifyListeners(result.head.netId, result);
			return true;
		}else {
			return notifyListeners(typeId, result);
		}
	
	}
	
	protected boolean notifyListeners(int typeId, Result result) {
		
		// The matching timeout is removed before the listener lookup, so it is cleared even when
		// the result is only buffered.
		dispatcher.getConnector().removeTimeoutTask(result.head.serverId, result.head.reqCode,true);
		
		ArrayList<OnMessageListener> listenerList= MessageCenter.getInstance().getListeners(typeId);
		Logger.log(LOG_TAG, "netId: " + ByteUtil.intToHexString(typeId) +" resCode: " + result.head.resCode + " listenerList: "+ listenerList);
		if(listenerList == null) {
			// 缓存过多时丢弃最早的一条
			if(pendingResults.size() > 50) {
				     // The oldest entry is dropped once more than 50 are held, which caps the
				     // buffer at 51.
				     Result msg =pendingResults.poll();
					Logger.log(LOG_TAG,
							"数据被压出mReceiveLinkedList, netId=: " + ByteUtil.intToHexString(msg.head.netId));
				}
			// GPS_LOGIN_IN results are never buffered.
			if(result.head.netId != MessageCenter.netId.GPS_LOGIN_IN)
				 pendingResults.offer(result);
			 return false;
		}
			
		// Listeners run one after another on this pool thread.
		for(int i=0;i<listenerList.size();i++){
			OnMessageListener listener = listenerList.get(i);
			listener.onReceived(result);
		}
		
		return true;
	}
	
	protected void flushPending() {
		// The size is read once, so results buffered again during this pass because there is still
		// no listener are not retried in it.
		int resultSize=pendingResults.size();
	
		for(int i=0;i<resultSize;i++) {
			Result msgResult=pendingResults.poll();
			// Each result goes through dispatchResult again, so its key is worked out anew from
			// netId and its timeout removal repeats.
			dispatchResult(msgResult);
		}
	}
}
