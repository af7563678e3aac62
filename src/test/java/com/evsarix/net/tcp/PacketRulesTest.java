/*
 * Checks the packets exchanged with the GPS server. PacketBuilder and ByteUtil encode the headers,
 * XOR checksums and BCD numbers. PacketParser.handleGpsData splits one read into packets and hands
 * each to the listener for its netId. NioConnector removes a timed-out control from its send
 * queue. The five netIds used are registered to one Messages before each test and removed after
 * it.
 */
package com.evsarix.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsarix.AppHost;
import com.evsarix.HostedTest;
import com.evsarix.Messages;
import com.evsarix.common.JocApplication;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.DateUtil;
import com.evsarix.common.util.PacketBuilder;
import com.evsarix.model.resources.NetHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The GPS packet rules the background service, alerts and call centre rest on. */
public class PacketRulesTest extends HostedTest {

    private final Messages messages = new Messages();
    private PacketParser parser;

    @Before
    public void parser() {
        JocApplication.savePhoneNumber(AppHost.app(), "13912345678");
        TcpManager.getInstance().connect();
        parser = new PacketParser(TcpManager.getInstance());
        for (int netId : new int[] { 138, 139, 141, 142, 144 }) {
            NetHelper.getInstance().register(netId, messages);
        }
    }

    @After
    public void unregister() {
        for (int netId : new int[] { 138, 139, 141, 142, 144 }) {
            NetHelper.getInstance().unregister(netId, messages);
        }
    }

    /** A packet as the GPS server frames it: 2-byte length, terminal, body, XOR, 0x0d. */
    private static byte[] fromServer(int type, int... body) {
        // Eleven fixed bytes surround the body, and byte 4 holds the length less five. So
        // fromServer(144, 0) is 12 bytes with 7 there, and bytes 5 to 8 stay zero.
        byte[] p = new byte[body.length + 11];
        p[0] = 0x29;
        p[1] = 0x29;
        p[2] = (byte) type;
        p[4] = (byte) (p.length - 5);
        for (int i = 0; i < body.length; i++) {
            p[9 + i] = (byte) body[i];
        }
        for (int i = 0; i < p.length - 2; i++) {
            // The XOR covers every byte before the checksum slot, which starts at zero.
            p[p.length - 2] ^= p[i];
        }
        p[p.length - 1] = 0x0d;
        return p;
    }

    private static byte[] answer(int answered, int state) {
        // A 10-byte answer of type 33: byte 6 names the packet answered and byte 7 carries the
        // state.
        return new byte[] { 0x29, 0x29, 33, 0, 5, 0, (byte) answered, (byte) state, 0, 0x0d };
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte xor(byte[] p, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= p[i];
        }
        return sum;
    }

    @Test
    public void builtPacketsAreFramedAndChecksummed() {
        byte[] p = PacketBuilder.getInstance().buildPacket(140, ByteUtil.padHexTo12Bytes("13800000001"));
        // A 6-byte body gives 11 + 6 = 17 bytes, and byte 4 holds 17 - 5 = 12.
        assertEquals(17, p.length);
        assertEquals(0x29, p[0]);
        assertEquals(0x29, p[1]);
        assertEquals(140, p[2] & 0xff);
        assertEquals(12, p[4]);
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, java.util.Arrays.copyOfRange(p, 5, 9));
        assertEquals(0x01, p[9]);
        assertEquals(0x38, p[10]);
        assertEquals(xor(p, p.length - 2), p[p.length - 2]);
        assertEquals(0x0d, p[p.length - 1]);

