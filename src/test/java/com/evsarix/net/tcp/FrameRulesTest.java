/*
 * Checks the 44-byte frame used with the IM server. Frames built by PacketFramer carry a fixed
 * header, a clock value and a rising sequence number. Byte streams fed to
 * PacketParser.handleFramedData are split into frames and passed to NetHelper listeners. Each test
 * registers a fresh Messages under 60 and removes it afterwards, so everything in chats comes from
 * that test alone.
 */
package com.evsarix.net.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsarix.HostedTest;
import com.evsarix.Messages;
import com.evsarix.common.util.PacketFramer;
import com.evsarix.model.resources.Chat;
import com.evsarix.model.resources.NetHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The IM server's 44-byte frame rules that messaging rests on. */
public class FrameRulesTest extends HostedTest {

    private final Messages chats = new Messages();
    private PacketParser parser;

    @Before
    public void parser() {
        // The manager is connected before the parser is built around it. Frames with NetId 6001
        // reach the listener registered under 60, as the dispatch tests assert.
        TcpManager.getInstance().connect();
        parser = new PacketParser(TcpManager.getInstance());
        NetHelper.getInstance().register(60, chats);
    }

    @After
    public void unregister() {
        NetHelper.getInstance().unregister(60, chats);
        // Test mode is also cleared here, so a failure inside testModeDropsIncomingJson cannot
        // leave later tests dropping every frame.
        NetHelper.getInstance().setTestMode(false);
    }

    /** A frame as the IM server sends it: type 1 in the sixth word, the request code at 32. */
    private static byte[] fromServer(String json, long reqCode) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Six ints (the body length in the third), two longs and one int make 6*4 + 8 + 8 + 4 = 44
        // header bytes, so a 7-byte body gives a 51-byte frame.
        return ByteBuffer.allocate(44 + body.length).putInt(0).putInt(0).putInt(body.length).putInt(0)
                .putInt(0).putInt(1).putLong(0).putLong(reqCode).putInt(0).put(body).array();
    }

    private static String chat(String content) {
        return "{\"Head\":{\"NetId\":6001,\"Code\":0,\"UserId\":\"10002\"},\"Body\":{\"Content\":\"" + content + "\"}}";
    }

    @Test
    public void builtFramesCarryTheirHeaderFields() {
        long before = System.currentTimeMillis();
        byte[] payload = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] frame = PacketFramer.getInstance().buildFrame(payload);
        ByteBuffer header = ByteBuffer.wrap(frame);
        assertEquals(44 + payload.length, frame.length);
        assertEquals(0, header.getInt(0));
        assertEquals(payload.length, header.getInt(8));
        // Built frames carry 1 at offset 12, where frames from fromServer carry 0.
        assertEquals(1, header.getInt(12));
        assertEquals(0, header.getInt(16));
        assertEquals(1, header.getInt(20));
        // Offset 24 holds a millisecond clock, so it cannot be earlier than the time read before
        // building.
        assertTrue(header.getLong(24) >= before);
        long sequence = header.getLong(32);
        byte[] next = PacketFramer.getInstance().buildFrame(payload);
        // Each buildFrame call takes the next sequence number, so two calls in a row differ by
        // exactly one.
        assertEquals(sequence + 1, ByteBuffer.wrap(next).getLong(32));
        assertEquals("{\"a\":1}", new String(Arrays.copyOfRange(frame, 44, frame.length), StandardCharsets.UTF_8));
    }

    @Test
    public void twoFramesInOneReadAreBothDispatched() {
        // A request code of Long.MAX_VALUE makes the first frame a push. The second, with code 5,
        // is read as an answer to request 5 from server 100.
        byte[] first = fromServer(chat("一"), Long.MAX_VALUE);
        byte[] second = fromServer(chat("二"), 5);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        parser.handleFramedData(both);
        assertEquals(2, chats.got.size());
        assertEquals("一", ((Chat) chats.got.get(0).object).content);
        assertTrue(chats.got.get(0).isPush);
        assertEquals(5, chats.got.get(1).head.reqCode);
        assertEquals(100, chats.got.get(1).head.serverId);
    }

    @Test
    public void framesTooShortForTheirBodyOrNotFramesAreIgnored() {
        byte[] whole = fromServer(chat("三"), 1);
        // All three inputs must be dropped: one byte short of the declared body, the bare 44-byte
        // header, and a frame opening with 0x29, the first byte of a GPS packet in
        // PacketRulesTest.
        parser.handleFramedData(Arrays.copyOf(whole, whole.length - 1));
        parser.handleFramedData(Arrays.copyOf(whole, 44));
        byte[] notFramed = whole.clone();
        notFramed[0] = 0x29;
        parser.handleFramedData(notFramed);
        assertTrue(chats.got.isEmpty());
    }

    @Test
    public void testModeDropsIncomingJson() {
        NetHelper.getInstance().setTestMode(true);
        parser.handleFramedData(fromServer(chat("丢弃"), 1));
        assertTrue(chats.got.isEmpty());
        NetHelper.getInstance().setTestMode(false);
        parser.handleFramedData(fromServer(chat("收到"), 1));
        assertEquals(1, chats.got.size());
    }
}
