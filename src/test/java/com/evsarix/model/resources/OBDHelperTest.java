/*
 * Drives OBDHelper's static calls, RealTimeOBD and StatisticsOBD against an ObdStub that is
 * started once for the class and reset before each test. Every call reports through a Replies
 * object, and the test reads the outcome with success(), failure(), await or count. Login state is
 * shared through JocApplication statics: the GPS login flags, the cached VehicleInfo and the
 * stored phone number. freshState clears these so each test starts logged out. Most calls are
 * gated on that state, so tests call login() first. Inside a test the steps run in order, because
 * later asserts see stub data that earlier calls changed.
 */
package com.evsarix.model.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsarix.AppHost;
import com.evsarix.HostedTest;
import com.evsarix.Replies;
import com.evsarix.common.JocApplication;
import com.evsarix.common.util.PreferenceHelper;
import com.evsarix.model.Result;
import com.evsarix.net.tcp.TcpManager;
import com.nortenex.obd.vo.ControlInfo;
import com.nortenex.obd.vo.FaultInfo;
import com.nortenex.obd.vo.FeedbackInfo;
import com.nortenex.obd.vo.FeedbackReplyInfo;
import com.nortenex.obd.vo.GPSInfo;
import com.nortenex.obd.vo.InsureInfo;
import com.nortenex.obd.vo.PushInfo;
import com.nortenex.obd.vo.ServiceInfo;
import com.nortenex.obd.vo.ServiceType;
import com.nortenex.obd.vo.StatisticsInfo;
import com.nortenex.obd.vo.TravelInfo;
import com.nortenex.obd.vo.VehicleInfo;

import java.util.Arrays;
import java.util.List;

import obd.ObdStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J1's sync and J4 to J12 through OBDHelper, RealTimeOBD and StatisticsOBD, against ObdStub. */
public class OBDHelperTest extends HostedTest {

    /**
     * PLATE, PASSWORD and SIM must name one vehicle in the stub's data. A login with PLATE and
     * PASSWORD returns a VehicleInfo whose simcard is SIM.
     */
    private static final String PLATE = "粤B12345";
    private static final String PASSWORD = "123456";
    private static final String SIM = "13800000001";
    /**
     * The stub instance is shared by every test in the class.
     */
    private static ObdStub obd;

    @BeforeClass
    public static void startObd() throws Exception {
        // start returns the stub itself, so it can be assigned in one step.
        obd = new ObdStub().start(AppHost.LOCAL);
    }

    @AfterClass
    public static void stopObd() {
        obd.stop();
    }

    @Before
    public void freshState() {
        // Resetting the stub undoes the previous test's edits. Without it, j5's password change
        // would leave later logins with PASSWORD failing.
        obd.reset();
        // Clearing the flag and the cached vehicle makes gated calls fail until a test logs in.
        JocApplication.setGpsLogin(false);
        JocApplication.setVehicleInfo(null);
        // This stored phone number is what a login reports to the stub, as recordedLogin later
        // checks.
        JocApplication.savePhoneNumber(AppHost.app(), "13912345678");
    }

    /**
     * Logs in with the stub's valid credentials and returns the VehicleInfo from the success
     * reply. It also sets the login flags and the cache as side effects.
     */
    private static VehicleInfo login() {
        Replies r = new Replies();
        OBDHelper.validUser(PLATE, PASSWORD, r);
        return (VehicleInfo) r.success().object;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Replies r) {
        return (List<T>) r.success().object;
    }

    @Test
    public void j1ServicePhonesFillTheCallListAndAreStored() {
        // The request finishes asynchronously, so the test polls the stored list every 20 ms for
        // up to 10 seconds before asserting. callNumber then reads entries 9 and 8 from the stored
        // list.
        JocApplication.requestServerPhoneNumber(AppHost.app());
        PreferenceHelper prefs = new PreferenceHelper(AppHost.app(), "joc.pref", Context.MODE_PRIVATE);
        long end = System.currentTimeMillis() + 10000;
        while (prefs.getString("phone.number.list", "").isEmpty() && System.currentTimeMillis() < end) {
            Replies.idleFor(20);
        }
        assertFalse(prefs.getString("phone.number.list", "").isEmpty());
        assertEquals("4008100009", AppHost.callNumber(9));
        assertEquals("4008100008", AppHost.callNumber(8));
    }

    @Test
    public void j4ValidUserLogsInCachesTheVehicleAndRecordsTheLogin() {
        // A successful validUser sets both the GPS flag and the GPS TCP flag. It caches the very
        // instance that the reply carries.
        VehicleInfo vehicle = login();
        assertEquals(SIM, vehicle.getSimcard());
        assertTrue(JocApplication.isGpsLogin());
        assertTrue(JocApplication.isGpsTcpLogin());
        assertSame(vehicle, JocApplication.getVehicleInfo());
        assertEquals("13912345678", recordedLogin("D1001"));
    }

