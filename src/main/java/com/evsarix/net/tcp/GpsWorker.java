/*
 * Reports the device position to the TCP server every two minutes from a background thread, and
 * answers GPS_NAVIGATION messages by launching a map app and broadcasting a start;destination
 * string to it. startWorke registers the TCP message listener and restarts the reporting thread,
 * and, unless javaModel is set, also registers the navigation and phone-state receivers and
 * requests GPS fixes that are stored in JocApplication. stopWorke undoes each of these steps. The
 * stop flag, thread and receiver fields are static, so they are shared by every instance, while
 * navigationData is shared by handleNavigation, its delayed tasks and NaviMsgReceiver.
 * setJavaModel has effect only if it is called before startWorke.
 */
package com.evsarix.net.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evsarix.common.JocApplication;
import com.evsarix.common.JocService;
import com.evsarix.common.config.Logger;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.DeviceHelper;
import com.evsarix.common.util.PacketBuilder;
import com.evsarix.common.util.StrUtils;
import com.evsarix.common.util.ToolsUtil;
import com.evsarix.model.Result;
import com.evsarix.model.resources.Navigation;
import com.evsarix.net.listener.OnMessageListener;

public class GpsWorker {
    private static final String LOG_TAG = GpsWorker.class.getSimpleName();
    /**
     * Static loop flag for LocationThread, shared by all instances: startLocationUpdates sets it
     * false and stopWorke sets it true.
     */
    private static volatile boolean stopped = false;
    /**
     * Holds the one reporting thread; it is replaced only after the old one is interrupted.
     */
    private static volatile LocationThread locationThread;
    /**
     * Both receivers are set together by registerReceivers and cleared together by stopWorke,
     * which treats a non-null naviMsgReceiver as proof that both are registered.
     */
    private static volatile NaviMsgReceiver naviMsgReceiver;
    private static volatile PhoneStateReceiver phoneStateReceiver;
    private volatile int retryCount = 0;
    private volatile int state = 1;
    /**
     * Last position sent. In javaModel it is built once and reused; otherwise it is rebuilt each
     * round from the stored location.
     */
    private volatile Navigation lastNavigation;
    private volatile boolean pendingFlag = false;
    /**
     * reqCode of the last navigation message acted on, as a String, used to drop a repeat of the
     * same request.
     */
    private volatile String lastRequestId = "";
    /**
     * Start;destination string built by handleNavigation, read later by the delayed broadcasts and
     * by NaviMsgReceiver, and emptied once delivered.
     */
    private volatile String navigationData = "";
    private Context context;
    /**
     * When true, no receivers are registered and no GPS fixes are requested; the thread sends a
     * fixed position instead.
     */
    private boolean javaModel;

    public GpsWorker() {

    }

    public GpsWorker(Context context) {
        this.context = context;
    }

    /**
     * Must be called before startWorke, because startWorking and LocationThread branch on this
     * flag.
     */
    public void setJavaModel() {
        this.javaModel = true;
    }

    public void startWorke() {
        startWorking();
    }

