/*
 * Single callback through which each received message is handed on as one Result.
 */
package com.evsarix.net.listener;

import com.evsarix.model.Result;

/**
 * 消息监听，按netId注册在MessageCenter中，收到服务器推送或应答时回调
 */
public interface OnMessageListener {
    void onReceived(Result result);
}
