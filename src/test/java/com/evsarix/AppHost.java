/*
 * Test-side helpers that play the phone Robolectric emulates. They point the app's server address
 * fields at the loopback address, switch the emulated active network on or off, grant the
 * manifest's requested permissions, build GPS fixes and look up numbers in JocData's call list.
 * pointAtThisMachine must run before the Application is created; the other helpers act on the
 * running Robolectric application returned by app().
 */
package com.evsarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsarix.common.JocApplication;
import com.evsarix.common.config.ServerConfig;
import com.evsarix.common.util.JocData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that a phone would play: address settings, network and install-time
 * permissions. Used by StartApp and the tests.
 */
public final class AppHost {

    public static final String LOCAL = "127.0.0.1";

    private AppHost() {
    }

    /** Must run before the Application is created (a @BeforeClass does). */
    public static void pointAtThisMachine() {
        // Both the JocApplication GPS address and the ServerConfig address are set, so the GPS
        // link and the other server links all reach the loopback.
        JocApplication.setCurGpsServerIp(LOCAL);
        ServerConfig.serverIp = LOCAL;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected yields a Wi-Fi NetworkInfo in the CONNECTED state; disconnected sets no active
        // network at all (null), which is how ConnectivityManager reports being offline.
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Grants what the manifest asks for, as an install with a target below 23 does. */
    public static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS);
        // The list comes from the installed package's info, so whatever the manifest requests is
        // granted, with no prompt.
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /** A GPS fix of the device at this position, taken now. */
    public static Location gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The number JocData's call list holds for a call type. */
    public static String callNumber(int callType) {
        // Returns the number of the first entry with a matching type, or null if none matches; for
        // example, callNumber(8) gives "4008123123" once a stored list holding a type-8 entry has
        // filled the call list.
        for (JocData.CallInfo info : JocData.getCallInfoList()) {
            if (info.callType == callType) {
                return info.callNumber;
            }
        }
        return null;
    }
}