    public void stopWorke() {
        // The stop flag and the interrupt each end the reporting loop, one at its next check and
        // the other at its sleep.
        stopped = true;
        stopLocationUpdates();
        // Removes the same per-instance listener object that startLocationUpdates added.
        TcpManager.getInstance().removeMessageListener(MessageCenter.netId.GPS_NAVIGATION, messageListener);
        // Only receivers still registered are unregistered: none in javaModel, none after a stop.
        if (context != null && naviMsgReceiver != null) {
            // One null check covers both receivers because they are registered and cleared as a
            // pair.
            context.unregisterReceiver(naviMsgReceiver);
            context.unregisterReceiver(phoneStateReceiver);
            naviMsgReceiver = null;
            phoneStateReceiver = null;
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    /**
     * Synchronized per instance. The TCP listener and reporting thread start first in every mode;
     * receivers and GPS fixes follow only outside javaModel.
     */
    private synchronized void startWorking() {
        startLocationUpdates();
        if (!javaModel) {
            registerReceivers();
            // The device's GPS fixes reach JocApplication.setLocation through locationListener.
            if (context != null)
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    private void startLocationUpdates() {
        TcpManager.getInstance().addMessageListener(MessageCenter.netId.GPS_NAVIGATION, messageListener);
        // Stops any earlier thread first so only one reporter runs. stopped is reset after that,
        // or a new thread started after a stopWorke would exit at once.
        stopLocationUpdates();
        stopped = false;
        locationThread = new LocationThread();
        locationThread.start();
    }

    /**
     * 每两分钟发送一次当前位置
     */
    private class LocationThread extends Thread {
        /**
         * An interruption ends the loop without a log. A round that fails, with no location yet or
         * a failed send, is logged and skipped, and the next one runs two minutes later.
         */
        public void run() {
            try {
                while (!stopped) {
                    try {
                        if (javaModel) {
                            if (lastNavigation == null) {
                                // Built only when absent, so every javaModel round sends the same
                                // fixed coordinates.
                                lastNavigation = new Navigation(true, "未知", "2235700", "11357950");
                            }
                        } else {
                            Location location = JocApplication.getLocation();
                            // Latitude and longitude are encoded by PacketBuilder.encodeCoordinate
                            // and kept as Strings, then parsed back to ints by ToolsUtil.getInt
                            // when the packet is built.
                            lastNavigation = new Navigation(true, "未知 ", PacketBuilder.encodeCoordinate(location.getLatitude()) + "", PacketBuilder.encodeCoordinate(location.getLongitude()) + "");
                        }
                        // The packet takes longitude first and latitude second.
                        byte[] bs = PacketBuilder.buildTemplatePacket(ToolsUtil.getInt(lastNavigation.longitude), ToolsUtil.getInt(lastNavigation.latitude));
                        Logger.log(LOG_TAG, "经度=：" + lastNavigation.longitude + " 纬度=：" + lastNavigation.latitude);
                        TcpManager.getInstance().sendRaw(bs);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // The sleep sits outside the inner try, so its InterruptedException reaches
                    // the outer catch and ends the thread.
                    sleep(120000L);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * registerReceivers:(注册地图接收, 电话接收)
     */
    private void registerReceivers() {
        // With a null context neither receiver is registered, which leaves naviMsgReceiver null,
        // so stopWorke also skips unregistering.
        if (context != null) {
            registerNaviMsgReceiver();
            registerPhoneStateReceiver();
        }
    }

    /**
     * registerNaviMsgReceiver:(注册地图接收)
     */
    private void registerNaviMsgReceiver() {
        naviMsgReceiver = new NaviMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Of these three actions NaviMsgReceiver acts on the last two; NAVI_APP_POINT_INFO arrives
        // but is only logged.
        intentFilter.addAction(ACTION_NAVI_APP_POINT_INFO);
        intentFilter.addAction(ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE);
        intentFilter.addAction(ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE_SUC);
        context.registerReceiver(naviMsgReceiver, intentFilter);
    }

    /**
     * registerPhoneStateReceiver:(注册电话接收)
     */
    private void registerPhoneStateReceiver() {
        phoneStateReceiver = new PhoneStateReceiver();
        IntentFilter passIntent = new IntentFilter();
        passIntent.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The outgoing-call action is where PhoneStateReceiver records outgoingNumber, which its
        // OFFHOOK and IDLE branches compare.
        passIntent.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        context.registerReceiver(phoneStateReceiver, passIntent);
    }

    private void onMessage(Result result) {
        Logger.log(LOG_TAG, "gps resCode=: " + result.head.resCode);
        // Only GPS_NAVIGATION is acted on; any other netId is logged by resCode and dropped.
        switch (result.head.netId) {
            case MessageCenter.netId.GPS_NAVIGATION:
                handleNavigation(result);
                break;
            default:
                break;
        }
    }

    private void handleNavigation(Result result) {
        // For example, if reqCode 17 arrives twice, lastRequestId is already "17" and the second
        // copy is logged and ignored. The id is stored only for a successful message with a
        // non-null object, so a failed reqCode can still be handled when it arrives again.
        if (lastRequestId.equals(result.head.reqCode + "")) {
            Logger.log(LOG_TAG, "重复收到导航指令 ID=：" + lastRequestId + " " + result.object);
            return;
        }

        if (result.head.resCode == 0) {
            final Navigation navigation = (Navigation) result.object;
            if (navigation != null) {
                lastRequestId = result.head.reqCode + "";
                // The destination part is isEncrypt,longitude,latitude,address as received. The
                // start part is "true", the device longitude and latitude in degrees from
                // Location, and a fixed placeholder name. The two are joined with ";".
                final String data = navigation.isEncrypt + "," + navigation.longitude + "," +
                        navigation.latitude + "," +
                        navigation.address;
                final Location location = JocApplication.getLocation();
                final String myLocation = "true" + "," + location.getLongitude() + "," +
                        location.getLatitude() + "," +
                        "未知";
                navigationData = myLocation + ";" + data;
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(StrUtils.GPS_NAVI_END_POINT, navigationData);
                // If the GAO_DE_PKG app is installed, it is launched and the route is sent with
                // ACTION_APP_NAVI_ROUTE_PLAN. Otherwise the DAO_TONG app is launched and the route
                // is sent with ACTION_APP_NAVI_ROUTE_PLAN_BMAP.
                if (DeviceHelper.isAppInstalled(context, GAO_DE_PKG)) {
                    DeviceHelper.startAppActivity(context, intent, GAO_DE_PKG, GAO_DE_KLS, "无法打开地图，请确认地图能够正常使用.");
                    // Sent 2000 ms after the launch. The Runnable reads the navigationData field
                    // when it runs, so if NaviMsgReceiver has already sent and emptied it, the
                    // broadcast carries an empty string.
                    JocService.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendGPSRoutePlan(context, navigationData);
                        }
                    }, 2000);
                } else {
                    DeviceHelper.startAppActivity(context, intent, DAO_TONG_PKG, DAO_TONG_KLS, "无法打开地图，请确认地图能够正常使用.");
                    JocService.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendGPSRoutePlanBMap(context, navigationData);
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * sendGPSRoutePlan:(发送导航). <br/>
     *
     * @param context
     * @param data
     */
    public void sendGPSRoutePlan(Context context, String data) {
        // Always logs, but broadcasts only when a context is given; the route string travels in
        // the KEY_DATA extra.
        Logger.log(LOG_TAG, "sendGPRoutePlan Data=: " + data);
        Intent intent = new Intent(ACTION_APP_NAVI_ROUTE_PLAN);
        intent.putExtra(KEY_DATA, data);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * sendGPSNoticeMsg:(发送导航通知消息). <br/>
     *
     * @param context
     * @param data
     */
    public void sendGPSNoticeMsg(Context context, String data) {
        // Same pattern as sendGPSRoutePlan, using the notice action instead.
        Logger.log(LOG_TAG, "sendGPNoticeMsg Data=: " + data);
        Intent intent = new Intent(ACTION_APP_NAVI_NOTICE_MSG);
        intent.putExtra(KEY_DATA, data);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Same pattern, with the action aimed at the DAO_TONG app.
     */
    public void sendGPSRoutePlanBMap(Context context, String data) {
        Logger.log(LOG_TAG, "sendGPRoutePlanBMap Data=: " + data);
        Intent intent = new Intent(ACTION_APP_NAVI_ROUTE_PLAN_BMAP);
        intent.putExtra(KEY_DATA, data);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private void stopLocationUpdates() {
        if (locationThread != null) {
            // The interrupt ends the thread at its sleep. stopped is left as it is;
            // startLocationUpdates resets it.
            locationThread.interrupt();
            locationThread = null;
        }
    }

    /**
     * A single final object per instance, so the remove in stopWorke matches the add in
     * startLocationUpdates.
     */
    private final OnMessageListener messageListener = new OnMessageListener() {
        @Override
        public void onReceived(Result result) {
            onMessage(result);
        }
    };

    /**
     * Counts GPS fixes received since construction; nothing shown resets it.
     */
    int locationUpdateCount = 0;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Logger.log(LOG_TAG, "GPS onProviderEnabled provider=: " + s + " status=: " + i + " Bundle=: " + bundle);
        }

        @Override
        public void onProviderEnabled(String s) {
            Logger.log(LOG_TAG, "GPS onProviderEnabled provider=: " + s);
        }

        @Override
        public void onProviderDisabled(String s) {
            Logger.log(LOG_TAG, "GPS onProviderDisabled provider=: " + s);
        }

        @Override
        public void onLocationChanged(Location location) {
            Logger.log(LOG_TAG, "GPS onLocationChanged location=: " + location);
            ++locationUpdateCount;
            // Stores the fix that LocationThread and handleNavigation later read through
            // JocApplication.getLocation.
            JocApplication.setLocation(location);
        }
    };

    /**
     * Watches calls to the number in JocApplication.getCurCallNumber. When such an outgoing call
     * goes off-hook with a listed call type, it turns the speaker on, and for the navigation type
     * it reopens a map app 5 s later. When the call ends, it restores normal audio, reconnects TCP
     * and resends the location.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {
        /**
         * Set on RINGING and cleared by a new outgoing call, so answering an incoming call never
         * triggers the off-hook handling.
         */
        private boolean incomingFlag = false;
        private String incomingNumber = "";
        private String outgoingNumber = "";

        @Override
        public void onReceive(final Context context, Intent intent) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {// 如果是去电
                incomingFlag = false;
                outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_IDLE: //挂断
                        // Acts only for the tracked outgoing call. Emptying outgoingNumber
                        // afterwards keeps a later IDLE from reconnecting again.
                        if (outgoingNumber != null && outgoingNumber.equals(JocApplication.getCurCallNumber())) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(false);
                            outgoingNumber = "";
                            // Reconnects before sending the location, so the location goes out on
                            // the new connection.
                            TcpManager.getInstance().reconnect();
                            TcpManager.getInstance().sendLocation();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (!incomingFlag && outgoingNumber != null && outgoingNumber.equals(JocApplication.getCurCallNumber())) {
                            int curCallType = JocApplication.getCurCallType();
                            // Any of these nine call types switches the speaker on; any other type
                            // leaves audio as it is.
                            if (curCallType == MessageCenter.netId.GPS_CALL_TYPE_NAVI || curCallType == MessageCenter.netId.GPS_CALL_TYPE_TICKET
                                    || curCallType == MessageCenter.netId.GPS_CALL_TYPE_HOTEL || curCallType == MessageCenter.netId.GPS_CALL_TYPE_FOOD
                                    || curCallType == MessageCenter.netId.GPS_CALL_TYPE_TRAFFIC || curCallType == MessageCenter.netId.GPS_CALL_TYPE_UPKEEP
                                    || curCallType == MessageCenter.netId.GPS_CALL_TYPE_DRIVE || curCallType == MessageCenter.netId.GPS_CALL_TYPE_REPAIR
                                    || curCallType == MessageCenter.netId.GPS_CALL_TYPE_RESCUE) {
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                audioManager.setSpeakerphoneOn(true);
                                Logger.log("GPS", audioManager.isSpeakerphoneOn() + "");
                                if (curCallType == MessageCenter.netId.GPS_CALL_TYPE_NAVI) {
                                    // Setting -1 matches none of the nine types, so a later
                                    // off-hook event for this call changes nothing.
                                    JocApplication.setCurCallType(-1);
                                    final Intent intent1 = new Intent();
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    // Runs 5000 ms later with an intent that has no extras, so the
                                    // map app is only brought forward and gets no route.
                                    JocService.mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DeviceHelper.isAppInstalled(GpsWorker.this.context, GAO_DE_PKG)) {
                                                DeviceHelper.startAppActivity(GpsWorker.this.context, intent1, GAO_DE_PKG, GAO_DE_KLS, "无法打开地图，请确认地图能够正常使用.");
                                            } else {
                                                DeviceHelper.startAppActivity(context, intent1, DAO_TONG_PKG, DAO_TONG_KLS, "无法打开地图，请确认地图能够正常使用.");
                                            }
                                        }
                                    }, 5000);
                                }
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING://来电
                        incomingFlag = true;
                        // The incoming number is only recorded for the log lines below.
                        incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        break;
                }
            }
            Logger.log(LOG_TAG, "Action=: " + intent.getAction());
            Logger.log(LOG_TAG, "PhoneState=: " + tm.getCallState() + " incomingFlag=: " + incomingFlag + " incomingNumber=: " + incomingNumber + " outgoingNumber=: " + outgoingNumber);
        }
    }

    /**
     * ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE resends any pending navigationData by
     * sendGPSRoutePlan and then empties it; ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE_SUC empties it
     * without sending.
     */
    private class NaviMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reData = intent.getStringExtra(KEY_DATA);
            Logger.log(LOG_TAG, "NaviMsgReceiver reData=: " + reData + " getAction=: " + intent.getAction());
            if (intent.getAction().equals(ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE)) {
                if (navigationData != null && !navigationData.equals("")) {
                    sendGPSRoutePlan(GpsWorker.this.context, navigationData);
                    Logger.log(LOG_TAG, "sendBroadcast data=: " + navigationData);
                    // Emptied after sending, so each route is resent at most once through this
                    // path.
                    navigationData = "";
                }
            } else if (intent.getAction().equals(ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE_SUC)) {
                navigationData = "";
            }
        }
    }

    /**
     * 地图关键字
     */
    public static final String DAO_TONG_PKG = "com.nortenex.jocyjt";
    /**
     * Package and activity names passed to DeviceHelper.startAppActivity; GAO_DE_PKG also serves
     * as the installed-app check.
     */
    public static final String DAO_TONG_KLS = "com.nortenex.mobile.ui.NaviActivity";
    public static final String GAO_DE_PKG = "com.mapabc.android";
    public static final String GAO_DE_KLS = "com.mapabc.android.activity.AutoNaviStartActicity";
    /**
     * Extra key used both in the broadcasts sent here and in the one read by NaviMsgReceiver.
     */
    public static final String KEY_DATA = "Data";
    /**
     * 高德地图关键字
     */
    public static final String ACTION_APP_NAVI_ROUTE_PLAN = "APP_NAVI_ROUTE_PLAN";
    /**
     * Only sendGPSNoticeMsg sends this action.
     */
    public static final String ACTION_APP_NAVI_NOTICE_MSG = "APP_NAVI_NOTICE_MSG";
    public static final String ACTION_NAVI_APP_POINT_INFO = "NAVI_APP_POINT_INFO";
    /**
     * 道通地图关键字
     */
    public static final String ACTION_APP_NAVI_ROUTE_PLAN_BMAP = "APP_NAVI_ROUTE_PLAN_BMAP";
    /**
     * Both of these are received actions, handled by NaviMsgReceiver.
     */
    public static final String ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE = "com.nortenex.action.AUTONAVI_BOOTED";
    public static final String ACTION_APP_NAVI_ROUTE_PLAN_BMAP_GAO_DE_SUC = "com.nortenex.action.NAVI_RESPONSE";

    /**
     * 3000 ms later on JocService.mainHandler, passes a fixed hex-encoded packet to handleGpsData
     * of a PacketParser built with null, so the GPS parsing path runs without a network message.
     */
    public void testData(final Context context) {
        JocService.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] test = ByteUtil.hexToBytes("292988002B1DE083373131342E32333435362C32322E32333435362CC7E5BBAAB4F3D1A7C9EEDBDAD1D0BEBFD4BA940D");
                byte[] temps = new byte[test.length * 2];
                System.arraycopy(test, 0, temps, 0, test.length);
                System.arraycopy(test, 0, temps, test.length, test.length);
                new PacketParser(null).handleGpsData(test);
            }
        }, 3000);
    }
}
