package com.evsarix.net.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import com.evsarix.AppHost;
import com.evsarix.Messages;
import com.evsarix.OtherPhone;
import com.evsarix.Replies;
import com.evsarix.StubbedTest;
import com.evsarix.Stubs;
import com.evsarix.common.JocApplication;
import com.evsarix.common.util.ThreadPoolHelper;
import com.evsarix.model.Result;
import com.evsarix.model.resources.Chat;
import com.evsarix.model.resources.Login;
import com.evsarix.model.resources.NetHelper;
import com.evsarix.model.resources.Position;
import com.evsarix.model.resources.User;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J21 and J15's IM login: the phone (user 10001) and another user's phone (10002). */
public class ImTest extends StubbedTest {

    /**
     * Static because JUnit builds a new instance for each test, while the session and the single
     * connection must outlast them.
     */
    private static String otherSession;
    private static boolean connected;
    private final Messages logins = new Messages();
    private OtherPhone other;

    private static String login(String userId) {
        Replies r = new Replies();
        Login.request(userId, "abc123", 1, r);
        // The password and the 1 are passed as they stand; the session id comes from the
        // successful reply.
        return ((User) r.success().object).sessionId;
    }

    @Before
    public void logBothIn() throws Exception {
        AppHost.setNetworkConnected(true);
        if (!connected) {
            // One connection for the class, opened with nobody logged in and the shared pool busy,
            // so the connect tasks run after the select loop has started.
            JocApplication.setUser(null);
            for (int i = 0; i < 3; i++) {
                ThreadPoolHelper.getInstance().execute(() -> LockSupport.parkNanos(1000000000L));
            }
            TcpManager.getInstance().connect();
            connected = true;
        }
        NetHelper.getInstance().register(6000, logins);
        // 10002 logs in first so its session is ready for OtherPhone. Only 10001's login yields
        // the 6000 answer awaited here.
        otherSession = login("10002");
        login("10001");
        assertEquals(0, logins.await(1).head.resCode);
        other = new OtherPhone(Stubs.im.getPort(), "10002");
        other.send(6000, "0", otherSession, JSONObject.NULL);
        assertEquals(0, other.receive().getJSONObject("Head").getInt("Code"));
    }

    @After
    public void close() throws Exception {
        NetHelper.getInstance().unregister(6000, logins);
        other.close();
    }

    @Test
    public void j15LoginAlsoLogsInToTheImServer() {
        Result answer = logins.got.get(0);
        assertEquals(6000, answer.head.netId);
        assertEquals(100, answer.head.serverId);
        // Server 100 in the connector is the server the login answer names, and it must be
        // connected.
        assertTrue(TcpManager.getInstance().getConnectorInstance().getServers().get(100).connected);
    }

    @Test
    public void j21AMessageFromAnotherUserReachesTheListener() throws Exception {
        Messages chats = new Messages();
        NetHelper.getInstance().register(60, chats);
        // Removing a listener that was never added leaves the others in place.
        NetHelper.getInstance().unregister(60, new Messages());
        try {
            other.send(6001, "10001", otherSession, "{\"Content\":\"你好\"}");
            Result got = chats.await(1);
            assertEquals(6001, got.head.netId);
            assertEquals("10002", got.head.userId);
            assertTrue(got.isPush);
            assertEquals("你好", ((Chat) got.object).content);
        } finally {
            NetHelper.getInstance().unregister(60, chats);
        }
    }

    @Test
    public void j21AResultWithNoListenerWaitsForOne() throws Exception {
        // Sent before any listener is registered under 61. Registering after a second of idling
        // still delivers the result.
        other.send(6101, "10001", otherSession, new JSONObject().put("Address", "科技园").put("Point", "113.95,22.54"));
        Replies.idleFor(1000);
        Messages positions = new Messages();
        NetHelper.getInstance().register(61, positions);
        try {
            Position where = (Position) positions.await(1).object;
            assertEquals("科技园", where.address);
            // The latitude is the second part of Point, 22.54.
            assertEquals(22.54f, where.latitude, 0.0001f);
        } finally {
            NetHelper.getInstance().unregister(61, positions);
        }
    }

    @Test
    public void j21ChatsReachTheirRecipientsAndAreAnswered() throws Exception {
        Messages answers = new Messages();
        NetHelper.getInstance().register(60, answers);
        try {
            // The quotes and the backslash must survive JSON escaping. The answer's request code
            // equals the value sendChatInfo returned, and the answer is not a push.
            long sent = NetHelper.getInstance().sendChatInfo(6001, "10002", "在吗 \"老王\" C:\\");
            JSONObject chat = other.receive();
            assertEquals("10001", chat.getJSONObject("Head").getString("UserId"));
            assertEquals("在吗 \"老王\" C:\\", chat.getJSONObject("Body").getString("Content"));
            Result answer = answers.await(1);
            assertEquals(6001, answer.head.netId);
            assertEquals(sent, answer.head.reqCode);
            assertFalse(answer.isPush);

            NetHelper.getInstance().sendChatsInfo(6015, "20001", "大家\"好");
            JSONObject group = other.receive();
            assertEquals(6015, group.getJSONObject("Head").getInt("NetId"));
            // A group message names the group both as AcceptId and as GroupId.
            assertEquals("20001", group.getJSONObject("Head").getString("AcceptId"));
            assertEquals("20001", group.getJSONObject("Body").getString("GroupId"));
            assertEquals("大家\"好", group.getJSONObject("Body").getString("Content"));
            answers.await(2);
            answers.assertNoFailureAfter(30);
        } finally {
            NetHelper.getInstance().unregister(60, answers);
        }
    }

    @Test
    public void j21ChatsTheSocketTakesOnlyInPartsArriveWhole() throws Exception {
        Messages answers = new Messages();
        NetHelper.getInstance().register(60, answers);
        try {
            // 10002 reads nothing until all are sent, so the IM server stops reading and the
            // phone's socket fills.
            char[] text = new char[500000];
            // 24 messages of about 500,000 characters each, some 12 million in all. Each must
            // arrive whole, in sequence and with its index prefix.
            Arrays.fill(text, 'x');
            for (int i = 0; i < 24; i++) {
                NetHelper.getInstance().sendChatInfo(6001, "10002", i + new String(text));
            }
            for (int i = 0; i < 24; i++) {
                assertEquals(i + new String(text), other.receive().getJSONObject("Body").getString("Content"));
            }
            answers.await(24);
        } finally {
            NetHelper.getInstance().unregister(60, answers);
        }
    }

    @Test
    public void j21AConnectionTheServerClosesIsOpenedAgainAndLoggedIn() {
        int accepted = Stubs.im.accepted();
        Stubs.im.closeConnections();
        assertTrue(Replies.until(() -> Stubs.im.accepted() > accepted));
        assertEquals(0, logins.await(2).head.resCode);
    }
}
