/*
 * Runs the call-the-service-center flow. connect checks the network and the phone's own number,
 * asking for an 11-character one when none is stored. startCall then records the call type and
 * number, and startWaiting shows a cancellable wait dialog with a 10-second countdown, makes a new
 * CallCallback current, clears the flags, registers for GPS_UPLOAD_DATA pushes, sends the location
 * and uploads the call type 2 s later. The upload result, the push and the countdown then race.
 * The flags cancelled, responded, pendingResult and timedOut decide which of them dials, and every
 * path that ends the attempt sets cancelled so the others stop.
 */
package com.evsarix.net.tcp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.util.DeviceHelper;
import com.evsarix.model.Result;
import com.evsarix.model.resources.OBDHelper;
import com.evsarix.net.listener.OnCallbackListener;
import com.evsarix.net.listener.OnMessageListener;

public class CallManager {
	static final String TAG=CallManager.class.getSimpleName();
	
	 Context context;
	
	private AlertDialog phoneDialog; //保存手机号的对话框
	
	/**
	 * Bound to the main looper, so work posted from pool threads or delayed here runs on the UI
	 * thread.
	 */
	private static Handler mainHandler=new Handler(Looper.getMainLooper());
	
	/**
	 * Set by the cancel button and by every path that ends an attempt; reset() clears it when the
	 * next attempt starts.
	 */
	boolean cancelled=false;  //是否已经取消
	
	  AlertDialog waitDialog;  //进度对话框
	  boolean responded=false;  //是否已收到响应
	  boolean pendingResult=false;  //是否已收到结果
	  CallCallback current;  //当前这次呼叫的回调，之前呼叫迟到的结果不再处理
	  private CountdownThread countdownTimer;
	
	/**
	 * Handles the GPS_UPLOAD_DATA push, and only the first one, because of responded. If the
	 * upload result is already in and the attempt has not timed out, it dials the number startCall
	 * stored. Otherwise it only records responded and leaves the dialling to
	 * CallCallback.onSuccess.
	 */
	private OnMessageListener messageListener=new OnMessageListener() {
		public void onReceived(Result result) {
			Logger.log(TAG,"OnMessageListener for onReceived....");
			if(result.head.resCode==0 && !cancelled){
				if(result.head.netId==MessageCenter.netId.GPS_UPLOAD_DATA && !responded){
					responded=true;
					unregisterListener();
					
					// pendingResult is set only in the type -3 branch of onSuccess; other types
					// end there and set cancelled, so this path is not reached.
					if(!timedOut && pendingResult){
						cancelled=true;
						waitDialog.dismiss();
						cancelTimer();
						DeviceHelper.callPhone(context, JocApplication.getCurCallNumber());
						// Copied to a final local so the posted Runnable uses this attempt's
						// callback even if current changes before it runs.
						final CallCallback callback=current;
						if(callback.listener!=null){
							// The push comes on a pool thread; the caller hears of it on the main one.
							mainHandler.post(new Runnable() {
								public void run() {
									callback.listener.onSuccess(callback.uploaded);
								}
							});
						}
					}
				}
			}
			
		}
	};
	
	/**
	 * Counts down from timeoutMillis/1000. With 10000 ms it posts 10, 9 … 1 at one-second steps,
	 * and on the next pass, about 10 s after start, sets timedOut and posts 10000, which calls the
	 * callback's onTimeOut.
	 */
	private class CountdownThread extends Thread{
		private int timeoutMillis;
		private int remainingSeconds=0;  //剩余的秒数
		private volatile boolean stopped;
		private TextView countdownView;
		private CallResultListener callback;
		private volatile byte[] lock=new byte[0];
		
		public CountdownThread(TextView countdownView, OnCallbackListener listener, int timeoutMillis) {
			
			this.timeoutMillis=timeoutMillis;
			this.countdownView=countdownView;
			// Callers must pass a CallResultListener (startWaiting passes a CallCallback); any
			// other listener type throws ClassCastException here.
			this.callback=(CallResultListener) listener;
			
			this.remainingSeconds=timeoutMillis/1000;
			new Thread(this).start();
		}
		
		
		/**
		 * Sets a volatile flag that the loop reads on its next pass; cancelTimer also interrupts,
		 * cutting the one-second sleep short.
		 */
		public void stopCounting(){
			stopped=true;
		}
		
		@Override
		public void run() {
			synchronized (lock) {
				while(!stopped){
					//执行倒数操作计时
					try {
						if(remainingSeconds>0){
							uiHandler.obtainMessage(0, remainingSeconds, 0).sendToTarget();
						}else if(remainingSeconds==0){
							// Set before the timeout message is posted so the loop ends after this
							// pass and fires the timeout only once.
							stopped=true;  //停止计数器
							timedOut=true;
							uiHandler.sendEmptyMessage(10000);  //向handler发送超时消息
						}
						
						// Decremented after the post, so the first value shown is the full count.
						remainingSeconds--;
						
						Logger.log(TAG, "kkkkkkkkkkkkkkkkkkkkkkkkkkkkb+" + remainingSeconds);
						sleep(1000);  //一秒倒数一次
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Created without a looper, so it binds to the looper of the thread that constructs the
		 * CountdownThread; the TextView update and onTimeOut run there, not on the counting
		 * thread.
		 */
		private Handler uiHandler=new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: //一秒更新一次控件，主线程处理UI操作
					countdownView.setText(msg.arg1 + "秒");
					break;
				case 10000:
					if(callback!=null){  //回调超时
						Result result=new Result();
						result.head.resMsg="操作超时";
						callback.onTimeOut(result);
					}
					
				default:
					break;
				}
			}
		};
		
		
	}
	
