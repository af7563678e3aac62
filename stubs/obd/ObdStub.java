/*
 * Stand-in for the OBD service (the backend is not to be had here): a small Hessian server on
 * the JDK's HTTP server, implementing OBDReport at http://<host>:8088/KLSInterface/obd on
 * in-memory vehicles and their records, seeded from obd-data.txt beside this file. The readings
 * of a vehicle's OBD box (a device) are plain values from that file or from a test.
 */
package obd;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.evsarix.net.listener.OBDReport;
import com.nortenex.obd.vo.ControlInfo;
import com.nortenex.obd.vo.FaultInfo;
import com.nortenex.obd.vo.FeedbackInfo;
import com.nortenex.obd.vo.FeedbackReplyInfo;
import com.nortenex.obd.vo.GPSInfo;
import com.nortenex.obd.vo.InsureCompany;
import com.nortenex.obd.vo.InsureInfo;
import com.nortenex.obd.vo.InsureType;
import com.nortenex.obd.vo.PushInfo;
import com.nortenex.obd.vo.ServiceInfo;
import com.nortenex.obd.vo.ServicePhoneInfo;
import com.nortenex.obd.vo.ServiceType;
import com.nortenex.obd.vo.StatisticsInfo;
import com.nortenex.obd.vo.TravelInfo;
import com.nortenex.obd.vo.VehicleInfo;
import com.sun.net.httpserver.HttpServer;

