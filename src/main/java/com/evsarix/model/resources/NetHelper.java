/*
 * Gives one shared entry point that forwards listener registration and outgoing chat, group chat
 * and vehicle status messages to TcpManager's single instance. It keeps no state of its own, and
 * the long each send method returns comes straight from TcpManager.
 */
package com.evsarix.model.resources;

import com.evsarix.net.listener.OnMessageListener;
import com.evsarix.net.tcp.TcpManager;

public class NetHelper {
    private static NetHelper instance;
    private static byte[] lock = new byte[] {};

    // 私有构造函数
    private NetHelper() {
    }

    // 获取单例
    public static NetHelper getInstance() {
        // Every call takes the lock, not only the first, so even racing threads create the
        // instance exactly once.
        synchronized (lock) {
            if (instance == null) {
                instance = new NetHelper();
            }
            return instance;
        }
    }

    // 注册监听
    public void register(int msgCode, OnMessageListener listener) {
        TcpManager.getInstance().addMessageListener(msgCode, listener);
    }

    // 取消注册监听
    public void unregister(int msgCode, OnMessageListener listener) {
        TcpManager.getInstance().removeMessageListener(msgCode, listener);
    }

    /**
     * Removes the listener through TcpManager.removeListener, with no message code, unlike the
     * two-argument overload.
     */
    public void unregister(OnMessageListener listener) {
        TcpManager.getInstance().removeListener(listener);
    }

    public long sendChatInfo(int netId, String to, String message) {
        return TcpManager.getInstance().sendChat(netId, to, message);
    }

    public long sendChatsInfo(int netId, String group, String message) {
        return TcpManager.getInstance().sendGroupChat(netId, group, message);
    }

    public long sendCtlToServerGPS(int msgCode, int type, Object value) {
        return TcpManager.getInstance().sendVehicleStatus(msgCode, type, value);
    }

    public long sendCmdToServerGPS(final int msgCode) {
        // Sends through sendCtlToServerGPS with type -1 and a null value.
        return sendCtlToServerGPS(msgCode, -1, null);
    }

    public void setTestMode(boolean value) {
        // Sets TcpManager's logged-in flag directly, without any server login.
        TcpManager.getInstance().setLoggedIn(value);
    }
}
