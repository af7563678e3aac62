/*
 * Checks the app's start with no OBD server listening. Each test seeds telephony values and stored
 * preferences, then imitates a fresh process by clearing JocApplication's static phoneNumberList
 * through reflection and rerunning onCreate. Together the tests cover which phone number wins, how
 * the IMEI is shortened, that JocService is started, and what syncPhoneNumber returns from a
 * stored list or from nothing at all.
 */
package com.evsarix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evsarix.AppHost;
import com.evsarix.HostedTest;
import com.evsarix.JocFWActivity;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.PreferenceHelper;
import com.nortenex.obd.vo.ServicePhoneInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the app's start. No OBD server listens here. */
public class JocApplicationTest extends HostedTest {

    private static PreferenceHelper prefs() {
        // Uses the same file name and private mode for every call, so values put in one test step
        // are read back by the later ones.
        return new PreferenceHelper(AppHost.app(), "joc.pref", Context.MODE_PRIVATE);
    }

    private static void restartApp() throws Exception {
        // A new process starts with no list in memory.
        Field list = JocApplication.class.getDeclaredField("phoneNumberList");
        list.setAccessible(true);
        list.set(null, null);
        ((JocApplication) AppHost.app()).onCreate();
    }

    @Test
    public void startReadsDeviceFallsBackToStoredNumberAndStartsService() throws Exception {
        TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("861234567890123");
        prefs().putString("phone.number", "13912345678");
        // Cleared so that getNextStartedService returns the start made by this restart, not one
        // left over from application creation.
        shadowOf(AppHost.app()).clearStartedServices();

        restartApp();

        // Only the last eight characters of the device id are kept: "861234567890123" becomes
        // "67890123".
        assertEquals("67890123", JocApplication.getIMEI());
        // With no line number set on the device, the number stored in preferences is used.
        assertEquals("13912345678", JocApplication.getPhoneNumber());
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(JocService.class.getName(), started.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(JocFWActivity.class).setup().get();
        assertNotNull(main.getWindow());
    }

    @Test
    public void deviceNumberWinsAndKeepsItsLastElevenDigits() throws Exception {
        TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+8613800138000");
        prefs().putString("phone.number", "13912345678");

        restartApp();

        // The device's "+8613800138000" keeps its last eleven digits, "13800138000", which wins
        // over the stored number and also overwrites it.
        assertEquals("13800138000", JocApplication.getPhoneNumber());
        assertEquals("13800138000", prefs().getString("phone.number", ""));
        // With no device id set in this test, the IMEI comes out as eight zeros.
        assertEquals("00000000", JocApplication.getIMEI());
    }

    @Test
    public void failedSyncLeavesTheStoredListToFillTheCallList() throws Exception {
        ServicePhoneInfo rescue = new ServicePhoneInfo();
        rescue.setType(8);
        rescue.setSimcard("4008123123");
        ArrayList<ServicePhoneInfo> stored = new ArrayList<ServicePhoneInfo>();
        stored.add(rescue);
        // The list is stored as the hex string of its serialized bytes.
        prefs().putString("phone.number.list", ByteUtil.bytesToHexString(ByteUtil.serialize(stored)));

        restartApp();
        // The sleep lets the refused call fail on its thread before the looper runs whatever that
        // failure posted.
        Thread.sleep(1500); // the refused Hessian call fails on a pool thread
        shadowOf(Looper.getMainLooper()).idle();
        Object list = JocApplication.syncPhoneNumber(AppHost.app());

        assertNotNull(list);
        // The type-8 entry from the stored list reaches JocData's call list even though the sync
        // failed.
        assertEquals("4008123123", AppHost.callNumber(8));
    }

    @Test
    public void nothingStoredAndNoServerGivesNoList() throws Exception {
        restartApp();
        // With neither a stored list nor a server, syncPhoneNumber returns null.
        assertNull(JocApplication.syncPhoneNumber(AppHost.app()));
    }
}
