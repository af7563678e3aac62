/*
 * Holds the four stub servers in static fields shared by the whole run. startAll starts each one
 * on the loopback and writes its chosen port or URL into ServerConfig. It starts the OBD stub last
 * and links that stub's call-type uploads to the GPS stub; stopAll stops all four.
 */
package com.evsarix;

import com.evsarix.common.config.ServerConfig;

import gps.GpsStub;
import im.ImStub;
import obd.ObdStub;
import web.WebStub;

/**
 * Starts the stand-ins from stubs/ on this machine and points the GPS and IM ports and the web
 * API's address at them.
 */
public final class Stubs {

    public static ObdStub obd;
    public static GpsStub gps;
    public static WebStub web;
    public static ImStub im;

    private Stubs() {
    }

    public static void startAll() throws Exception {
        gps = new GpsStub().start(AppHost.LOCAL);
        ServerConfig.udpPort = gps.getPort();
        web = new WebStub().start(AppHost.LOCAL);
        ServerConfig.webUrl = web.url();
        // The IM stub is given the web stub, so web must be started first.
        im = new ImStub(web).start(AppHost.LOCAL);
        ServerConfig.tcpPort = im.getPort();
        startObd();
    }

    /** The OBD stand-in, telling the GPS stand-in of call-type uploads. */
    public static void startObd() throws Exception {
        obd = new ObdStub().start(AppHost.LOCAL);
        linkCallTypes();
    }

    /** Call-type uploads taken by the OBD stand-in reach the GPS stand-in. */
    public static void linkCallTypes() {
        // Only the phone number is passed on to the GPS stub; the uploaded type is not used.
        obd.setCallTypeListener(new ObdStub.CallTypeListener() {
            @Override
            public void onCallType(String phoneNumber, int type) {
                gps.callTypeUploaded(phoneNumber);
            }
        });
    }

    public static void stopAll() throws Exception {
        // startAll must have run first, or these static fields are still null.
        obd.stop();
        gps.stop();
        web.stop();
        im.stop();
    }
}
