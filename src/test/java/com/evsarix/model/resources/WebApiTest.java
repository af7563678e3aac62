/*
 * Runs the web-API model classes (Login, User, GroupClass, Group, PairsInfo, Point, Activity_)
 * against a WebStub, and checks each call's outcome through a Replies object. The stub starts once
 * per class, and its URL is put into the static ServerConfig.webUrl so that every request goes to
 * it. Before each test the stub's data is reset, the current user is cleared and the shared
 * TcpManager connects. Login.request sets the current user in JocApplication, and later calls act
 * as that user. Tests therefore switch between stub users by logging in again, and the steps
 * within a test rely on the stub state that earlier steps left.
 */
package com.evsarix.model.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsarix.AppHost;
import com.evsarix.HostedTest;
import com.evsarix.Replies;
import com.evsarix.common.JocApplication;
import com.evsarix.common.config.ServerConfig;
import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.model.Result;
import com.evsarix.net.tcp.TcpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import web.WebStub;

/** J15 to J20 through the model classes, against WebStub. */
public class WebApiTest extends HostedTest {

    private static WebStub web;

    @BeforeClass
    public static void startWeb() throws Exception {
        web = new WebStub().start(AppHost.LOCAL);
        // webUrl is a static field, so this one assignment redirects every request in the class to
        // the stub.
        ServerConfig.webUrl = web.url();
    }

    @AfterClass
    public static void stopWeb() {
        web.stop();
    }

    @Before
    public void fresh() {
        web.reset();
        // Clearing the user keeps one test's login from carrying over into the next.
        JocApplication.setUser(null);
        TcpManager.getInstance().connect();
    }

    /**
     * Every stub user shares the password "abc123". The helper returns the User from the success
     * reply, and the login also becomes the current user.
     */
    private static User login(String id) {
        Replies r = new Replies();
        Login.request(id, "abc123", 1, r);
        return (User) r.success().object;
    }

