/*
 * Stand-in for the web API (the backend is not to be had here): a small HTTP server for the
 * HttpHandler/*.ashx handlers and OpTypes that the model classes send, on in-memory users with
 * session ids, friend requests, friends with remarks and sharing, groups with their classes and
 * members, the base-data pairs, points and activities, seeded from web-data.txt beside this file.
 * It answers {"Head":{"Code":..,"Msg":..},"Body":..} with the field names each class binds.
 * SendSmsCode keeps the code for a test to read (verifyCode): no SMS is sent. A password in the
 * address is refused: it is taken from the request body only.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.Records;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request under /HttpHandler/ runs through exchange. params merges the raw query and the form
 * body into one map, so a body key overrides the same query key. handle then picks a method by the
 * handler's file name, and that method switches on OpType, all under the object's lock, so the
 * maps and the shared nextId counter change one request at a time. Most operations first find the
 * caller with me, which scans users for the SessionId that Login or Register set. A Refused
 * becomes the Head code and message with a null Body, an unknown handler gives 404, and a JSON or
 * runtime error gives 500 with the exception text. New users, groups, points and activities all
 * take ids from one counter that starts at 50001 and that reset leaves as it is, while reset
 * clears every map and reseeds it from the record file.
 */
public class WebStub {

    /** A failed operation: its Head code and message. */
    static class Refused extends Exception {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class User {
        String id, mobile, nick, password, security, province, city, signature, birthday;
        String carServiceId, carTypeId, education, profession, session;
        int sex, age, status;
        /** friendId -> [friendTypeId, remark]; whom I share my position with. */
        Map<String, String[]> friends = new LinkedHashMap<String, String[]>();
        Set<String> sharingWith = new LinkedHashSet<String>();
    }

    static class Group {
        String id, name, bigClassId, classId, notice, note, joinVerify, creator, created;
        Set<String> members = new LinkedHashSet<String>();
        Set<String> applicants = new LinkedHashSet<String>();
    }

    static class Point {
        String id, userId, classId, title, cityName, address, content, lng, lat, locationName, added;
        boolean isPublic;
        int clicks;
        Set<String> favorites = new LinkedHashSet<String>();
        Set<String> receivers = new LinkedHashSet<String>();
    }

    static class Activity {
        Map<String, String> fields = new HashMap<String, String>();
        String id, userId;
        long added;
        Set<String> joined = new LinkedHashSet<String>();
        Set<String> favorites = new LinkedHashSet<String>();
        Set<String> receivers = new LinkedHashSet<String>();
    }

    private static final String[] ACTIVITY_FIELDS = { "Title", "ClassID", "DapartureProvince", "DapartureCity",
            "Daparture", "DestinationProvince", "DestinationCity", "Destination", "BeginTime", "EndTime",
            "SignUpTime", "Charge", "GatheringTime", "GatheringPlace", "Content", "LimitNumber", "ISVerified",
            "IsPublic" };

    private HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Friend requests: "from>to" -> [friendTypeId, remark]. */
    private final Map<String, String[]> requests = new LinkedHashMap<String, String[]>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final Map<String, Point> points = new LinkedHashMap<String, Point>();
    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
    /** kind -> [parent, value, text] */
    private final Map<String, List<String[]>> pairs = new HashMap<String, List<String[]>>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private int nextId = 50001;

    public WebStub() {
        reset();
    }

    public WebStub start(String host) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/HttpHandler/", this::exchange);
        server.start();
        return this;
    }

    /** The base URL the app's paths go under. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the user is logged in with this session (for the IM stand-in). */
    public synchronized boolean signedIn(String userId, String session) {
        User u = users.get(userId);
        return u != null && u.session != null && u.session.equals(session);
    }

    /** A group's members, none for an unknown group (for the IM stand-in). */
    public synchronized Set<String> members(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(g.members);
    }

    /** The last code "sent" by SMS to a mobile. */
    public synchronized String verifyCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized void reset() {
        users.clear();
        requests.clear();
        groups.clear();
        points.clear();
        activities.clear();
        pairs.clear();
        smsCodes.clear();
        for (String[] record : Records.read(WebStub.class, "web-data.txt")) {
            seed(record);
        }
    }

