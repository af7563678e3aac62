package com.evsarix.net.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsarix.AppHost;
import com.evsarix.JocFWActivity;
import com.evsarix.Messages;
import com.evsarix.R;
import com.evsarix.Replies;
import com.evsarix.StubbedTest;
import com.evsarix.Stubs;
import com.evsarix.common.JocApplication;
import com.evsarix.common.JocService;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.util.DialogAct;
import com.evsarix.model.resources.CallCenterHelper;
import com.evsarix.model.resources.NetHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2, J3, J4's GPS login, J7 over TCP, J13 and J14 against the GPS and OBD stand-ins. */
public class GpsServiceTest extends StubbedTest {

    private static final String PHONE = "13912345678";
    private ServiceController<JocService> service;
    private Messages messages;

    @Before
    public void startService() throws Exception {
        AppHost.setNetworkConnected(true);
        AppHost.grantManifestPermissions();
        JocApplication.savePhoneNumber(AppHost.app(), PHONE);
        JocApplication.setLocation(AppHost.gpsFix(22.5401, 113.9502));
        // Counted before the service starts, so the wait below passes only on a report sent by
        // this service, not on one left over from an earlier test.
        int reports = Stubs.gps.locations(PHONE).size();
        service = Robolectric.buildService(JocService.class).create();
        assertTrue(Replies.until(() -> Stubs.gps.locations(PHONE).size() > reports));
        messages = new Messages();
    }