    /** The phone that the OBD stand-in recorded as the driver's last login, waited for. */
    private static String recordedLogin(String driverId) {
        // The stub records logins asynchronously, so the test waits until one appears. It then
        // reads the same value that the wait saw.
        Replies.until(() -> obd.lastLogin(driverId) != null);
        return obd.lastLogin(driverId);
    }

    @Test
    public void j4WrongPasswordFailsAndStaysLoggedOut() {
        Replies r = new Replies();
        // A rejected password gives resCode -1 with the stub's message. It leaves neither the
        // login flag nor a cached vehicle behind.
        OBDHelper.validUser(PLATE, "wrong", r);
        Result failure = r.failure();
        assertEquals(-1, failure.head.resCode);
        assertEquals("请检查验证信息", failure.head.resMsg);
        assertFalse(JocApplication.isGpsLogin());
        assertNull(JocApplication.getVehicleInfo());
    }

    @Test
    public void j4CheckScanHasThreeOutcomes() {
        TcpManager.getInstance().connect();
        Replies ok = new Replies();
        // A matching driver and VIN give code 0 and have the same effect as a login, after which a
        // gated call succeeds. The second case gives code 1 and still carries the vehicle. A
        // mismatched driver and VIN give -1.
        OBDHelper.checkScan("D1001", "VIN0000000000001", ok);
        assertEquals(0, ok.success().head.resCode);
        assertEquals(SIM, JocApplication.getVehicleInfo().getSimcard());
        assertTrue(JocApplication.isGpsLogin());
        assertEquals("13912345678", recordedLogin("D1001"));
        Replies gated = new Replies();
        OBDHelper.getVehicleInfo(PLATE, PASSWORD, gated);
        assertEquals(SIM, ((VehicleInfo) gated.success().object).getSimcard());

        Replies noPassword = new Replies();
        OBDHelper.checkScan("D1002", "VIN0000000000002", noPassword);
        Result one = noPassword.failure();
        assertEquals(1, one.head.resCode);
        assertEquals("13800000002", ((VehicleInfo) one.object).getSimcard());

        Replies unknown = new Replies();
        OBDHelper.checkScan("D1001", "VIN0000000000002", unknown);
        assertEquals(-1, unknown.failure().head.resCode);
    }

    @Test
    public void j4VerifyCodesComeFromTheServer() {
        Replies r = new Replies();
        OBDHelper.getVerifyCodes("13912345678", r);
        // The verify code is expected to be exactly six digits.
        assertTrue(((String) r.success().object).matches("\\d{6}"));
    }

    @Test
    public void loginGatedCallsFailWith99999BeforeLogin() {
        Replies r = new Replies();
        // No login has happened, so the gate answers with resCode 99999 before any request to the
        // stub.
        OBDHelper.getVehicleInfo(PLATE, PASSWORD, r);
        assertEquals(99999, r.failure().head.resCode);
    }

    @Test
    public void j5VehicleAccount() {
        // The steps depend on each other. After updatePassword, getVehicleInfo and updateLoginName
        // must use "654321", and the cached vehicle holds the new password and login name. The AFS
        // password goes from "8888" to "1234", so checking "8888" again fails with -1.
        login();
        VehicleInfo form = new VehicleInfo();
        form.setSimcard(SIM);
        form.setDriverId("D2002");
        Replies edit = new Replies();
        OBDHelper.editVehicleInfo(form, edit);
        assertEquals(Boolean.TRUE, edit.success().object);

        Replies password = new Replies();
        OBDHelper.updatePassword(PLATE, PASSWORD, "654321", password);
        password.success();
        assertEquals("654321", JocApplication.getVehicleInfo().getPassword());

        Replies info = new Replies();
        OBDHelper.getVehicleInfo(PLATE, "654321", info);
        assertEquals("D2002", ((VehicleInfo) info.success().object).getDriverId());

        Replies name = new Replies();
        OBDHelper.updateLoginName("zhang", "zhang2", "654321", name);
        name.success();
        assertEquals("zhang2", JocApplication.getVehicleInfo().getLoginName());

        Replies afs = new Replies();
        OBDHelper.validAFSPass(SIM, "8888", afs);
        afs.success();
        Replies afsChange = new Replies();
        OBDHelper.updateAFSPassword("zhang2", "8888", "1234", afsChange);
        afsChange.success();
        Replies afsOld = new Replies();
        OBDHelper.validAFSPass(SIM, "8888", afsOld);
        assertEquals(-1, afsOld.failure().head.resCode);
    }

