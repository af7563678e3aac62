package com.evsarix;

import com.evsarix.common.config.ServerConfig;

import gps.GpsStub;
import obd.ObdStub;

/**
 * Starts the stand-ins from stubs/ on this machine and points the GPS port at the GPS stand-in.
 */
public final class Stubs {

    public static ObdStub obd;
    public static GpsStub gps;

    private Stubs() {
    }

    public static void startAll() throws Exception {
        gps = new GpsStub().start(AppHost.LOCAL);
        ServerConfig.udpPort = gps.getPort();
        startObd();
    }

    /** The OBD stand-in, telling the GPS stand-in of call-type uploads. */
    public static void startObd() throws Exception {
        obd = new ObdStub().start(AppHost.LOCAL);
        obd.setCallTypeListener(new ObdStub.CallTypeListener() {
            @Override
            public void onCallType(String phoneNumber, int type) {
                gps.callTypeUploaded(phoneNumber);
            }
        });
    }

    public static void stopAll() throws Exception {
        obd.stop();
        gps.stop();
    }
}