import common.Records;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ObdStub implements OBDReport {

    public static final int PORT = 8088;
    public static final String PATH = "/KLSInterface/obd";
    private static final int PAGE_SIZE = 10;

    /** Told of each call-type upload (sendBizType), as the GPS server is. */
    public interface CallTypeListener {
        void onCallType(String phoneNumber, int type);
    }

    static class Vehicle {
        VehicleInfo info = new VehicleInfo();
        String afsPassword;
        long radius;
        List<Object> realtime = new ArrayList<Object>();
        List<Object> statistics = new ArrayList<Object>();
        List<String[]> trips = new ArrayList<String[]>();
        List<GPSInfo> positions = new ArrayList<GPSInfo>();
        List<FaultInfo> faults = new ArrayList<FaultInfo>();
        List<ServiceInfo> services = new ArrayList<ServiceInfo>();
        List<InsureInfo> insures = new ArrayList<InsureInfo>();
        List<PushInfo> pushes = new ArrayList<PushInfo>();
        List<ControlInfo> controls = new ArrayList<ControlInfo>();
    }

    private HttpServer server;
    private final List<Vehicle> vehicles = new ArrayList<Vehicle>();
    private final List<FeedbackInfo> feedbacks = new ArrayList<FeedbackInfo>();
    private final Map<String, List<FeedbackReplyInfo>> replies = new HashMap<String, List<FeedbackReplyInfo>>();
    private final List<ServicePhoneInfo> phones = new ArrayList<ServicePhoneInfo>();
    private final List<ServiceType> serviceTypes = new ArrayList<ServiceType>();
    private final List<InsureCompany> insureCompanies = new ArrayList<InsureCompany>();
    private final List<InsureType> insureTypes = new ArrayList<InsureType>();
    private final Map<String, String> lastLogins = new HashMap<String, String>();
    private final List<String> callTypes = new ArrayList<String>();
    private volatile CallTypeListener callTypeListener;
    private String lastResult = "";
    private int nextId = 1;

    public ObdStub() {
        reset();
    }

    public synchronized ObdStub start(String host) throws IOException {
        // Hessian looks classes up through the context class loader: make it the one that loaded
        // this class (Robolectric's sandbox) on the server's threads.
        final ClassLoader loader = ObdStub.class.getClassLoader();
        final HessianSkeleton skeleton = new HessianSkeleton(this, OBDReport.class);
        server = HttpServer.create(new InetSocketAddress(host, PORT), 0);
        server.setExecutor(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "obd-stub");
            thread.setContextClassLoader(loader);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(PATH, exchange -> {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                // A call starts 'c', major, minor; a major of 2 asks for a Hessian 2 reply.
                Hessian2Input in = new Hessian2Input(exchange.getRequestBody());
                if (in.read() != 'c') {
                    throw new IOException("not a Hessian call");
                }
                int major = in.read();
                in.read();
                AbstractHessianOutput out = major >= 2 ? new Hessian2Output(reply) : new HessianOutput(reply);
                synchronized (ObdStub.this) {
                    skeleton.invoke(in, out);
                }
                out.close();
                exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
                exchange.sendResponseHeaders(200, reply.size());
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            OutputStream out = exchange.getResponseBody();
            reply.writeTo(out);
            out.close();
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void setCallTypeListener(CallTypeListener listener) {
        callTypeListener = listener;
    }

    /** Call-type uploads received, as "phone:type". */
    public synchronized List<String> callTypes() {
        return new ArrayList<String>(callTypes);
    }

    /** The last login recorded for a driver, as the phone number it came from. */
    public synchronized String lastLogin(String driverId) {
        return lastLogins.get(driverId);
    }

    /** The OBD box of a vehicle reports new realtime readings. */
    public synchronized void setRealtime(String simcard, Object... readings) {
        find(simcard).realtime = new ArrayList<Object>(Arrays.asList(readings));
    }

    /** Back to the seed data. */
    public synchronized void reset() {
        vehicles.clear();
        feedbacks.clear();
        replies.clear();
        phones.clear();
        serviceTypes.clear();
        insureCompanies.clear();
        insureTypes.clear();
        lastLogins.clear();
        callTypes.clear();
        for (String[] record : Records.read(ObdStub.class, "obd-data.txt")) {
            seed(record);
        }
    }

    private void seed(String[] f) {
        switch (f[0]) {
        case "vehicle": {
            Vehicle v = new Vehicle();
            v.info.setLicensePlate(f[1]);
            v.info.setPassword(f[2]);
            v.info.setLoginName(f[3]);
            v.info.setSimcard(f[4]);
            v.info.setDriverId(f[5]);
            v.info.setVid(f[6]);
            v.afsPassword = f[7];
            v.radius = Long.parseLong(f[8]);
            vehicles.add(v);
            break;
        }
        case "readings":
            (f[2].equals("realtime") ? find(f[1]).realtime : find(f[1]).statistics)
                    .addAll(Arrays.asList(f).subList(3, f.length));
            break;
        case "trip":
            find(f[1]).trips.add(Arrays.copyOfRange(f, 2, f.length));
            break;
        case "position": {
            GPSInfo p = new GPSInfo();
            p.setTime(f[2]);
            p.setLatitude(Double.parseDouble(f[3]));
            p.setLongitude(Double.parseDouble(f[4]));
            p.setSpeed(Double.parseDouble(f[5]));
            find(f[1]).positions.add(p);
            break;
        }
        case "fault": {
            FaultInfo fault = new FaultInfo();
            fault.setCode(f[2]);
            fault.setDescription(f[3]);
            find(f[1]).faults.add(fault);
            break;
        }
        case "service": {
            ServiceInfo s = new ServiceInfo();
            s.setSimcard(f[1]);
            s.setId(f[2]);
            s.setType(f[3]);
            s.setContent(f[4]);
            s.setTime(f[5]);
            find(f[1]).services.add(s);
            break;
        }
        case "insure": {
            InsureInfo i = new InsureInfo();
            i.setSimcard(f[1]);
            i.setId(f[2]);
            i.setCompany(f[3]);
            i.setType(f[4]);
            i.setEndDate(f[5]);
            find(f[1]).insures.add(i);
            break;
        }
        case "push": {
            PushInfo p = new PushInfo();
            p.setId(f[2]);
            p.setSystem(Boolean.parseBoolean(f[3]));
            p.setContent(f[4]);
            find(f[1]).pushes.add(p);
            break;
        }
        case "feedback": {
            FeedbackInfo fb = new FeedbackInfo();
            fb.setId(f[1]);
            fb.setUserId(f[2]);
            fb.setContent(f[3]);
            feedbacks.add(fb);
            FeedbackReplyInfo reply = new FeedbackReplyInfo();
            reply.setFeedbackId(f[1]);
            reply.setContent(f[4]);
            replies.computeIfAbsent(f[1], k -> new ArrayList<FeedbackReplyInfo>()).add(reply);
            break;
        }
        case "phone": {
            ServicePhoneInfo p = new ServicePhoneInfo();
            p.setType(Integer.parseInt(f[1]));
            p.setSimcard(f[2]);
            phones.add(p);
            break;
        }
        case "servicetype": {
            ServiceType t = new ServiceType();
            t.setId(Integer.parseInt(f[1]));
            t.setName(f[2]);
            serviceTypes.add(t);
            break;
        }
        case "insurecompany": {
            InsureCompany c = new InsureCompany();
            c.setId(Integer.parseInt(f[1]));
            c.setName(f[2]);
            insureCompanies.add(c);
            break;
        }
        case "insuretype": {
            InsureType t = new InsureType();
            t.setId(Integer.parseInt(f[1]));
            t.setName(f[2]);
            insureTypes.add(t);
            break;
        }
        default:
            throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    /** A vehicle by any of its names: simcard, plate, login name, driver or vid. */
    private Vehicle find(String id) {
        for (Vehicle v : vehicles) {
            VehicleInfo i = v.info;
            if (id != null && (id.equals(i.getSimcard()) || id.equals(i.getLicensePlate())
                    || id.equals(i.getLoginName()) || id.equals(i.getDriverId()) || id.equals(i.getVid()))) {
                return v;
            }
        }
        return null;
    }

    private Vehicle login(String id, String password) {
        Vehicle v = find(id);
        return v != null && password != null && !password.isEmpty()
                && password.equals(v.info.getPassword()) ? v : null;
    }

    private <T> T reply(T value) {
        lastResult = String.valueOf(value);
        return value;
    }

    private static VehicleInfo copy(VehicleInfo from) {
        VehicleInfo to = new VehicleInfo();
        to.setVid(from.getVid());
        to.setSimcard(from.getSimcard());
        to.setDriverId(from.getDriverId());
        to.setLicensePlate(from.getLicensePlate());
        to.setLoginName(from.getLoginName());
        to.setPassword(from.getPassword());
        return to;
    }

    private static boolean inRange(String time, String start, String end) {
        return time.compareTo(start) >= 0 && time.compareTo(end) <= 0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private <T> boolean edit(List<T> records, T record, String id, java.util.function.Function<T, String> idOf,
            java.util.function.Consumer<String> setId) {
        if (id == null || id.isEmpty()) {
            setId.accept("N" + nextId++);
            return records.add(record);
        }
        for (int i = 0; i < records.size(); i++) {
            if (id.equals(idOf.apply(records.get(i)))) {
                records.set(i, record);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean validUser(String licensePlate, String password) {
        return reply(login(licensePlate, password) != null);
    }

    @Override
    public synchronized VehicleInfo getVehicleInfo(String licensePlate, String password) {
        Vehicle v = login(licensePlate, password);
        return reply(v == null ? null : copy(v.info));
    }

    @Override
    public synchronized VehicleInfo checkScan(String driverId, String vid) {
        for (Vehicle v : vehicles) {
            if (v.info.getDriverId().equals(driverId) && v.info.getVid().equals(vid)) {
                return reply(copy(v.info));
            }
        }
        return reply(null);
    }

    @Override
    public synchronized String getVerifyCodes(String phone) {
        if (phone == null || phone.isEmpty()) {
            return reply(null);
        }
        SecureRandom random = new SecureRandom();
        String code = String.format("%06d", random.nextInt(1000000));
        return reply(code);
    }

    @Override
    public synchronized boolean updatePassword(String licensePlate, String oldPassword, String newPassword) {
        Vehicle v = login(licensePlate, oldPassword);
        if (v == null || newPassword == null || newPassword.isEmpty()) {
            return reply(false);
        }
        v.info.setPassword(newPassword);
        return reply(true);
    }

    /** Called as (login name, new login name, password). */
    @Override
    public synchronized boolean updateLoginName(String loginName, String newLoginName, String password) {
        Vehicle v = login(loginName, password);
        if (v == null || newLoginName == null || newLoginName.isEmpty() || find(newLoginName) != null) {
            return reply(false);
        }
        v.info.setLoginName(newLoginName);
        return reply(true);
    }

    @Override
    public synchronized boolean editVehicleInfo(VehicleInfo form) {
        Vehicle v = find(form.getSimcard());
        if (v == null) {
            return reply(false);
        }
        if (form.getLicensePlate() != null) {
            v.info.setLicensePlate(form.getLicensePlate());
        }
        if (form.getDriverId() != null) {
            v.info.setDriverId(form.getDriverId());
        }
        if (form.getVid() != null) {
            v.info.setVid(form.getVid());
        }
        return reply(true);
    }

    @Override
    public synchronized boolean validAFSPass(String simcard, String password) {
        Vehicle v = find(simcard);
        return reply(v != null && v.afsPassword.equals(password));
    }

    @Override
    public synchronized boolean updateAFSPassword(String id, String oldPassword, String newPassword) {
        Vehicle v = find(id);
        if (v == null || !v.afsPassword.equals(oldPassword) || newPassword == null || newPassword.isEmpty()) {
            return reply(false);
        }
        v.afsPassword = newPassword;
        return reply(true);
    }

    @Override
    public synchronized List getOBDRealtimeData(String vid, String simcard) {
        Vehicle v = find(simcard);
        return reply(v == null || !vid.equals(v.info.getVid()) ? null : new ArrayList<Object>(v.realtime));
    }

    @Override
    public synchronized List getOBDStatisticsData(String simcard) {
        Vehicle v = find(simcard);
        return reply(v == null ? null : new ArrayList<Object>(v.statistics));
    }

    /** The trips of one day (date as yyyy-MM-dd, empty for all), a page of ten, from page 1. */
    @Override
    public synchronized List<StatisticsInfo> getStatisticsInfo(String simcard, String date, String page) {
        Vehicle v = find(simcard);
        if (v == null) {
            return reply(null);
        }
        List<StatisticsInfo> all = new ArrayList<StatisticsInfo>();
        for (String[] t : v.trips) {
            if (date == null || t[1].startsWith(date)) {
                StatisticsInfo s = new StatisticsInfo();
                s.setTravelId(t[0]);
                s.setThisStartTime(t[1]);
                s.setThisEndTime(t[2]);
                s.setThisMiles(t[3]);
                s.setThisOilConsum(t[4]);
                all.add(s);
            }
        }
        int from = Math.max(0, Integer.parseInt(page) - 1) * PAGE_SIZE;
        return reply(new ArrayList<StatisticsInfo>(all.subList(Math.min(from, all.size()),
                Math.min(from + PAGE_SIZE, all.size()))));
    }

    @Override
    public synchronized List<GPSInfo> getVehicleHistory(String simcard, String start, String end, String page) {
        Vehicle v = find(simcard);
        if (v == null) {
            return reply(null);
        }
        List<GPSInfo> found = new ArrayList<GPSInfo>();
        for (GPSInfo p : v.positions) {
            if (inRange(p.getTime(), start, end)) {
                found.add(p);
            }
        }
        return reply(found);
    }

    @Override
    public synchronized List<FaultInfo> getVehicleFaultCode(String simcard, String bizType) {
        Vehicle v = find(simcard);
        return reply(v == null ? null : new ArrayList<FaultInfo>(v.faults));
    }

    @Override
    public synchronized List<ServiceInfo> getVehicleService(String simcard, String bizType) {
        Vehicle v = find(simcard);
        return reply(v == null ? null : new ArrayList<ServiceInfo>(v.services));
    }

    @Override
    public synchronized boolean editServiceInfo(final ServiceInfo form) {
        Vehicle v = find(form.getSimcard());
        return reply(v != null && edit(v.services, form, form.getId(), ServiceInfo::getId, form::setId));
    }

    @Override
    public synchronized boolean deleteServiceInfo(ServiceInfo form) {
        Vehicle v = find(form.getSimcard());
        return reply(v != null && v.services.removeIf(s -> s.getId().equals(form.getId())));
    }

    @Override
    public synchronized List<InsureInfo> getVehicleInsure(String simcard, String bizType) {
        Vehicle v = find(simcard);
        return reply(v == null ? null : new ArrayList<InsureInfo>(v.insures));
    }

    @Override
    public synchronized boolean editInsureInfo(InsureInfo form) {
        Vehicle v = find(form.getSimcard());
        return reply(v != null && edit(v.insures, form, form.getId(), InsureInfo::getId, form::setId));
    }

    @Override
    public synchronized TravelInfo getTravelInfo(String simcard, String start, String end, String type) {
        Vehicle v = find(simcard);
        if (v == null) {
            return reply(null);
        }
        TravelInfo travel = new TravelInfo();
        for (String[] t : v.trips) {
            if (inRange(t[1], start, end)) {
                travel.setTravelCount(travel.getTravelCount() + 1);
                travel.setTotalMiles(travel.getTotalMiles() + Double.parseDouble(t[3]));
                travel.setOilConsum(travel.getOilConsum() + Double.parseDouble(t[4]));
            }
        }
        return reply(travel);
    }

    @Override
    public synchronized boolean deleteTravelInfo(String simcard, String start, String end, String type) {
        Vehicle v = find(simcard);
        return reply(v != null && v.trips.removeIf(t -> inRange(t[1], start, end)));
    }

    @Override
    public synchronized boolean sendCommand(String simcard, String command, int code) {
        Vehicle v = find(simcard);
        if (v == null) {
            return reply(false);
        }
        ControlInfo control = new ControlInfo();
        control.setType(command);
        control.setCode(code);
        control.setTime(now());
        v.controls.add(control);
        return reply(true);
    }

    @Override
    public synchronized List<ControlInfo> getControlInfo(String simcard) {
        Vehicle v = find(simcard);
        return reply(v == null ? null : new ArrayList<ControlInfo>(v.controls));
    }

    @Override
    public boolean sendBizType(String phoneNumber, int type) {
        synchronized (this) {
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                return reply(false);
            }
            callTypes.add(phoneNumber + ":" + type);
            reply(true);
        }
        CallTypeListener listener = callTypeListener;
        if (listener != null) {
            listener.onCallType(phoneNumber, type);
        }
        return true;
    }

    @Override
    public synchronized boolean lastLogin(String driverId, String phoneNumber) {
        if (find(driverId) == null) {
            return reply(false);
        }
        lastLogins.put(driverId, phoneNumber);
        return reply(true);
    }

    @Override
    public synchronized List<ServicePhoneInfo> getServicePhone() {
        return reply(new ArrayList<ServicePhoneInfo>(phones));
    }

    @Override
    public synchronized boolean addFeedback(FeedbackInfo form) {
        if (form.getContent() == null || form.getContent().isEmpty() || find(form.getUserId()) == null) {
            return reply(false);
        }
        form.setId("F" + (feedbacks.size() + 1));
        form.setTime(now());
        return reply(feedbacks.add(form));
    }

    /** Called as (login name, password). */
    @Override
    public synchronized List<FeedbackInfo> getFeedbackInfoList(String loginName, String password) {
        Vehicle v = login(loginName, password);
        if (v == null) {
            return reply(null);
        }
        List<FeedbackInfo> mine = new ArrayList<FeedbackInfo>();
        for (FeedbackInfo f : feedbacks) {
            if (v == find(f.getUserId())) {
                mine.add(f);
            }
        }
        return reply(mine);
    }

    @Override
    public synchronized List<FeedbackReplyInfo> getFeedbackReplyInfoList(String feedbackId) {
        for (FeedbackInfo f : feedbacks) {
            if (f.getId().equals(feedbackId)) {
                List<FeedbackReplyInfo> list = replies.get(feedbackId);
                return reply(list == null ? new ArrayList<FeedbackReplyInfo>() : new ArrayList<FeedbackReplyInfo>(list));
            }
        }
        return reply(null);
    }

    @Override
    public synchronized List<ServiceType> getServiceTypeList() {
        return reply(new ArrayList<ServiceType>(serviceTypes));
    }

    @Override
    public synchronized List<InsureCompany> getInsureCompanyList() {
        return reply(new ArrayList<InsureCompany>(insureCompanies));
    }

    @Override
    public synchronized List<InsureType> getInsureTypeList() {
        return reply(new ArrayList<InsureType>(insureTypes));
    }

    @Override
    public synchronized boolean setEnclosureRadius(String simcard, long radius) {
        Vehicle v = find(simcard);
        if (v == null || radius <= 0) {
            return reply(false);
        }
        v.radius = radius;
        return reply(true);
    }

    @Override
    public synchronized long syncEnclosureRadius(String simcard) {
        Vehicle v = find(simcard);
        return reply(v == null ? -1L : v.radius);
    }

    @Override
    public synchronized List<PushInfo> getPushInfoList(String simcard, boolean isSystem) {
        Vehicle v = find(simcard);
        if (v == null) {
            return reply(null);
        }
        List<PushInfo> found = new ArrayList<PushInfo>();
        for (PushInfo p : v.pushes) {
            if (p.isSystem() == isSystem) {
                found.add(p);
            }
        }
        return reply(found);
    }

    @Override
    public synchronized boolean updatePushState(String simcard, int state, List<String> ids) {
        Vehicle v = find(simcard);
        if (v == null) {
            return reply(false);
        }
        boolean changed = false;
        for (PushInfo p : v.pushes) {
            if (ids.contains(p.getId())) {
                p.setState(state);
                changed = true;
            }
        }
        return reply(changed);
    }

    @Override
    public synchronized String getResult() {
        return lastResult;
    }
}