    private static Result ok(Replies r) {
        return r.success();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> items(Replies r) {
        return (List<T>) r.success().object;
    }

    @Test
    public void j15RegisterThenLogInSetsTheUser() {
        Replies code = new Replies();
        // Asking for a code makes the stub create one. The test reads it back through
        // web.verifyCode to fill the registration form.
        User.getVerifyCode("13700000009", code);
        ok(code);
        User form = new User();
        form.mobile = "13700000009";
        form.nickName = "新人";
        form.passWord = "pw9";
        form.sex = 1;
        form.verifyCode = web.verifyCode("13700000009");
        Replies registered = new Replies();
        User.register(form, registered);
        String id = ((User) ok(registered).object).userId;
        assertNotNull(id);

        Replies in = new Replies();
        // Logging in with the new account fills JocApplication with the id returned by register,
        // the nickname and a non-empty session id.
        Login.request("13700000009", "pw9", 1, in);
        ok(in);
        assertEquals(id, JocApplication.getUserId());
        assertEquals("新人", JocApplication.getNickName());
        assertFalse(JocApplication.getSessionId().isEmpty());
    }

    @Test
    public void j15WrongPasswordFailsWithTheServersCodeAndClearsTheUser() {
        login("10001");
        Replies r = new Replies();
        // A failed login after a successful one clears the current user. The failure carries the
        // server's own code 1 and its message.
        Login.request("10001", "wrong", 1, r);
        Result failure = r.failure();
        assertEquals(1, failure.head.resCode);
        assertEquals("用户名或密码错误", failure.head.resMsg);
        assertNull(JocApplication.getUser());
    }

    @Test
    public void j15AccountChanges() {
        login("10001");
        Replies password = new Replies();
        User.updatePassWord("abc123", "new1", password);
        ok(password);
        Replies security = new Replies();
        // The first security-password change succeeds, and a second one with the same arguments is
        // expected to fail with code 1.
        User.updateSecurityPassWord("abc123", "sec1", security);
        ok(security);
        Replies badSecurity = new Replies();
        User.updateSecurityPassWord("abc123", "sec2", badSecurity);
        assertEquals(1, badSecurity.failure().head.resCode);

        User info = new User();
        info.signature = "开车不喝酒";
        info.sex = 2;
        info.provinceCode = "11";
        info.birthday = "1990-01-02";
        info.professionCode = "7";
        Replies update = new Replies();
        // Only the fields set here are sent. getUserDetail then reads them back from the stub.
        User.updateUserInfo(info, update);
        ok(update);
        Replies detail = new Replies();
        User.getUserDetail("10001", detail);
        User me = (User) ok(detail).object;
        assertEquals("开车不喝酒", me.signature);
        assertEquals(2, me.sex);
        assertEquals("1990-01-02", me.birthday);
        assertEquals("7", me.professionCode);

        Replies code = new Replies();
        User.getVerifyCode("13711111111", code);
        ok(code);
        Replies bind = new Replies();
        // Binding uses the code the stub created just before, and the reply carries the user with
        // the new mobile.
        User.bindMobile("13711111111", web.verifyCode("13711111111"), bind);
        assertEquals("13711111111", ((User) ok(bind).object).mobile);

        Replies in = new Replies();
        // Logging in with the bound mobile and the password set earlier shows that both changes
        // persisted.
        Login.request("13711111111", "new1", 1, in);
        ok(in);
    }

    @Test
    public void j16Friends() {
        login("10001");
        // call adapts any method that takes only a Replies, such as User::list, and returns the
        // filled Replies.
        List<User> friends = items(call(User::list));
        assertEquals("同事", friends.get(0).remark);

        User precise = new User();
        // A precise query matches the key exactly and finds user 10003. A fuzzy query filters on
        // provinceCode and finds one user.
        precise.type = User.TYPE_PRECISE;
        precise.key = "13900000003";
        Replies found = new Replies();
        User.query(precise, found);
        assertEquals("10003", WebApiTest.<User>items(found).get(0).userId);
        User fuzzy = new User();
        fuzzy.type = User.TYPE_FUZZY;
        fuzzy.provinceCode = "44";
        Replies near = new Replies();
        User.query(fuzzy, near);
        assertEquals(1, items(near).size());

        Replies add = new Replies();
        // The friend flow switches users. 10001 asks 10003, then 10003 accepts and turns sharing
        // on for 10001. Back as 10001, the list has two friends, and the second shows the new
        // remark and isShare true.
        User.addFriend("10003", "1", "加个好友", "阿强", add);
        ok(add);
        login("10003");
        Replies accept = new Replies();
        User.accept("10001", "1", "老王", accept);
        ok(accept);
        Replies share = new Replies();
        User.settingShare("10001", true, 0, share);
        ok(share);

        login("10001");
        Replies remark = new Replies();
        User.updateFriendInfo("10003", "老乡", remark);
        ok(remark);
        List<User> now = items(call(User::list));
        assertEquals(2, now.size());
        assertEquals("老乡", now.get(1).remark);
        assertTrue(now.get(1).isShare);

        Replies delete = new Replies();
        // After 10001 deletes friend 10002 and asks again, 10002 rejects the request. A later
        // accept fails with the server's message that no request is pending.
        User.deleteFriend("10002", delete);
        ok(delete);
        Replies again = new Replies();
        User.addFriend("10002", "1", "", "", again);
        ok(again);
        login("10002");
        Replies reject = new Replies();
        User.reject("10001", reject);
        ok(reject);
        Replies late = new Replies();
        User.accept("10001", "1", "", late);
        assertEquals("没有该好友请求", late.failure().head.resMsg);
    }

    /**
     * Creates a fresh Replies, passes it to the request and returns it, so that method references
     * fit one-line asserts.
     */
    private static Replies call(java.util.function.Consumer<Replies> request) {
        Replies r = new Replies();
        request.accept(r);
        return r;
    }

    @Test
    public void j17Groups() {
        login("10001");
        Replies classes = new Replies();
        // The stub's three classes include one whose parentID is "1", so the classes form a tree.
        GroupClass.list(new GroupClass(), classes);
        List<GroupClass> all = items(classes);
        assertEquals(3, all.size());
        assertEquals("1", all.get(1).parentID);

        Group form = new Group();
        form.name = "夜骑";
        form.bigClassId = "1";
        form.classId = "12";
        form.joinVerify = "0";
        Replies made = new Replies();
        // Group.add answers with a list. Its first group carries smallClassName, which the stub
        // resolves from classId "12".
        Group.add(form, made);
        Group mine = WebApiTest.<Group>items(made).get(0);
        assertEquals("改装", mine.smallClassName);
        assertEquals(1, items(call(Group::list)).size());

        Group search = new Group();
        search.type = Group.TYPE_FUZZY;
        search.key = "车友";
        Replies found = new Replies();
        Group.query(search, found);
        assertEquals("20001", WebApiTest.<Group>items(found).get(0).groupId);

        Replies apply = new Replies();
        // The application for group 20001 names user 10002. Acting as 10002 then lets the accept
        // and reject calls succeed, and the accept reply shows memberCount 2.
        Group.addGroupUser("20001", "想加入", "10002", apply);
        ok(apply);
        login("10002");
        Replies accept = new Replies();
        Group.acceptGroupUser("20001", "10001", accept);
        assertEquals(2, WebApiTest.<Group>items(accept).get(0).memberCount);
        Replies members = new Replies();
        Group.getGroupUser("20001", members);
        assertEquals(2, items(members).size());

        login("10003");
        Replies apply3 = new Replies();
        Group.addGroupUser("20001", "", "10002", apply3);
        ok(apply3);
        login("10002");
        Replies reject = new Replies();
        Group.rejectGroupUser("20001", "10003", reject);
        ok(reject);
    }

    @Test
    public void j18BaseDataPairs() {
        // The reply order is kept, so the first province is compared directly.
        List<PairsInfo> provinces = items(call(PairsInfo::listProvince));
        assertEquals("广东", provinces.get(0).vaule);
        Replies cities = new Replies();
        PairsInfo.listCityByProvinceId("44", cities);
        // The city keys must come back in the stub's order, "4403" then "4401", not sorted.
        assertEquals(Arrays.asList("4403", "4401"), keys(items(cities)));
        Replies groupClasses = new Replies();
        PairsInfo.listGroupClass("1", groupClasses);
        assertEquals(2, items(groupClasses).size());
        // The no-argument overloads of listGroupClass and listPointClass answer with different
        // counts than their parent-id overloads.
        assertEquals(1, items(call(PairsInfo::listGroupClass)).size());
        assertEquals(2, items(call(PairsInfo::listActivityClass)).size());
        assertEquals(2, items(call(PairsInfo::listCarService)).size());
        Replies carTypes = new Replies();
        PairsInfo.listCarTypeByParentId("1", carTypes);
        assertEquals("紧凑型", WebApiTest.<PairsInfo>items(carTypes).get(0).vaule);
        assertEquals(1, items(call(PairsInfo::listPointClass)).size());
        Replies pointClasses = new Replies();
        PairsInfo.listPointClass("1", pointClasses);
        assertEquals("101", WebApiTest.<PairsInfo>items(pointClasses).get(0).key);
    }

    /**
     * Collects each pair's key in list order, so comparing to a fixed list also checks order.
     */
    private static List<String> keys(List<PairsInfo> pairs) {
        List<String> keys = new ArrayList<String>();
        for (PairsInfo p : pairs) {
            keys.add(p.key);
        }
        return keys;
    }

    @Test
    public void j19Points() {
        login("10002");
        Point form = new Point();
        form.classId = "1";
        form.title = "老北京炸酱面";
        form.lng = "113.96";
        form.lat = "22.55";
        form.isPublic = true;
        Replies added = new Replies();
        // add answers with the stored Point and its new pointId. The registered list then holds
        // the stub's point plus this one.
        Point.add(form, added);
        String id = ((Point) ok(added).object).pointId;
        Replies mine = new Replies();
        Point.list(Point.REGISTER_POINT, mine);
        assertEquals(2, items(mine).size());

        Replies shared = new Replies();
        // Sharing goes to user 10001 only, with an empty second list. The point then appears in
        // 10001's received list, and favoriting it brings favoriteCount to the string "1".
        Point.share(id, new ArrayList<String>(Arrays.asList("10001")), new ArrayList<String>(), false, shared);
        ok(shared);
        login("10001");
        Replies received = new Replies();
        Point.list(Point.RECEIVE_POINT, received);
        assertEquals(id, WebApiTest.<Point>items(received).get(0).pointId);
        Replies favorite = new Replies();
        Point.favorite(id, favorite);
        assertEquals("1", ((Point) ok(favorite).object).favoriteCount);

        Point near = new Point();
        near.title = "炸酱";
        near.lng = "113.96";
        near.lat = "22.55";
        Replies search = new Replies();
        // The query uses a title fragment and the point's own coordinates, so the first result's
        // distance is "0".
        Point.query(near, search);
        assertEquals("0", WebApiTest.<Point>items(search).get(0).distance);

        Replies delete = new Replies();
        // DEL_RECEIVE removes the point from the received list only, which leaves that list empty.
        Point.delete(new ArrayList<String>(Arrays.asList(id)), Point.DEL_RECEIVE, delete);
        ok(delete);
        Replies after = new Replies();
        Point.list(Point.RECEIVE_POINT, after);
        assertTrue(items(after).isEmpty());
    }

    @Test
    public void j20Activities() {
        login("10001");
        // limitNumber 1 lets one person join, so the later join by 10003 is refused. isVerified
        // true should come back true. addtime is set by the server and parsed into a Date.
        Activity_ form = new Activity_();
        form.title = "海边烧烤";
        form.classId = "2";
        form.beginTime = "2099-01-01 10:00:00";
        form.endTime = "2099-01-01 20:00:00";
        form.limitNumber = 1;
        form.isVerified = true;
        Replies added = new Replies();
        Activity_.add(form, added);
        Activity_ made = (Activity_) ok(added).object;
        assertNotNull(made.addtime);
        assertTrue(made.isVerified);
        Replies mine = new Replies();
        Activity_.list(Activity_.Register_Un_Expired, mine);
        assertEquals(made.activityId, WebApiTest.<Activity_>items(mine).get(0).activityId);
        // An activity posted without isVerified comes back with it false.
        Activity_ open = new Activity_();
        open.title = "城市夜跑";
        open.content = "带上头灯";
        open.beginTime = "2099-02-01 19:00:00";
        open.endTime = "2099-02-01 21:00:00";
        Replies addedOpen = new Replies();
        Activity_.add(open, addedOpen);
        assertFalse(((Activity_) ok(addedOpen).object).isVerified);

        Replies invite = new Replies();
        // The invitation goes to group 20001 with no individual users. User 10002 then finds
        // exactly one received activity.
        Activity_.invite(made.activityId, new ArrayList<String>(), new ArrayList<String>(Arrays.asList("20001")), false, invite);
        ok(invite);
        login("10002");
        Replies received = new Replies();
        Activity_.list(Activity_.Receive_Un_Expired, received);
        assertEquals(1, items(received).size());
        Replies join = new Replies();
        Activity_.join(made.activityId, join);
        ok(join);
        Replies favorite = new Replies();
        Activity_.favorite(made.activityId, favorite);
        ok(favorite);

        login("10003");
        Replies full = new Replies();
        // The single place is taken by 10002, so this join fails with the server's full message.
        Activity_.join(made.activityId, full);
        assertEquals("报名人数已满", full.failure().head.resMsg);
        Activity_ search = new Activity_();
        search.title = "";
        // With an empty title and showOver true, all four activities are returned, expired ones
        // included. Adding a time window narrows the result to one.
        search.showOver = true;
        Replies found = new Replies();
        Activity_.query(search, found);
        assertEquals(4, items(found).size());
        search.beginTime = "2025-01-10 00:00:00";
        search.endTime = "2025-01-11 00:00:00";
        Replies inWindow = new Replies();
        Activity_.query(search, inWindow);
        assertEquals("年会", WebApiTest.<Activity_>items(inWindow).get(0).title);
        assertEquals(1, items(inWindow).size());
        Activity_ byKey = new Activity_();
        // Searching on content alone finds the open activity by a fragment of its text.
        byKey.content = "头灯";
        Replies keyed = new Replies();
        Activity_.query(byKey, keyed);
        assertEquals("城市夜跑", WebApiTest.<Activity_>items(keyed).get(0).title);
        assertEquals(1, items(keyed).size());

        login("10002");
        Replies exit = new Replies();
        // After leaving, 10002's expired registered list starts with the stub's expired activity.
        Activity_.exit(made.activityId, exit);
        ok(exit);
        Replies expired = new Replies();
        Activity_.list(Activity_.Register_Expired, expired);
        assertEquals("年会", WebApiTest.<Activity_>items(expired).get(0).title);
        Replies delete = new Replies();
        // DEL_FAVORITE removes the activity from the favorites list.
        Activity_.delete(new ArrayList<String>(Arrays.asList(made.activityId)), Activity_.DEL_FAVORITE, delete);
        ok(delete);
    }

    @Test
    public void anHttpErrorIsAServerError() {
        Replies r = new Replies();
        // The request goes to a path the stub doesn't serve. The HTTP error is expected to arrive
        // as a failure with resCode 400 and the generic server-error message, not as a parse
        // exception.
        new HttpGetRequest(r) {
            @Override
            public String getPath() {
                return "HttpHandler/Missing.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new User.UserOperationHandler();
            }
        }.execute();
        Result failure = r.failure();
        assertEquals(400, failure.head.resCode);
        assertEquals("服务器错误", failure.head.resMsg);
    }
}
