/*
 * Stand-in for the IM server (not to be had here): a small TCP server reading the 44-byte framed
 * JSON that PacketFramer writes. It answers the 6000 login with Code 0 for a user the web
 * stand-in has logged in with that session (Code 1 otherwise), and routes 60xx chat (to the
 * AcceptId, or to a group's members for group talk, 6015), 61xx, 62xx and 63xx frames (to the
 * AcceptId, or a group's members for 6202 and 6302) to the logged-in recipients, with the sender
 * in Head and the Body as an object. Each chat frame is answered to its sender with the frame's
 * sequence, its NetId and Code 0. Bytes that start no frame are skipped.
 */
package im;

import common.TcpStub;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import web.WebStub;

public class ImStub extends TcpStub {

    private static final int HEADER = 44;

    private final WebStub web;
    /** userId -> the connection it logged in on. */
    private final Map<String, Client> online = new ConcurrentHashMap<String, Client>();

    public ImStub(WebStub web) {
        this.web = web;
    }

    /** One client's connection: the user that logged in on it. */
    class Client extends Connection {
        volatile String userId;
        volatile String nickName;

        Client(Socket socket) {
            super(socket);
        }

        void send(long reqCode, JSONObject message) {
            byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
            send(ByteBuffer.allocate(HEADER + body.length).putInt(0).putInt(0).putInt(body.length).putInt(0)
                    .putInt(0).putInt(1).putLong(System.currentTimeMillis()).putLong(reqCode).putInt(0).put(body)
                    .array());
        }
    }

    public ImStub start(String host) throws IOException {
        listen(host);
        return this;
    }

    @Override
    public void stop() throws IOException {
        super.stop();
        online.clear();
    }

    @Override
    protected Connection connection(Socket socket) {
        return new Client(socket);
    }

    @Override
    protected void closed(Connection gone) {
        String userId = ((Client) gone).userId;
        if (userId != null) {
            online.remove(userId, gone);
        }
    }

    /** Handles each whole frame in data, skipping bytes that start none; returns how many were used. */
    @Override
    protected int consume(Connection from, byte[] data) {
        int at = 0;
        while (data.length - at >= HEADER) {
            ByteBuffer header = ByteBuffer.wrap(data, at, HEADER);
            int first = header.getInt();
            header.getInt();
            int length = header.getInt();
            if (first != 0 || length < 0 || length > 1 << 20) {
                at++;
                continue;
            }
            if (data.length - at < HEADER + length) {
                break;
            }
            long sequence = ByteBuffer.wrap(data, at + 32, 8).getLong();
            String json = new String(data, at + HEADER, length, StandardCharsets.UTF_8);
            at += HEADER + length;
            try {
                handle((Client) from, sequence, new JSONObject(json));
            } catch (JSONException e) {
                // not JSON: dropped
            }
        }
        return at;
    }

    private void handle(Client from, long sequence, JSONObject message) throws JSONException {
        JSONObject head = message.getJSONObject("Head");
        int netId = head.getInt("NetId");
        String userId = head.optString("UserId");
        if (netId == 6000) {
            boolean known = web.signedIn(userId, head.optString("SessionId"));
            if (known) {
                from.userId = userId;
                from.nickName = head.optString("NickName");
                online.put(userId, from);
            }
            JSONObject answer = new JSONObject().put("NetId", 6000).put("Code", known ? 0 : 1)
                    .put("Msg", known ? "登录成功" : "未登录").put("UserId", userId);
            from.send(sequence, new JSONObject().put("Head", answer).put("Body", JSONObject.NULL));
            return;
        }
        int group = netId / 100;
        if (from.userId == null || group < 60 || group > 63) {
            return;
        }
        Object body = message.opt("Body");
        JSONObject content = body instanceof String ? new JSONObject((String) body)
                : body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        String acceptId = head.optString("AcceptId");
        Set<String> to = netId == 6015 || netId == 6202 || netId == 6302 ? web.members(acceptId)
                : new java.util.HashSet<String>(Arrays.asList(acceptId));
        to.remove(from.userId);
        JSONObject routed = new JSONObject().put("NetId", netId).put("Code", 0).put("UserId", from.userId)
                .put("NickName", from.nickName).put("AcceptId", acceptId).put("SendTime", head.optString("SendTime"));
        for (String id : to) {
            Client c = online.get(id);
            if (c != null) {
                c.send(Long.MAX_VALUE, new JSONObject().put("Head", routed).put("Body", content));
            }
        }
        if (group == 60) {
            JSONObject answer = new JSONObject().put("NetId", netId).put("Code", 0).put("Msg", "发送成功")
                    .put("UserId", from.userId).put("AcceptId", acceptId);
            from.send(sequence, new JSONObject().put("Head", answer).put("Body", JSONObject.NULL));
        }
    }
}