	public CallManager(Context context) {
		this.context=context;
	}
	
	/**
	 * Returns at once when the network prompt is shown; otherwise it dials through startCall
	 * directly or after a valid own number is entered.
	 */
	public void connect(final int callType, 
						final String callNumber,
						final OnCallbackListener listener){
		
		 if(DeviceHelper.getInstance().promptIfNoNetwork(context)) return ;
		
		 //获得用户本机手机号
		String phoneNumber=JocApplication.initPhoneNumber(context);
		if(phoneNumber==null || phoneNumber.equals("")){
			
			final String errorMessage="请输入本机号码：";
			
			// A phone-number dialog that is still showing is shown again rather than stacked with
			// a new one.
			if(phoneDialog!=null && phoneDialog.isShowing()){
				phoneDialog.show();
				return ;
			}
			
			final LinearLayout layout=DeviceHelper.createPhoneInputLayout(context);
			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(context);
			dialogBuilder.setTitle(errorMessage);
			dialogBuilder.setView(layout);
			phoneDialog=dialogBuilder.create();
			phoneDialog.setButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					DeviceHelper.setDialogShowing(phoneDialog, false);
					
					EditText editText=(EditText) layout.getChildAt(0);
					if(editText!=null){
						String text=editText.getText().toString().trim();
						// Only the trimmed length is checked: "1234567890" (10 characters) gets
						// the toast, and any 11 characters are saved and start the call.
						if(text!=null && !text.equals("") && text.length()==11){
							JocApplication.savePhoneNumber(context, text);
							startCall(callType, callNumber, listener);
							
							DeviceHelper.setDialogShowing(phoneDialog, true);
						}else{
							Toast.makeText(context, "请输入本机号码,11位数字", Toast.LENGTH_LONG).show();
						}
					}
				}
				
			});
			phoneDialog.setButton2("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					DeviceHelper.setDialogShowing(phoneDialog, true);
				}
			});
			phoneDialog.show();
		}else{
			startCall(callType, callNumber, listener);
		}
	}
	
	private void startCall(int callType,
			final String callNumber,final OnCallbackListener listener){
		
		JocApplication.setCurCallType(callType);
		JocApplication.setCurCallNumber(callNumber);
		
		startWaiting(callType, callNumber, listener);
	}


	/**
	 * A wait dialog that is still showing means an attempt is running; it is shown again and no
	 * second attempt starts.
	 */
	private void startWaiting(final int callType, String callNumber, final OnCallbackListener listener) {
		if(waitDialog!=null && waitDialog.isShowing()){
			waitDialog.show();
			return ;
		}
		
		LinearLayout layout=DeviceHelper.createProgressLayout(context);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle("请稍候...");
		builder.setView(layout);
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Setting cancelled makes any later upload result, push or timeout for this
				// attempt return at once.
				cancelled=true;
				
				cancelTimer();
				unregisterListener();
				
				waitDialog.dismiss();
			}
		});
		
		waitDialog=builder.show();
		
		// current is set before reset() and before the upload is scheduled, so results from any
		// earlier attempt fail the current check from here on.
		final CallCallback callback=new CallCallback(this,callType, callNumber, listener);
		current=callback;
		
		reset();
		
		// Child 1 of the progress layout is taken as the countdown text.
		TextView tvTime=(TextView) layout.getChildAt(1);
		tvTime.setVisibility(View.VISIBLE);
		countdownTimer=new CountdownThread(tvTime,callback, 10000);
		
		// Registered before the location is sent so that a quick push is not missed.
		registerListener();
		
		TcpManager.getInstance().sendLocation();
		
		// The upload runs 2 s after the location is sent, on the main thread, with this attempt's
		// callback.
		mainHandler.postDelayed(new Runnable() {
			
			public void run() {
				OBDHelper.uploadCallType(callType, JocApplication.getPhoneNumber(), callback); 
			}
		}, 2000);
	}
	
	final void callPhone(Context context,String callNumber){
		DeviceHelper.callPhone(context, callNumber);
	}
	
	private void reset(){
		cancelled=false;
		timedOut=false;
		responded=false;
		pendingResult=false;
	}
	
	
	/**
	 * Adds a timeout notice to OnCallbackListener; CountdownThread delivers it.
	 */
	interface CallResultListener extends OnCallbackListener{
		/**
		 * 呼叫超时
		 * @param result
		 */
		void onTimeOut(Result result);
	}

	

	
	boolean timedOut=false;  //是否超时
	
	
	/**
	 * Nulling the reference makes repeated calls from the several ending paths do nothing.
	 */
	final void cancelTimer(){
		if(countdownTimer!=null){
			countdownTimer.stopCounting();
			countdownTimer.interrupt();
			countdownTimer=null;
		}
	}
	
	private void registerListener(){
		 TcpManager.getInstance().addMessageListener(MessageCenter.netId.GPS_UPLOAD_DATA, messageListener);
	}
	
	final void unregisterListener(){
		TcpManager.getInstance().removeMessageListener(MessageCenter.netId.GPS_UPLOAD_DATA, messageListener);
	}
}