    @Test
    public void aNullReplyIsAFailure() {
        login();
        Replies r = new Replies();
        // After a login, a wrong password means the stub answers with no vehicle. The helper turns
        // that null into a -1 failure with its own message.
        OBDHelper.getVehicleInfo(PLATE, "wrong", r);
        Result failure = r.failure();
        assertEquals(-1, failure.head.resCode);
        assertEquals("没有该车辆信息", failure.head.resMsg);
    }

    @Test
    public void j6VehicleRecords() {
        login();
        Replies stats = new Replies();
        // The stub's data for that day holds two statistics rows, and the first has travel id T2.
        OBDHelper.getStatisticsInfo(SIM, "2026-12-15", "1", stats);
        List<StatisticsInfo> day = list(stats);
        assertEquals(2, day.size());
        assertEquals("T2", day.get(0).getTravelId());

        Replies history = new Replies();
        OBDHelper.getVehicleHistory(SIM, "2026-12-15 00:00:00", "2026-12-15 12:00:00", "1", history);
        List<GPSInfo> positions = list(history);
        assertEquals(2, positions.size());

        Replies faults = new Replies();
        OBDHelper.getVehicleFaultCode(SIM, "0", faults);
        assertEquals("P0301", OBDHelperTest.<FaultInfo>list(faults).get(0).getCode());

        ServiceInfo service = new ServiceInfo();
        service.setSimcard(SIM);
        service.setContent("更换刹车片");
        Replies added = new Replies();
        // editServiceInfo with a new record adds it, so the service list grows from the stub's one
        // entry to two. Its first entry is then deleted.
        OBDHelper.editServiceInfo(service, added);
        added.success();
        Replies services = new Replies();
        OBDHelper.getVehicleService(SIM, "0", services);
        List<ServiceInfo> all = list(services);
        assertEquals(2, all.size());
        Replies deleted = new Replies();
        OBDHelper.deleteServiceInfo(all.get(0), deleted);
        deleted.success();

        InsureInfo insure = new InsureInfo();
        insure.setSimcard(SIM);
        insure.setId("I1");
        insure.setEndDate("2028-06-30");
        Replies insured = new Replies();
        OBDHelper.editInsureInfo(insure, insured);
        insured.success();
        Replies insures = new Replies();
        OBDHelper.getVehicleInsure(SIM, "0", insures);
        assertEquals("2028-06-30", OBDHelperTest.<InsureInfo>list(insures).get(0).getEndDate());

        Replies travel = new Replies();
        // The trips in the window are counted, and their miles sum to 49.2 within 0.001. The trip
        // deletion uses the same window. A wider window starting the day before then finds only
        // one trip, so the delete touched only its own window.
        OBDHelper.getTravelInfo(SIM, "2026-12-15 00:00:00", "2026-12-15 23:59:59", "0", travel);
        TravelInfo trips = (TravelInfo) travel.success().object;
        assertEquals(2, trips.getTravelCount());
        assertEquals(49.2, trips.getTotalMiles(), 0.001);
        Replies removed = new Replies();
        OBDHelper.deleteTravelInfo(SIM, "2026-12-15 00:00:00", "2026-12-15 23:59:59", "0", removed);
        removed.success();
        Replies after = new Replies();
        OBDHelper.getTravelInfo(SIM, "2026-12-14 00:00:00", "2026-12-15 23:59:59", "0", after);
        assertEquals(1, ((TravelInfo) after.success().object).getTravelCount());
    }

    @Test
    public void j7CommandsAreSentAndListed() {
        login();
        Replies sent = new Replies();
        // The command just sent comes back first in the control list, with the same type and code.
        OBDHelper.sendCommand(SIM, "open", 1, sent);
        sent.success();
        Replies controls = new Replies();
        OBDHelper.getControlInfo(SIM, controls);
        List<ControlInfo> done = list(controls);
        assertEquals("open", done.get(0).getType());
        assertEquals(1, done.get(0).getCode());
    }

