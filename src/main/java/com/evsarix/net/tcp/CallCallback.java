/*
 * Decides, for one call attempt, when the service number is dialled after the call-type upload
 * answers. A success for any type but -3 finishes at once. For type -3 it records the result and
 * dials only if CallManager's push listener has already set responded, so whichever of upload
 * result and push comes second does the dialling. Failure and timeout both close the wait, offer
 * to dial directly and report onFailure. All coordination goes through flags on the owning
 * CallManager, which reset() clears for each attempt.
 */
package com.evsarix.net.tcp;

import com.evsarix.common.config.Logger;
import com.evsarix.common.util.DeviceHelper;
import com.evsarix.model.Result;
import com.evsarix.net.listener.OnCallbackListener;

/**
 * Handles the upload result for one attempt. It acts only while owner.cancelled is false and it
 * is the owner's current attempt, and every terminal path sets it, dismisses the wait dialog and
 * stops the timer.
 */
class CallCallback implements CallManager.CallResultListener {
		final CallManager owner;
		final int callType;
		final String callNumber;
		final OnCallbackListener listener;
		/** The upload's result, handed to the listener when the 128 push comes second. */
		Result uploaded;
		
		CallCallback(CallManager owner,int callType,
								final String callNumber,
								final OnCallbackListener listener){
			this.owner=owner;
			this.callType=callType;
			this.callNumber=callNumber;
			this.listener=listener;
		}
		
		public void onSuccess(Result result) {
			Logger.log(owner.TAG, "OnCallbackListener for onSuccess....");
			
			// Each new startWaiting replaces current, so a late result from an earlier attempt is
			// dropped here.
			if (owner.cancelled || owner.current != this)
				return;

			if (callType != -3) {
				owner.cancelled = true;
				owner.waitDialog.dismiss();
				owner.cancelTimer();
				owner.unregisterListener();

				DeviceHelper.callPhone(owner.context, callNumber);

				if (listener != null) {
					listener.onSuccess(result);
				}

			} else { // 类型-3需等服务器推送128后才拨打
				// Recording pendingResult and uploaded lets the push listener dial and pass this
				// result on if the push arrives later; once timedOut is set, nothing more happens.
				owner.pendingResult = true;
				uploaded = result;
				if (owner.timedOut) {
					return;
				}

				// responded means the push came first and the push listener has already
				// unregistered itself, so only the dialog and timer are left to close.
				if (owner.responded) { //获得服务器响应
					owner.cancelled = true;
					owner.waitDialog.dismiss();
					owner.cancelTimer();

					owner.callPhone(owner.context, callNumber);

					if (listener != null) {
						listener.onSuccess(result);
					}
				}
			}
		}

		public void onFailure(Result result) {
			Logger.log(owner.TAG, "OnCallbackListener for onFailure....");
			if (owner.cancelled || owner.current != this)
				return;

			owner.cancelled = true;
			owner.waitDialog.dismiss();
			owner.cancelTimer();
			owner.unregisterListener();

			// 服务器连接失败

			DeviceHelper.showConfirmDialog(owner.context, "温馨提示",
					"连接服务器失败，直接致电客服中心？", new DeviceHelper.ConfirmCallback() {

						public void onResult(int resultCode) {
							// Only result code 0 dials; any other code closes the prompt without
							// calling.
							if (resultCode == 0) {
								owner.callPhone(owner.context, callNumber);
							}
						}
					});

			if (listener != null) {
				listener.onFailure(result);
			}
		}

		/**
		 * 向服务器上传状态，超时监听
		 */
		@Override
		public void onTimeOut(Result result) {
			Logger.log(owner.TAG, "OnCallbackListener for onTimeOut....");
		
			// The countdown that fires this was built with this callback, so only cancelled is
			// checked.
			if (owner.cancelled)
				return;

			owner.cancelled = true;
			owner.waitDialog.dismiss();
			owner.cancelTimer();
			owner.unregisterListener();

			DeviceHelper.showConfirmDialog(owner.context, "温馨提示",
					"连接服务器失败，直接致电客服中心？", new DeviceHelper.ConfirmCallback() {

						@Override
						public void onResult(int resultCode) {
							if (resultCode == 0) {
								owner.callPhone(owner.context, callNumber);
							}
						}
					});

			// A timeout reaches the caller as onFailure, carrying the result built by the
			// countdown handler.
			if (listener != null) {
				listener.onFailure(result);
			}
		}
	}