    private void seed(String[] f) {
        switch (f[0]) {
        case "user": {
            User u = new User();
            u.id = f[1];
            u.mobile = f[2];
            u.nick = f[3];
            u.password = f[4];
            u.security = f[4];
            u.sex = Integer.parseInt(f[5]);
            u.age = Integer.parseInt(f[6]);
            u.province = f[7];
            u.city = f[8];
            users.put(u.id, u);
            break;
        }
        case "friend":
            users.get(f[1]).friends.put(f[2], new String[] { f[3], f[4] });
            users.get(f[2]).friends.put(f[1], new String[] { f[3], "" });
            break;
        case "pair":
            pairs.computeIfAbsent(f[1], k -> new ArrayList<String[]>()).add(new String[] { f[2], f[3], f[4] });
            break;
        case "group": {
            Group g = new Group();
            g.id = f[1];
            g.name = f[2];
            g.bigClassId = f[3];
            g.classId = f[4];
            g.creator = f[5];
            g.joinVerify = f[6];
            g.members.addAll(Arrays.asList(f[7].split(",")));
            g.created = "2026-01-01";
            groups.put(g.id, g);
            break;
        }
        case "point": {
            Point p = new Point();
            p.id = f[1];
            p.userId = f[2];
            p.classId = f[3];
            p.title = f[4];
            p.lng = f[5];
            p.lat = f[6];
            p.isPublic = f[7].equals("1");
            p.address = f[8];
            p.added = "2026-01-01 00:00:00";
            points.put(p.id, p);
            break;
        }
        case "activity": {
            Activity a = new Activity();
            a.id = f[1];
            a.userId = f[2];
            String[] values = { f[4], f[3], f[5], f[6], "", "", "", "", f[7], f[8], f[7], "0", f[7], "", "", f[9], "1", f[10] };
            for (int i = 0; i < values.length; i++) {
                a.fields.put(ACTIVITY_FIELDS[i], values[i]);
            }
            a.added = 1767225600000L;
            activities.put(a.id, a);
            break;
        }
        default:
            throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            Map<String, String> p = params(ex);
            String handler = ex.getRequestURI().getPath().substring("/HttpHandler/".length());
            JSONObject head = new JSONObject();
            JSONObject root = new JSONObject();
            try {
                String query = ex.getRequestURI().getRawQuery();
                check(query == null || !query.contains("PassWord="), "密码不可放在地址中");
                Object body;
                synchronized (this) {
                    body = handle(handler, p.containsKey("OpType") ? p.get("OpType") : "", p);
                }
                head.put("Code", 0).put("Msg", "成功");
                root.put("Body", body == null ? JSONObject.NULL : body);
            } catch (Refused r) {
                head.put("Code", r.code).put("Msg", r.getMessage());
                root.put("Body", JSONObject.NULL);
            }
            root.put("Head", head);
            reply = root.toString().getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchMethodException e) {
            status = 404;
            reply = ("no handler " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 500;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            body.write(chunk, 0, n);
        }
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private Object handle(String handler, String op, Map<String, String> p)
            throws Refused, JSONException, NoSuchMethodException {
        switch (handler) {
        case "UserHandler.ashx":
            return user(op, p);
        case "FriendHandler.ashx":
            return friend(op, p);
        case "GroupHandler.ashx":
            return group(op, p);
        case "BaseDataHandler.ashx":
            return baseData(op, p);
        case "PointHandler.ashx":
            return point(op, p);
        case "ActivityHandler.ashx":
            return activity(op, p);
        default:
            throw new NoSuchMethodException(handler);
        }
    }

    private User me(Map<String, String> p) throws Refused {
        String session = p.get("SessionId");
        for (User u : users.values()) {
            if (u.session != null && u.session.equals(session)) {
                return u;
            }
        }
        throw new Refused(2, "未登录");
    }

    private User user(String id) throws Refused {
        User u = users.get(id);
        if (u == null) {
            throw new Refused(3, "没有该用户");
        }
        return u;
    }

    private static Refused unknown(String op) {
        return new Refused(9, "不支持的操作 " + op);
    }

    private static void check(boolean ok, String msg) throws Refused {
        if (!ok) {
            throw new Refused(1, msg);
        }
    }

    private static String newSession() {
        return Long.toHexString(new SecureRandom().nextLong());
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject items(List<JSONObject> list) throws JSONException {
        return new JSONObject().put("Items", new JSONArray(list));
    }

    private JSONObject json(User u, User viewer) throws JSONException {
        JSONObject o = new JSONObject().put("UserId", u.id).put("NickName", u.nick).put("Sex", u.sex)
                .put("Age", u.age).put("ProvinceCode", u.province).put("CityCode", u.city)
                .put("UserStatus", u.status).put("Signature", u.signature == null ? "" : u.signature)
                .put("Platform", 2).put("Birthday", u.birthday).put("CarServiceId", u.carServiceId)
                .put("CarTypeId", u.carTypeId).put("EducationCode", u.education).put("ProfessionCode", u.profession);
        if (u == viewer) {
            o.put("SessionId", u.session).put("Mobile", u.mobile);
        }
        String[] link = viewer == null ? null : viewer.friends.get(u.id);
        if (link != null) {
            o.put("FriendTypeId", link[0]).put("FriendTypeName", "好友").put("Remark", link[1])
                    .put("IsShare", u.sharingWith.contains(viewer.id)).put("IsShare1", viewer.sharingWith.contains(u.id));
        }
        return o;
    }

    private Object user(String op, Map<String, String> p) throws Refused, JSONException {
        switch (op) {
        case "Login": {
            String id = p.get("UserId");
            User found = null;
            for (User u : users.values()) {
                if (u.id.equals(id) || u.mobile.equals(id)) {
                    found = u;
                }
            }
            check(found != null && found.password.equals(p.get("PassWord")), "用户名或密码错误");
            found.session = newSession();
            found.status = Integer.parseInt(p.get("Status"));
            return json(found, found);
        }
        case "SendSmsCode": {
            check(!empty(p.get("Mobile")), "手机号为空");
            smsCodes.put(p.get("Mobile"), String.format("%06d", new SecureRandom().nextInt(1000000)));
            return null;
        }
        case "Register": {
            String mobile = p.get("Mobile");
            check(!empty(p.get("VerifyCode")) && p.get("VerifyCode").equals(smsCodes.remove(mobile)), "验证码错误");
            for (User u : users.values()) {
                check(!u.mobile.equals(mobile), "该手机号已注册");
            }
            check(!empty(p.get("PassWord")), "密码为空");
            User u = new User();
            u.id = String.valueOf(nextId++);
            u.mobile = mobile;
            u.nick = p.get("NickName");
            u.password = p.get("PassWord");
            u.security = u.password;
            u.sex = Integer.parseInt(p.get("Sex"));
            u.session = newSession();
            users.put(u.id, u);
            return json(u, u);
        }
        case "GetUserDetail":
            return json(user(p.get("Id")), me(p));
        default:
            break;
        }
        User me = me(p);
        switch (op) {
        case "UpdatePassWord":
            check(me.password.equals(p.get("PassWord")) && !empty(p.get("NewPassWord")), "原密码错误");
            me.password = p.get("NewPassWord");
            return json(me, me);
        case "UpdateSecurityPassWord":
            check(me.security.equals(p.get("PassWord")) && !empty(p.get("NewPassWord")), "原安全密码错误");
            me.security = p.get("NewPassWord");
            return json(me, me);
        case "UpdateInfo":
            me.birthday = p.get("Birthday");
            me.carServiceId = p.get("CarServiceId");
            me.carTypeId = p.get("CarTypeId");
            me.education = p.get("EducationCode");
            me.profession = p.get("ProfessionCode");
            me.province = p.get("ProvinceCode");
            me.city = p.get("CityCode");
            me.signature = p.get("Signature");
            me.sex = Integer.parseInt(p.get("Sex"));
            return json(me, me);
        case "BindMobile":
            check(!empty(p.get("VerifyCode")) && p.get("VerifyCode").equals(smsCodes.remove(p.get("Mobile"))), "验证码错误");
            me.mobile = p.get("Mobile");
            return json(me, me);
        case "SetShare":
        case "CloseShare": {
            check(me.friends.containsKey(p.get("Id")), "不是好友");
            if (op.equals("SetShare")) {
                me.sharingWith.add(p.get("Id"));
            } else {
                me.sharingWith.remove(p.get("Id"));
            }
            return json(user(p.get("Id")), me);
        }
        default:
            throw unknown(op);
        }
    }

    private Object friend(String op, Map<String, String> p) throws Refused, JSONException {
        User me = me(p);
        String friendId = p.get("FriendId");
        List<JSONObject> list = new ArrayList<JSONObject>();
        switch (op) {
        case "GetFriend":
            for (String id : me.friends.keySet()) {
                list.add(json(users.get(id), me));
            }
            return items(list);
        case "SearchFriend": {
            boolean precise = "1".equals(p.get("Type"));
            for (User u : users.values()) {
                boolean match = precise
                        ? u.id.equals(p.get("Key")) || u.mobile.equals(p.get("Key")) || u.nick.equals(p.get("Key"))
                        : (equalsOrAny(p.get("Sex"), u.sex) && equalsOrAny(p.get("Age"), u.age)
                                && equalsOrAny(p.get("ProvinceCode"), u.province) && equalsOrAny(p.get("CityCode"), u.city)
                                && equalsOrAny(p.get("UserStatus"), u.status));
                if (match && u != me) {
                    list.add(json(u, me));
                }
            }
            return items(list);
        }
        case "AddFriend":
            user(friendId);
            check(!me.friends.containsKey(friendId) && !friendId.equals(me.id), "已是好友");
            requests.put(me.id + ">" + friendId, new String[] { p.get("FriendTypeId"), p.get("Remark") });
            return null;
        case "AcceptFriend": {
            String[] asked = requests.remove(friendId + ">" + me.id);
            check(asked != null, "没有该好友请求");
            users.get(friendId).friends.put(me.id, asked);
            me.friends.put(friendId, new String[] { p.get("FriendTypeId"), p.get("Remark") });
            return json(users.get(friendId), me);
        }
        case "RejectFriend":
            check(requests.remove(friendId + ">" + me.id) != null, "没有该好友请求");
            return null;
        case "DeleteFriend":
            check(me.friends.remove(friendId) != null, "不是好友");
            users.get(friendId).friends.remove(me.id);
            return null;
        case "UpdateRemark":
            check(me.friends.containsKey(friendId), "不是好友");
            me.friends.get(friendId)[1] = p.get("Remark");
            return json(users.get(friendId), me);
        default:
            throw unknown(op);
        }
    }

    /** An empty or zero filter matches anything. */
    private static boolean equalsOrAny(String filter, Object value) {
        return empty(filter) || filter.equals("0") || filter.equals(String.valueOf(value));
    }

    private JSONObject json(Group g) throws JSONException {
        return new JSONObject().put("GroupID", g.id).put("Name", g.name).put("BigClassId", g.bigClassId)
                .put("ClassId", g.classId).put("BigClassName", text("GroupClass", g.bigClassId))
                .put("SmallClassName", text("GroupClass", g.classId)).put("Notice", g.notice).put("Note", g.note)
                .put("JoinVerify", g.joinVerify).put("Creator", g.creator).put("CreatorName", users.get(g.creator).nick)
                .put("MemberCount", g.members.size()).put("DateCreated", g.created);
    }

    private String text(String kind, String value) {
        for (String[] pair : pairs.getOrDefault(kind, new ArrayList<String[]>())) {
            if (pair[1].equals(value)) {
                return pair[2];
            }
        }
        return "";
    }

    private Object group(String op, Map<String, String> p) throws Refused, JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (op.isEmpty()) {
            for (String[] pair : pairs.get("GroupClass")) {
                list.add(new JSONObject().put("ClassID", pair[1]).put("ClassName", pair[2]).put("ParentID", pair[0]));
            }
            return items(list);
        }
        User me = me(p);
        Group g = groups.get(op.equals("GetGroupUser") ? p.get("GroupId") : p.get("GroupID"));
        switch (op) {
        case "GetGroup":
            for (Group each : groups.values()) {
                if (each.members.contains(me.id)) {
                    list.add(json(each));
                }
            }
            return items(list);
        case "SearchGroup": {
            boolean precise = "1".equals(p.get("Type"));
            String key = p.get("Key") == null ? "" : p.get("Key");
            for (Group each : groups.values()) {
                boolean match = precise ? each.id.equals(key) || each.name.equals(key)
                        : each.name.contains(key) && equalsOrAny(p.get("BigClassId"), each.bigClassId)
                                && equalsOrAny(p.get("ClassId"), each.classId);
                if (match) {
                    list.add(json(each));
                }
            }
            return items(list);
        }
        case "RegisterGroup": {
            check(!empty(p.get("Name")), "群名为空");
            g = new Group();
            g.id = String.valueOf(nextId++);
            g.name = p.get("Name");
            g.bigClassId = p.get("BigClassId");
            g.classId = p.get("ClassId");
            g.notice = p.get("Notice");
            g.note = p.get("Note");
            g.joinVerify = p.get("JoinVerify");
            g.creator = me.id;
            g.created = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            g.members.add(me.id);
            groups.put(g.id, g);
            list.add(json(g));
            return items(list);
        }
        case "AddGroup":
            check(g != null && !g.members.contains(me.id), "无法加入该群");
            if ("1".equals(g.joinVerify) || "true".equals(g.joinVerify)) {
                g.applicants.add(me.id);
                return null;
            }
            g.members.add(me.id);
            list.add(json(g));
            return items(list);
        case "AcceptGroup": {
            String applicant = p.get("UserId");
            check(g != null && g.creator.equals(me.id) && g.applicants.remove(applicant), "没有该入群申请");
            g.members.add(applicant);
            list.add(json(g));
            return items(list);
        }
        case "RejectGroup":
            check(g != null && g.creator.equals(me.id) && g.applicants.remove(p.get("UserId")), "没有该入群申请");
            return null;
        case "GetGroupUser":
            check(g != null && g.members.contains(me.id), "不是群成员");
            for (String id : g.members) {
                list.add(json(users.get(id), me));
            }
            return items(list);
        default:
            throw unknown(op);
        }
    }

    private Object baseData(String op, Map<String, String> p) throws Refused, JSONException {
        String[] kinds = { "Province", "Province", "GetCityByParentId", "City", "GroupClass", "GroupClass",
                "GetGroupClassByParentId", "GroupClass", "ActivityClass", "ActivityClass", "CarService", "CarService",
                "GetCarTypeByParentId", "CarType", "PointClass", "PointClass", "GetPointClassByParentId", "PointClass" };
        for (int i = 0; i < kinds.length; i += 2) {
            if (kinds[i].equals(op)) {
                String parent = op.endsWith("ByParentId") ? p.get("ParentId") : "";
                JSONArray array = new JSONArray();
                for (String[] pair : pairs.get(kinds[i + 1])) {
                    if (pair[0].equals(parent)) {
                        array.put(new JSONObject().put("ItemValue", pair[1]).put("ItemText", pair[2]));
                    }
                }
                return array;
            }
        }
        throw unknown(op);
    }

    private JSONObject json(Point pt, Double lng, Double lat) throws JSONException {
        JSONObject o = new JSONObject().put("Id", pt.id).put("Title", pt.title).put("ClassID", pt.classId)
                .put("CityName", pt.cityName).put("Address", pt.address).put("Content", pt.content)
                .put("Lng", pt.lng).put("Lat", pt.lat).put("LocationName", pt.locationName)
                .put("ClickNum", String.valueOf(pt.clicks)).put("IsPublic", pt.isPublic).put("IsRecycle", false)
                .put("IsAudit", true).put("AddTime", pt.added).put("FavoriteCount", String.valueOf(pt.favorites.size()))
                .put("UserName", users.get(pt.userId).nick).put("ClassName", text("PointClass", pt.classId));
        if (lng != null && lat != null) {
            double dx = (Double.parseDouble(pt.lng) - lng) * 102000, dy = (Double.parseDouble(pt.lat) - lat) * 111000;
            o.put("distance", String.valueOf(Math.round(Math.sqrt(dx * dx + dy * dy))));
        }
        return o;
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Object point(String op, Map<String, String> p) throws Refused, JSONException {
        User me = me(p);
        List<JSONObject> list = new ArrayList<JSONObject>();
        switch (op) {
        case "GetPoint":
            for (Point pt : points.values()) {
                boolean mine = "RegisterPoint".equals(p.get("Type")) ? pt.userId.equals(me.id)
                        : "FavoritePoint".equals(p.get("Type")) ? pt.favorites.contains(me.id) : pt.receivers.contains(me.id);
                if (mine) {
                    list.add(json(pt, null, null));
                }
            }
            return items(list);
        case "SearchMobilePoint":
            for (Point pt : points.values()) {
                String title = p.get("Title") == null ? "" : p.get("Title");
                if (pt.isPublic && pt.title.contains(title) && equalsOrAny(p.get("ClassID"), pt.classId)) {
                    list.add(json(pt, number(p.get("Lng")), number(p.get("Lat"))));
                }
            }
            return items(list);
        case "RegisterPoint": {
            check(!empty(p.get("Title")), "标题为空");
            Point pt = new Point();
            pt.id = String.valueOf(nextId++);
            pt.userId = me.id;
            pt.classId = p.get("ClassId");
            pt.title = p.get("Title");
            pt.cityName = p.get("CityName");
            pt.address = p.get("Address");
            pt.content = p.get("Content");
            pt.lng = p.get("Lng");
            pt.lat = p.get("Lat");
            pt.locationName = p.get("LocationName");
            pt.isPublic = "1".equals(p.get("IsPublic"));
            pt.added = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            points.put(pt.id, pt);
            return json(pt, null, null);
        }
        case "PointInvite": {
            Point pt = points.get(p.get("PointID"));
            check(pt != null && pt.userId.equals(me.id), "不是自己的点");
            pt.receivers.addAll(receivers(p));
            pt.isPublic |= "1".equals(p.get("IsPublic"));
            return json(pt, null, null);
        }
        case "DeletePoint":
            for (String id : p.get("Ids").split(",")) {
                Point pt = points.get(id);
                check(pt != null, "没有该点");
                if ("Register".equals(p.get("Type"))) {
                    check(pt.userId.equals(me.id), "不是自己的点");
                    points.remove(id);
                } else {
                    check(("Favorite".equals(p.get("Type")) ? pt.favorites : pt.receivers).remove(me.id), "没有该点");
                }
            }
            return null;
        case "FavoritePoint": {
            Point pt = points.get(p.get("PointId"));
            check(pt != null && pt.favorites.add(me.id), "无法收藏");
            return json(pt, null, null);
        }
        default:
            throw unknown(op);
        }
    }

    /** The users named in AcceptUserIdList and the members of the groups in GroupIdList. */
    private Set<String> receivers(Map<String, String> p) throws Refused {
        Set<String> to = new LinkedHashSet<String>();
        for (String id : p.get("AcceptUserIdList").split(",")) {
            if (!id.isEmpty()) {
                to.add(user(id).id);
            }
        }
        for (String id : p.get("GroupIdList").split(",")) {
            if (!id.isEmpty()) {
                check(groups.containsKey(id), "没有该群");
                to.addAll(groups.get(id).members);
            }
        }
        return to;
    }

    private JSONObject json(Activity a) throws JSONException {
        JSONObject o = new JSONObject().put("Id", a.id).put("UserID", a.userId)
                .put("UserName", users.get(a.userId).nick).put("ClickNum", a.joined.size())
                .put("ClassName", text("ActivityClass", a.fields.get("ClassID"))).put("IsTop", false)
                .put("Addtime", "/Date(" + a.added + "+0800)/");
        for (String field : ACTIVITY_FIELDS) {
            o.put(field, a.fields.get(field));
        }
        return o;
    }

    private static boolean expired(Activity a) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(a.fields.get("EndTime")).getTime()
                    < System.currentTimeMillis();
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

    /** Whether the activity's title or content holds the key; an empty key matches all. */
    private static boolean holds(Activity a, String key) {
        String content = a.fields.get("Content");
        return empty(key) || a.fields.get("Title").contains(key) || (content != null && content.contains(key));
    }

    /** Whether the activity's time overlaps the window ("yyyy-MM-dd HH:mm:ss"); an empty bound matches all. */
    private static boolean overlaps(Activity a, String begin, String end) {
        String from = a.fields.get("BeginTime");
        String to = a.fields.get("EndTime");
        return (empty(begin) || empty(to) || to.compareTo(begin) >= 0)
                && (empty(end) || empty(from) || from.compareTo(end) <= 0);
    }

    private Object activity(String op, Map<String, String> p) throws Refused, JSONException {
        User me = me(p);
        Activity a = activities.get(p.containsKey("ActivityID") ? p.get("ActivityID") : p.get("ActivityId"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        switch (op) {
        case "GetActivity": {
            String type = p.get("Type") == null ? "" : p.get("Type");
            for (Activity each : activities.values()) {
                Set<String> who = type.startsWith("Join") ? each.joined : type.startsWith("Favorite") ? each.favorites
                        : type.startsWith("Receive") ? each.receivers : null;
                boolean mine = who == null ? each.userId.equals(me.id) : who.contains(me.id);
                if (mine && expired(each) == !type.endsWith("UnExpired")) {
                    list.add(json(each));
                }
            }
            return items(list);
        }
        case "SearchActivity":
            for (Activity each : activities.values()) {
                String title = p.get("Title") == null ? "" : p.get("Title");
                if ("1".equals(each.fields.get("IsPublic")) && each.fields.get("Title").contains(title)
                        && holds(each, p.get("Key")) && overlaps(each, p.get("BegienTime"), p.get("EndTime"))
                        && equalsOrAny(p.get("ProvinceCode"), each.fields.get("DapartureProvince"))
                        && equalsOrAny(p.get("CityCode"), each.fields.get("DapartureCity"))
                        && equalsOrAny(p.get("ClassId"), each.fields.get("ClassID"))
                        && ("1".equals(p.get("ShowOver")) || !expired(each))) {
                    list.add(json(each));
                }
            }
            return items(list);
        case "RegisterActivity":
            check(!empty(p.get("Title")), "标题为空");
            a = new Activity();
            a.id = String.valueOf(nextId++);
            a.userId = me.id;
            for (String field : ACTIVITY_FIELDS) {
                a.fields.put(field, p.get(field));
            }
            a.fields.put("IsPublic", "1");
            a.added = System.currentTimeMillis();
            activities.put(a.id, a);
            return json(a);
        case "ActivityInvite":
            check(a != null && a.userId.equals(me.id), "不是自己的活动");
            a.receivers.addAll(receivers(p));
            return json(a);
        case "DeleteActivity":
            for (String id : p.get("Ids").split(",")) {
                Activity each = activities.get(id);
                check(each != null, "没有该活动");
                String type = p.get("Type");
                if ("Register".equals(type)) {
                    check(each.userId.equals(me.id), "不是自己的活动");
                    activities.remove(id);
                } else {
                    check(("Join".equals(type) ? each.joined : "Favorite".equals(type) ? each.favorites : each.receivers)
                            .remove(me.id), "没有该活动");
                }
            }
            return null;
        case "FavoriteActivity":
            check(a != null && a.favorites.add(me.id), "无法收藏");
            return json(a);
        case "JoinActivity": {
            check(a != null && !expired(a) && !a.joined.contains(me.id), "无法报名");
            String limitNumber = a.fields.get("LimitNumber");
            int limit = empty(limitNumber) ? 0 : Integer.parseInt(limitNumber);
            check(limit <= 0 || a.joined.size() < limit, "报名人数已满");
            a.joined.add(me.id);
            return json(a);
        }
        case "ExitActivity":
            check(a != null && a.joined.remove(me.id), "没有报名该活动");
            return json(a);
        default:
            throw unknown(op);
        }
    }
}
