/*
 * Exercises the helpers offered to the app's screens against Robolectric shadows. It covers string
 * and number conversion in ToolsUtil, GPS toggling through a settings broadcast, dialing, opening
 * another installed app, the no-network dialog, and storing objects in preferences. Each test
 * drives a helper and then reads what the shadows recorded, such as broadcasts, started activities
 * or the latest dialog.
 */
package com.evsarix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.evsarix.AppHost;
import com.evsarix.HostedTest;
import com.evsarix.JocFWActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J22: the helpers offered to the app's screens. */
public class HelpersTest extends HostedTest {

    @Test
    public void verifyCodesAndNumberParsing() {
        String code = ToolsUtil.getVerifyCodes(6);
        // Codes are upper-case letters and digits of the requested length; a length of 0 yields an
        // empty string.
        assertTrue(code, code.matches("[A-Z0-9]{6}"));
        assertEquals("", ToolsUtil.getVerifyCodes(0));
        // getInt turns "12.9" into 12 and keeps "-7", yet gives 0 for "-1.5".
        assertEquals(12, ToolsUtil.getInt("12.9"));
        assertEquals(-7, ToolsUtil.getInt("-7"));
        assertEquals(0, ToolsUtil.getInt("-1.5"));
        // getData gives two decimals as text; null and NaN both come out as "0".
        assertEquals("3.14", ToolsUtil.getData(3.14159));
        assertEquals("0", ToolsUtil.getData(null));
        assertEquals("0", ToolsUtil.getData(Double.NaN));
        // "113.123456" becomes 11312345, five decimal places kept as an integer; text that is not
        // a number gives 0.
        assertEquals(11312345, ToolsUtil.strGPS2Int("113.123456"));
        assertEquals(0, ToolsUtil.strGPS2Int("east"));
    }

    @Test
    public void gpsIsToggledOnlyWhenItsStateDiffers() {
        // With gps already among the allowed providers, openGPS sends no broadcast.
        Settings.Secure.putString(AppHost.app().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        ToolsUtil.openGPS(AppHost.app());
        assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().isEmpty());

        ToolsUtil.closeGPS(AppHost.app());
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        // closeGPS toggles the provider by broadcasting to the settings widget provider with data
        // "custom:3".
        assertEquals("com.android.settings.widget.SettingsAppWidgetProvider",
                sent.get(0).getComponent().getClassName());
        assertEquals("custom:3", sent.get(0).getDataString());

        // Once gps is absent, closeGPS sends nothing further; the recorded broadcasts accumulate,
        // so the count stays at 1.
        Settings.Secure.putString(AppHost.app().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        ToolsUtil.closeGPS(AppHost.app());
        assertEquals(1, shadowOf(AppHost.app()).getBroadcastIntents().size());
    }

    @Test
    public void callDialsTheNumber() {
        DeviceHelper.callPhone(AppHost.app(), "110");
        Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:110", call.getDataString());
    }

    @Test
    public void openingAnAppNeedsItInstalledElseShowsTheTip() {
        // With the package not installed, a DialogAct is started with type 0 and the given tip as
        // its content.
        DeviceHelper.startAppComponent(AppHost.app(), "com.nortenex.jocyjt",
                "com.nortenex.mobile.ui.NaviActivity", "no map");
        Intent tip = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(DialogAct.class.getName(), tip.getComponent().getClassName());
        assertEquals(0, tip.getIntExtra("type", -1));
        assertEquals("no map", tip.getStringExtra("content"));

        PackageInfo map = new PackageInfo();
        map.packageName = "com.nortenex.jocyjt";
        // Once the shadow package manager lists the package, the same call starts the named
        // component with ACTION_VIEW.
        shadowOf(AppHost.app().getPackageManager()).installPackage(map);
        DeviceHelper.startAppComponent(AppHost.app(), "com.nortenex.jocyjt",
                "com.nortenex.mobile.ui.NaviActivity", "no map");
        Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.nortenex.mobile.ui.NaviActivity", open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }

    @Test
    public void noNetworkShowsTheSettingsDialog() {
        Activity screen = Robolectric.buildActivity(JocFWActivity.class).setup().get();
        // promptIfNoNetwork returns true when it shows the dialog.
        AppHost.setNetworkConnected(false);
        assertTrue(DeviceHelper.getInstance().promptIfNoNetwork(screen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts the wireless settings for a result from the screen; the
        // looper is idled first so the click's work runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        AppHost.setNetworkConnected(true);
        // With the network back, promptIfNoNetwork returns false and shows nothing.
        assertFalse(DeviceHelper.getInstance().promptIfNoNetwork(screen));
    }

    @Test
    public void objectsAreStoredAndLoadedFromPreferences() {
        ArrayList<String> saved = new ArrayList<String>();
        saved.add("one");
        PreferenceHelper.saveObject(AppHost.app(), "list", saved);
        // A serializable list comes back equal to what was saved.
        assertEquals(saved, PreferenceHelper.loadObject(AppHost.app(), "list"));

        // Loading a plain Object saved the same way gives null, as does loading a key that was
        // never saved.
        PreferenceHelper.saveObject(AppHost.app(), "thing", new Object());
        assertNull(PreferenceHelper.loadObject(AppHost.app(), "thing"));
        assertNull(PreferenceHelper.loadObject(AppHost.app(), "missing"));
    }
}