    @Test
    public void j8EnclosureRadiusBothOverloads() {
        login();
        Replies set = new Replies();
        // The SIM overload relies on the cached login from login().
        OBDHelper.setEnclosureRadius(SIM, 800L, set);
        set.success();
        Replies sync = new Replies();
        OBDHelper.syncEnclosureRadius(SIM, sync);
        // The reply object must be a Long: assertEquals(Object, Object) compares 800L to a Long,
        // so an Integer 800 would not match.
        assertEquals(800L, sync.success().object);

        // With the cache cleared, the plate-and-password overload looks the vehicle up itself and
        // caches it again, as asserted below.
        JocApplication.setVehicleInfo(null);
        Replies setByPlate = new Replies();
        OBDHelper.setEnclosureRadius(PLATE, PASSWORD, 900L, setByPlate);
        setByPlate.success();
        assertEquals(SIM, JocApplication.getVehicleInfo().getSimcard());
        Replies syncByPlate = new Replies();
        OBDHelper.syncEnclosureRadius(PLATE, PASSWORD, syncByPlate);
        assertEquals(900L, syncByPlate.success().object);

        Replies unknown = new Replies();
        // An unknown SIM fails with the helper's fixed message rather than an exception.
        OBDHelper.syncEnclosureRadius("nobody", unknown);
        assertEquals("同步电子围栏半径失败", unknown.failure().head.resMsg);
    }

    @Test
    public void j9Feedback() {
        login();
        FeedbackInfo feedback = new FeedbackInfo();
        feedback.setUserId("zhang");
        feedback.setContent("语音太小");
        Replies added = new Replies();
        // The user's feedback list holds the stub's entry plus the one just added, making two.
        OBDHelper.addFeedback(feedback, added);
        added.success();
        Replies mine = new Replies();
        OBDHelper.getFeedbackInfoList("zhang", PASSWORD, mine);
        assertEquals(2, OBDHelperTest.<FeedbackInfo>list(mine).size());
        Replies replies = new Replies();
        OBDHelper.getFeedbackReplyInfoList("F1", replies);
        assertEquals("已转交地图组", OBDHelperTest.<FeedbackReplyInfo>list(replies).get(0).getContent());
    }

    @Test
    public void j10ReferenceListsAreSavedThenAnsweredFromTheStoredCopyFirst() {
        login();
        Replies first = new Replies();
        // These first calls fetch the reference lists from the stub and store them.
        OBDHelper.getServiceTypeList(first);
        assertEquals("保养", OBDHelperTest.<ServiceType>list(first).get(0).getName());
        Replies companies = new Replies();
        OBDHelper.getInsureCompanyList(companies);
        assertEquals(2, list(companies).size());
        Replies types = new Replies();
        OBDHelper.getInsureTypeList(types);
        assertEquals(2, list(types).size());

        // A repeat request answers twice: once from the stored copy and once from the server.
        // await(2) waits for both, and the two answers are distinct list objects with two entries
        // each.
        Replies again = new Replies();
        OBDHelper.getServiceTypeList(again);
        again.await(2);
        assertEquals(2, again.successes.size());
        assertFalse(again.successes.get(0).object == again.successes.get(1).object);
        assertEquals(2, ((List<?>) again.successes.get(0).object).size());
    }

    @Test
    public void j11PushMessages() {
        login();
        Replies system = new Replies();
        OBDHelper.getPushInfoList(SIM, true, system);
        List<PushInfo> pushes = list(system);
        assertEquals("P1", pushes.get(0).getId());
        Replies read = new Replies();
        // Marking P1 with state 1 shows up as state 1 in the next system push list.
        OBDHelper.updatePushState(SIM, 1, Arrays.asList("P1"), read);
        read.success();
        Replies after = new Replies();
        OBDHelper.getPushInfoList(SIM, true, after);
        assertEquals(1, OBDHelperTest.<PushInfo>list(after).get(0).getState());
    }

    @Test
    public void j12LiveDataIsPolledUntilUnregistered() {
        login();
        RealTimeOBD live = new RealTimeOBD();
        Replies r = new Replies();
        // The first success carries the RealTimeOBD itself, with its fields already filled from
        // the stub's live data.
        live.register("", "", r);
        assertSame(live, r.success().object);
        assertEquals("8.56", live.oilConsum);
        assertTrue(live.isAccOpen);

        // Changing the stub's live values and waiting for a second reply shows that polling
        // continues after register. The speed "72" is read back as "72.0".
        obd.setRealtime(SIM, "9.1", "12.4", "2500", "90", "0", "0", "72", "100", "13", "31", "1");
        r.await(2);
        assertEquals("72.0", live.carSpeed);
        assertFalse(live.isAccOpen);

        // After unregister, 4.5 seconds of idling must add no replies, which shows polling has
        // stopped.
        live.unregister();
        int seen = r.count();
        Replies.idleFor(4500);
        assertEquals(seen, r.count());

        // StatisticsOBD registers the same way and answers with itself as the reply object.
        StatisticsOBD stats = new StatisticsOBD();
        Replies s = new Replies();
        stats.register("", "", s);
        assertSame(stats, s.success().object);
        assertEquals("15234.6", stats.allTotalMiles);
    }
}