        byte[] report = PacketBuilder.buildTemplatePacket(11357012, 2232406);
        assertEquals(45, report.length);
        assertEquals(xor(report, report.length - 2), report[report.length - 2]);
        String time = ByteUtil.bytesToHexString(java.util.Arrays.copyOfRange(report, 9, 15)).replace(" ", "");
        assertEquals(DateUtil.nowShortTimestamp().substring(0, 8), time.substring(0, 8));
        // Latitude comes first even though it is passed second, so 2232406 and 11357012 become BCD
        // 02 23 24 06 and 11 35 70 12. They follow a BCD time at bytes 9 to 14 whose first eight
        // digits match now.
        assertArrayEquals(new byte[] { 0x02, 0x23, 0x24, 0x06, 0x11, 0x35, 0x70, 0x12 },
                java.util.Arrays.copyOfRange(report, 15, 23));
    }

    @Test
    public void coordinatesAndTimeAreBcd() {
        assertArrayEquals(new byte[] { 0x22, 0x54, 0x32, 0x10 }, ByteUtil.encodeCoordinate(22543210));
        // A negative value sets the top nibble to 8, so -1130000 is the digits 01130000 with 0x81
        // leading.
        assertArrayEquals(new byte[] { (byte) 0x81, 0x13, 0x00, 0x00 }, ByteUtil.encodeCoordinate(-1130000));
        assertEquals(11630000, PacketBuilder.encodeCoordinate(116.5));
        // Whole degrees, then minutes to three places: 0.5401 * 60 = 32.406 gives 2232406, and
        // 116.5 gives 116 and 30.000, that is 11630000.
        assertEquals(2232406, PacketBuilder.encodeCoordinate(22.5401));
        assertArrayEquals(new byte[] { 0x26, 0x12, 0x16, 0x08, 0x15, 0x30 }, ByteUtil.encodeDateTimeBcd("261216081530"));
        assertEquals("138", ByteUtil.bytesToBcdString(new byte[] { 0x01, 0x38 }));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x01, 0x23 }, ByteUtil.padHexTo12Bytes("123"));
    }

    @Test
    public void severalPacketsInOneReadEachReachTheirListeners() {
        parser.handleGpsData(join(fromServer(141), answer(139, 7), fromServer(144, 0)));
        assertEquals(3, messages.got.size());
        assertEquals(141, messages.got.get(0).head.netId);
        assertEquals(7, messages.got.get(1).object);
        assertEquals(139, messages.got.get(1).head.reqCode);
        // The answer to 139 carries its state as the object and 139 as the request code; 144 with
        // body byte 0 yields TRUE.
        assertEquals(Boolean.TRUE, messages.got.get(2).object);
    }

    @Test
    public void unknownTypesBadHeadersAndShortOrCutPacketsAreDropped() {
        // An unknown type 0x55 is skipped without losing the 142 packet after it.
        parser.handleGpsData(join(fromServer(0x55, 1, 2), fromServer(142)));
        assertEquals(1, messages.got.size());
        assertEquals(142, messages.got.get(0).head.netId);

        byte[] bad = fromServer(142);
        bad[1] = 0x28;
        parser.handleGpsData(bad);
        // Each of these is dropped: a wrong second start byte, a length of 4 with too few bytes,
        // and a packet cut three bytes short after a whole 142.
        parser.handleGpsData(new byte[] { 0x29, 0x29, (byte) 142, 0, 4, 0, 0, 0, 0 });
        byte[] whole = fromServer(141);
        parser.handleGpsData(join(fromServer(142), java.util.Arrays.copyOf(whole, whole.length - 3)));
        assertEquals(2, messages.got.size());
    }

    @Test
    public void statusAnswersOutsideTheKnownStatesAreDropped() {
        // States 0 and 9 are dropped while 153 and 8 pass, and 8 arrives with result code 0.
        parser.handleGpsData(join(answer(138, 0), answer(138, 153), answer(138, 9), answer(138, 8)));
        assertEquals(2, messages.got.size());
        assertEquals(153, messages.got.get(0).object);
        assertEquals(8, messages.got.get(1).object);
        assertTrue(messages.got.get(1).head.resCode == 0);
    }

    @Test
    public void aTimedOutControlTakesOnlyItsOwnPacketOffTheQueue() {
        NioConnector connector = new NioConnector();
        NioConnector.ServerConnection gps = new NioConnector.ServerConnection(101, AppHost.LOCAL, 1);
        connector.addServer(gps);
        byte[] status = new byte[12];
        status[2] = (byte) 138;
        byte[] control = new byte[12];
        control[2] = (byte) 139;
        control[10] = 5;
        byte[] login = new byte[12];
        login[2] = (byte) 140;
        gps.sendQueue.addAll(Arrays.asList(status, control, login));
        // Only the 139 packet whose byte 10 is 5 matches. The status and login packets stay in the
        // queue, in their order.
        connector.checkTimeoutData(101, 139, new Integer[] { 139, 5 });
        assertEquals(Arrays.asList(status, login), gps.sendQueue);
    }
}
