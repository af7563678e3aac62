/*
 * Raw socket client playing a second IM user against the IM stub server. It writes frames that
 * PacketFramer builds around a JSON object with Head and Body, and reads frames back by the length
 * given in their header. Construct it, then send and receive in whatever order the test needs,
 * then close.
 */
package com.evsarix;

import com.evsarix.common.util.PacketFramer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Another user's phone on the IM server: logs in, sends frames and reads what it is sent. */
public class OtherPhone {

    private final Socket socket;
    private final DataInputStream in;
    private final String userId;

    public OtherPhone(int port, String userId) throws IOException {
        this.socket = new Socket(AppHost.LOCAL, port);
        // A 10-second read timeout makes receive throw instead of blocking forever when nothing
        // arrives.
        this.socket.setSoTimeout(10000);
        this.in = new DataInputStream(socket.getInputStream());
        this.userId = userId;
    }

    public void send(int netId, String acceptId, String sessionId, Object body) throws IOException, JSONException {
        JSONObject head = new JSONObject().put("NetId", String.valueOf(netId)).put("UserId", userId)
                .put("AcceptId", acceptId).put("NickName", "other").put("SessionId", sessionId);
        byte[] frame = PacketFramer.getInstance()
                .buildFrame(new JSONObject().put("Head", head).put("Body", body).toString().getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(frame);
    }

    /** The JSON of the next frame. */
    public JSONObject receive() throws IOException, JSONException {
        // The code reads each frame as a 44-byte header followed by the body, taking the body
        // length from header bytes 8 to 11 as a big-endian int (ByteBuffer's default order); the
        // body is decoded as UTF-8 JSON.
        byte[] header = new byte[44];
        in.readFully(header);
        byte[] body = new byte[ByteBuffer.wrap(header, 8, 4).getInt()];
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    public void close() throws IOException {
        socket.close();
    }
}
