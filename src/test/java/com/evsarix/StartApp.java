/*
 * Runs the app in Robolectric as a long-running session rather than a check. Class setup sends
 * logs to standard output, turns on debug, points the addresses at the loopback, starts all stub
 * servers and opens the GPS stub's console. The single test then connects the network, grants
 * permissions, sets up the main activity and creates the service the app asked to start. It feeds
 * one GPS fix, keeps the main looper running for start.seconds, and then destroys the service and
 * stops the stubs.
 */
package com.evsarix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evsarix.common.JocApplication;
import com.evsarix.common.JocService;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: plays the phone's part under Robolectric, and gives the device one GPS
 * fix once the service runs. Run by the README's start command; -Dstart.seconds sets how long the
 * main looper runs (default 20), -Dgps.console the port where lines for the GPS stand-in are typed
 * (default 5099).
 */
@RunWith(HostRunner.class)
public class StartApp {

    @BeforeClass
    public static void host() throws Exception {
        ShadowLog.stream = System.out;
        JocApplication.setDebug(true);
        // This runs in @BeforeClass so the addresses are set before Robolectric creates the
        // Application.
        AppHost.pointAtThisMachine();
        Stubs.startAll();
        int console = Integer.getInteger("gps.console", 5099);
        Stubs.gps.startConsole(AppHost.LOCAL, console);
        System.out.println("StartApp: GPS stand-in console on " + AppHost.LOCAL + ":" + console);
    }

    @Test
    public void run() throws Exception {
        AppHost.setNetworkConnected(true);
        AppHost.grantManifestPermissions();
        Robolectric.buildActivity(JocFWActivity.class).setup();
        // Robolectric records startService calls without running them, so the recorded Intent is
        // used to build the service, and create() runs its onCreate.
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        ServiceController<JocService> jocService = Robolectric.buildService(JocService.class, service).create();
        System.out.println("StartApp: created " + jocService.get() + " for " + service);
        Location fix = AppHost.gpsFix(22.5431, 114.0579);
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        System.out.println("StartApp: device GPS fix " + fix.getLatitude() + "," + fix.getLongitude());

        long seconds = Long.getLong("start.seconds", 20);
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        // Each pass sleeps 100 ms of real time and then advances the looper clock by 100 ms,
        // keeping posted delays roughly in step with traffic from the stubs.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        jocService.destroy();
        Stubs.stopAll();
        System.out.println("StartApp: done after " + seconds + " s");
    }
}