    @After
    public void stopService() {
        // Dialogs a test leaves open are dismissed, so the next test's ShadowAlertDialog lookups
        // see only its own.
        for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
            shown.dismiss();
        }
        service.destroy();
        // A short real-time pause after destroy lets background threads wind down before the next
        // test starts.
        Replies.idleFor(100);
    }

    private String lastReport() {
        java.util.List<String> all = Stubs.gps.locations(PHONE);
        // Throws if nothing was reported; startService has already waited for at least one report.
        return all.get(all.size() - 1);
    }

    private Intent nextDialog() {
        // Waits until the next started activity is a DialogAct, then takes it off the queue so a
        // later call sees the one after it.
        assertTrue(Replies.until(() -> peekDialog() != null));
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private Intent peekDialog() {
        // Only peeks, so the intent stays queued. Any start that is not a DialogAct gives null,
        // and nextDialog keeps waiting.
        Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && DialogAct.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    private static LinearLayout root(Activity dialog) {
        // The dialog is read by position: the content root's first child is a LinearLayout whose
        // child 0 is the title, child 1 the message and child 2 a row of buttons.
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Button button(Activity dialog, int index) {
        return (Button) ((LinearLayout) root(dialog).getChildAt(2)).getChildAt(index);
    }

    private static String text(Activity dialog, int index) {
        return ((TextView) root(dialog).getChildAt(index)).getText().toString();
    }

    @Test
    public void j2ServiceReportsBeatsReconnectsAndStops() {
        // Whole degrees stay and the fraction becomes minutes: 0.5401 * 60 = 32.406 and 0.9502 *
        // 60 = 57.012, giving 22°32.406' and 113°57.012'.
        assertTrue(lastReport(), lastReport().endsWith(",22°32.406',113°57.012'"));
        int before = Stubs.gps.locations(PHONE).size();
        // Two more reports with no change of position show that the periodic report is running.
        assertTrue("heartbeats", Replies.until(() -> Stubs.gps.locations(PHONE).size() >= before + 2));
        LocationManager device = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).simulateLocation(AppHost.gpsFix(22.5431, 114.0579));
        // The device fix 22.5431, 114.0579 gives 0.5431 * 60 = 32.586 and 0.0579 * 60 = 3.474
        // minutes, so the newest device location is what gets reported.
        assertTrue("device fix", Replies.until(() -> lastReport().endsWith(",22°32.586',114°3.474'")));

        int accepted = Stubs.gps.accepted();
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("reconnected", Replies.until(() -> Stubs.gps.accepted() > accepted));

        service.destroy();
        // Destroying the service removes the 136 listener but leaves the one under 6000
        // registered.
        assertNull(MessageCenter.getInstance().getListeners(136));
        assertNotNull(MessageCenter.getInstance().getListeners(6000));
        Replies.idleFor(500);
        int reports = Stubs.gps.locations(PHONE).size();
        // The first half second lets reports already on their way land. Over the next 3.5 seconds
        // the count must not move, so reporting stopped with the service.
        Replies.idleFor(3500);
        assertEquals(reports, Stubs.gps.locations(PHONE).size());
        shadowOf(device).simulateLocation(AppHost.gpsFix(23.1291, 113.2644));
        shadowOf(Looper.getMainLooper()).idle();
        // The location JocApplication holds stays at the last fix received while the service ran,
        // so location updates stop with the service.
        assertEquals(22.5431, JocApplication.getLocation().getLatitude(), 1e-9);
        // A worker built on its own is started and stopped directly; the only check is that none
        // of these calls throws.
        GpsWorker bare = new GpsWorker(AppHost.app());
        bare.setJavaModel();
        bare.startWorke();
        bare.stopWorke();
        // A new service is created so that the @After destroy has a live one to stop.
        service = Robolectric.buildService(JocService.class).create();
    }

    @Test
    public void j2BootStartsTheService() {
        // Cleared so that getNextStartedService returns the service started by the boot broadcast.
        shadowOf(AppHost.app()).clearStartedServices();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(JocService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void j3LoginElsewhereOpensTheReloginAlert() {
        // Push 141 must open a DialogAct of type 2 with the dialog_alert layout, and the GPS login
        // flag is cleared by then.
        assertTrue(Stubs.gps.push(PHONE, 141, ""));
        Intent alert = nextDialog();
        assertEquals(2, alert.getIntExtra("type", -1));
        assertEquals(R.layout.dialog_alert, alert.getIntExtra("layoutId", 0));
        Activity dialog = Robolectric.buildActivity(DialogAct.class, alert).setup().get();
        assertEquals("登录提醒", text(dialog, 0));
        assertEquals("重登录", button(dialog, 1).getText().toString());
        assertFalse(JocApplication.isGpsLogin());
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // This alert plays below maximum volume, unlike the fault alert in j3FaultAlertSounds.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // Back is consumed and the dialog stays open; here only the first button closes it.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isFinishing());
        button(dialog, 0).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void j3FaultAlertSounds() {
        assertTrue(Stubs.gps.push(PHONE, 142, ""));
        Intent alert = nextDialog();
        assertEquals(3, alert.getIntExtra("type", -1));
        Activity dialog = Robolectric.buildActivity(DialogAct.class, alert).setup().get();
        assertEquals("故障提醒", text(dialog, 0));
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The fault alert raises music volume to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        button(dialog, 1).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void j3FenceAlertConfirmLeadsToThe110Call() {
        assertTrue(Stubs.gps.push(PHONE, 143, ""));
        Intent alert = nextDialog();
        assertEquals(4, alert.getIntExtra("type", -1));
        Activity dialog = Robolectric.buildActivity(DialogAct.class, alert).setup().get();
        assertEquals("安全提醒", text(dialog, 0));
        // The first confirm does not close the dialog but changes the message to one naming 110.
        // The second confirm starts ACTION_CALL to tel:110 and finishes the dialog.
        button(dialog, 1).performClick();
        assertFalse(dialog.isFinishing());
        assertTrue(text(dialog, 1).contains("110"));
        button(dialog, 1).performClick();
        Intent call = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:110", call.getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void j3NavigationTypesShowTheConfirm() {
        // Type 0 is opened directly, with no push, and shows a separate AlertDialog with the
        // content as its message.
        Intent intent = new Intent(AppHost.app(), DialogAct.class).putExtra("type", 0)
                .putExtra("title", "导航").putExtra("content", "去科技园");
        Robolectric.buildActivity(DialogAct.class, intent).setup();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("去科技园", shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void j4GpsLoginIsAnswered() {
        NetHelper.getInstance().register(140, messages);
        try {
            TcpManager.getInstance().loginGpsServer("13800000001");
            assertEquals(0, messages.await(1).head.resCode);
            assertTrue(Stubs.gps.received().contains("140:3912345678:013800000001"));
            // A login that has been answered must not later also report a failure.
            messages.assertNoFailureAfter(15);
        } finally {
            NetHelper.getInstance().unregister(140, messages);
        }
    }

    @Test
    public void j7ControlIsAnsweredAndSilenceTimesOut() {
        NetHelper.getInstance().register(139, messages);
        NetHelper.getInstance().register(138, messages);
        try {
            NetHelper.getInstance().sendCtlToServerGPS(139, 5, 40);
            // The control answer carries 5 back as its object, with result code 0.
            assertEquals(5, messages.await(1).object);
            assertEquals(0, messages.got.get(0).head.resCode);

            NetHelper.getInstance().sendCmdToServerGPS(138);
            Replies.idleFor(1000);
            assertEquals(1, messages.got.size());
            // The timeout runs on the main looper, so advancing it 30 seconds yields a failure
            // with code -1 for netId 138.
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
            assertEquals(-1, messages.await(2).head.resCode);
            assertEquals(138, messages.got.get(1).head.netId);
        } finally {
            NetHelper.getInstance().unregister(139, messages);
            NetHelper.getInstance().unregister(138, messages);
        }
    }

    private Activity screen() {
        return Robolectric.buildActivity(JocFWActivity.class).setup().get();
    }

    @Test
    public void j13OrdinaryTypeDialsAfterTheUpload() {
        Activity screen = screen();
        Replies r = new Replies();
        // Counted before the call, so the check after success shows the call leaves no extra
        // listener under 128.
        int listening = MessageCenter.getInstance().getListeners(128).size();
        new CallCenterHelper(screen).onCalling(9, "4008100009", r);
        // A dialog stays up while the call type is uploaded.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        r.success();
        assertEquals(listening, MessageCenter.getInstance().getListeners(128).size());
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals("tel:4008100009", call.getDataString());
        assertTrue(Stubs.obd.callTypes().contains(PHONE + ":9"));
        assertEquals(9, JocApplication.getCurCallType());
    }

    @Test
    public void j13TypeMinus3DialsAfterThe128Push() {
        Activity screen = screen();
        Replies r = new Replies();
        new CallCenterHelper(screen).onCalling(-3, "4008100008", r);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // For type -3 the dial waits on a server push, so it is awaited in real time rather than
        // checked at once.
        assertTrue(Replies.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals("tel:4008100008", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void j13TypeMinus3PushAfterTheUploadDialsAndSucceeds() {
        Stubs.obd.setCallTypeListener(null);
        try {
            Activity screen = screen();
            Replies r = new Replies();
            int uploads = Stubs.obd.callTypes().size();
            new CallCenterHelper(screen).onCalling(-3, "4008100008", r);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertTrue(Replies.until(() -> Stubs.obd.callTypes().size() > uploads));
            Replies.idleFor(1000);
            assertTrue(Stubs.gps.callTypeUploaded(PHONE));
            assertTrue(Replies.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
            assertEquals("tel:4008100008", shadowOf(screen).getNextStartedActivity().getDataString());
            assertEquals(true, r.success().object);
        } finally {
            Stubs.linkCallTypes();
        }
    }

    @Test
    public void j13ALateUploadResultOfATimedOutCallIsIgnored() {
        AtomicBoolean first = new AtomicBoolean(true);
        // Only the first upload is held for 14 seconds; getAndSet lets every later one through at
        // once.
        Stubs.obd.setCallTypeListener((phone, type) -> {
            if (first.getAndSet(false)) {
                try {
                    Thread.sleep(14000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            Activity screen = screen();
            CallCenterHelper helper = new CallCenterHelper(screen);
            Replies timedOut = new Replies();
            helper.onCalling(9, "4008100001", timedOut);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            // 2 seconds of looper time and 11 of real time pass before the 14-second upload
            // returns, so by then the first call has failed with the timeout message.
            Replies.idleFor(11000);
            assertEquals("操作超时", timedOut.failure().head.resMsg);

            Replies retried = new Replies();
            helper.onCalling(9, "4008100002", retried);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            retried.success();
            assertEquals("tel:4008100002", shadowOf(screen).getNextStartedActivity().getDataString());
            // The first call's Replies still holds just its one failure, so the delayed upload
            // result never reached it.
            assertEquals(1, timedOut.count());
        } finally {
            Stubs.linkCallTypes();
        }
    }

    @Test
    public void j13NoOwnNumberAsksForOne() {
        JocApplication.savePhoneNumber(AppHost.app(), "");
        Activity screen = screen();
        new CallCenterHelper(screen).onCalling(9, "4008100009", new Replies());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请输入本机号码：", shadowOf(ask).getTitle().toString());
        EditText number = (EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0);
        // A 7-digit entry is refused and the saved number stays empty. The full 11-digit number is
        // saved, and the ask dialog is replaced by another.
        number.setText("1391234");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", JocApplication.getPhoneNumber());
        number.setText(PHONE);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PHONE, JocApplication.getPhoneNumber());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() == ask);
    }

    @Test
    public void j13NoNetworkOpensTheSettingsDialog() {
        Activity screen = screen();
        // The network goes down only after the screen is built, so it is onCalling that finds it
        // offline.
        AppHost.setNetworkConnected(false);
        new CallCenterHelper(screen).onCalling(9, "4008100009", new Replies());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无网络，请检查网络设置", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void j13FailedUploadOffersADirectCall() throws Exception {
        Stubs.obd.stop();
        try {
            Activity screen = screen();
            Replies r = new Replies();
            new CallCenterHelper(screen).onCalling(9, "4008100009", r);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            r.failure();
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("连接服务器失败，直接致电客服中心？", shadowOf(offer).getMessage().toString());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("tel:4008100009", shadowOf(screen).getNextStartedActivity().getDataString());
        } finally {
            Stubs.startObd();
        }
    }

    private static int seconds(TextView countdown) {
        // Strips the 秒 suffix and parses the rest. Text in any other form throws, so callers first
        // wait for the digits-plus-suffix form.
        return Integer.parseInt(countdown.getText().toString().replace("秒", ""));
    }

    @Test
    public void j13NoPushWithinTenSecondsOffersADirectCall() throws Exception {
        Stubs.obd.setCallTypeListener(null);
        try {
            Activity screen = screen();
            Replies r = new Replies();
            new CallCenterHelper(screen).onCalling(-3, "4008100008", r);
            TextView countdown = (TextView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
            // The countdown is child 1 of the dialog's view and must tick down before the timeout.
            assertEquals(View.VISIBLE, countdown.getVisibility());
            assertTrue(Replies.until(() -> countdown.getText().toString().matches("\\d+秒")));
            int shown = seconds(countdown);
            assertTrue(Replies.until(() -> seconds(countdown) < shown));
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            // No push arrives for type -3, so after the looper and real-time waits the call fails
            // with the timeout message and a direct call is offered.
            Replies.idleFor(11000);
            assertEquals("操作超时", r.failure().head.resMsg);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("连接服务器失败，直接致电客服中心？", shadowOf(offer).getMessage().toString());
        } finally {
            Stubs.linkCallTypes();
        }
    }

    @Test
    public void j14NavigationOpensTheMapIsAcknowledgedAndBroadcast() {
        PackageInfo map = new PackageInfo();
        map.packageName = "com.mapabc.android";
        // Installing the map package lets the navigation push open it. Broadcasts are cleared so
        // that index 0 below is the first one caused by this push.
        shadowOf(AppHost.app().getPackageManager()).installPackage(map);
        shadowOf(AppHost.app()).clearBroadcastIntents();

        assertTrue(Stubs.gps.push(PHONE, 136, "7;113.95,22.54,科技园"));
        assertTrue(Replies.until(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null));
        Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.mapabc.android.activity.AutoNaviStartActicity", open.getComponent().getClassName());
        String route = open.getStringExtra("gps_navi_end_point");
        assertEquals("true,113.9502,22.5401,未知;true,113.95,22.54,科技园", route);
        assertTrue(Replies.until(() -> Stubs.gps.received().contains("136:3912345678:7")));

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent plan = shadowOf(AppHost.app()).getBroadcastIntents().get(0);
        assertEquals("APP_NAVI_ROUTE_PLAN", plan.getAction());
        assertEquals(route, plan.getStringExtra("Data"));

        AppHost.app().sendBroadcast(new Intent("com.nortenex.action.AUTONAVI_BOOTED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 holds the AUTONAVI_BOOTED intent sent here, so index 2 is the route sent again
        // in answer to it.
        assertEquals(route, shadowOf(AppHost.app()).getBroadcastIntents().get(2).getStringExtra("Data"));

        assertTrue(Stubs.gps.push(PHONE, 136, "7;113.95,22.54,科技园"));
        Replies.idleFor(1000);
        // The same push a second time opens no activity.
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
    }

    @Test
    public void j14ServiceCallsUseTheSpeakerAndReportAfterHangUp() {
        JocApplication.setCurCallType(8);
        JocApplication.setCurCallNumber("4008100008");
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        AppHost.app().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL")
                .putExtra("android.intent.extra.PHONE_NUMBER", "4008100008"));
        // An outgoing call to the current service number going off-hook turns the speaker on.
        // Returning to idle turns it off and sends a fresh location report.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());

        int reports = Stubs.gps.locations(PHONE).size();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(Replies.until(() -> Stubs.gps.locations(PHONE).size() > reports));
        // The service instance is still there after the call.
        assertNotNull(service.get());
    }
}
