/*
 * Stand-in for the GPS server (a server that commands the phone, not to be had here): a small TCP
 * server reading the phone's 0x29 0x29 packets. It answers the login (140) with 33/140 and tells
 * an earlier connection of the same simcard with 141, answers status and control packets (138,
 * 139) with 33/138 and 33/139 carrying the type sent, keeps the location reports per terminal,
 * and sends 33/128 when the OBD stand-in reports a call-type upload for a phone. It pushes 136,
 * 141, 142, 143, 144 and 149 packets when a test calls push() or a line "<type> <phone> [text]"
 * comes to its console.
 *
 * The phone's packets carry the terminal (the phone number's last ten BCD digits) in byte 3 and
 * bytes 5-8, so their length is read from byte 4 alone.
 */
package gps;

import common.TcpStub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpsStub extends TcpStub {

    private static final Charset GBK = Charset.forName("GBK");

    /** One phone's connection: the terminal it reports from and the simcard it logged in with. */
    class Terminal extends Connection {
        volatile String terminal;
        volatile byte[] terminalBytes = new byte[4];
        volatile String simcard;

        Terminal(Socket socket) {
            super(socket);
        }
    }

    private ServerSocket console;
    private final Map<String, List<String>> locations = new HashMap<String, List<String>>();
    private final List<String> received = new ArrayList<String>();

    public GpsStub start(String host) throws IOException {
        listen(host);
        return this;
    }

    @Override
    public void stop() throws IOException {
        super.stop();
        if (console != null) {
            console.close();
        }
    }

    @Override
    protected Connection connection(Socket socket) {
        return new Terminal(socket);
    }

    /** Handles each whole packet in data; returns how many bytes were used. */
    @Override
    protected int consume(Connection from, byte[] data) {
        int at = 0;
        while (data.length - at >= 5) {
            if (data[at] != 0x29 || data[at + 1] != 0x29) {
                at++;
                continue;
            }
            int total = (data[at + 4] & 0xff) + 5;
            if (total < 11) {
                at++;
                continue;
            }
            if (data.length - at < total) {
                break;
            }
            byte[] packet = Arrays.copyOfRange(data, at, at + total);
            at += total;
            if (packet[total - 1] == 0x0d && packet[total - 2] == checksum(packet, total - 2)) {
                handle((Terminal) from, packet);
            }
        }
        return at;
    }

    /** Lines typed on this loopback port are run as commands ("<type> <phone> [text]"). */
    public void startConsole(String host, int port) throws IOException {
        console = new ServerSocket(port, 5, InetAddress.getByName(host));
        Thread t = new Thread("gps-stub-console") {
            @Override
            public void run() {
                while (true) {
                    try (Socket s = console.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                        String line;
                        while ((line = in.readLine()) != null) {
                            out.println(command(line));
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Runs one console line; says what came of it. */
    public String command(String line) {
        String[] words = line.trim().split(" ", 3);
        try {
            return push(words[1], Integer.parseInt(words[0]), words.length > 2 ? words[2] : "")
                    ? "sent" : "no connection for " + words[1];
        } catch (RuntimeException e) {
            return "usage: <136|141|142|143|144|149> <phone> [text]";
        }
    }

    /** The terminal a phone number stands for: the last ten of its twelve BCD digits. */
    public static String terminal(String phone) {
        String digits = String.format("%12s", phone).replace(' ', '0');
        return digits.substring(digits.length() - 10);
    }

    /**
     * Sends a packet of the given type to the phone's connection: 136 takes "uuid;lon,lat,address",
     * 144 "0" or "1", 149 the text to show, 141 to 143 nothing.
     */
    public boolean push(String phone, int type, String text) {
        byte[] body;
        switch (type) {
        case 136:
        case 149:
            body = text.getBytes(GBK);
            break;
        case 144:
            body = new byte[] { (byte) Integer.parseInt(text) };
            break;
        case 141:
        case 142:
        case 143:
            body = new byte[0];
            break;
        default:
            throw new IllegalArgumentException("type " + type);
        }
        Terminal c = connectionOf(terminal(phone));
        if (c == null) {
            return false;
        }
        c.send(packet(type, c.terminalBytes, body));
        return true;
    }

    /** The OBD service took a call-type upload for this phone: tell it with 33/128. */
    public boolean callTypeUploaded(String phone) {
        Terminal c = connectionOf(terminal(phone));
        if (c == null) {
            return false;
        }
        c.send(answer(0, 128, 0));
        return true;
    }

    /** Location reports of a terminal, as "yyMMddHHmmss,first,second" (degrees and minutes). */
    public synchronized List<String> locations(String phone) {
        List<String> list = locations.get(terminal(phone));
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** Packets taken other than location reports, as "type:terminal:body". */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }


    private Terminal connectionOf(String terminal) {
        Terminal found = null;
        for (Connection c : connections) {
            if (terminal.equals(((Terminal) c).terminal)) {
                found = (Terminal) c;
            }
        }
        return found;
    }

    private void handle(Terminal from, byte[] p) {
        int type = p[2] & 0xff;
        from.terminalBytes = Arrays.copyOfRange(p, 5, 9);
        from.terminal = hex(new byte[] { p[3] }) + hex(from.terminalBytes);
        byte[] body = Arrays.copyOfRange(p, 9, p.length - 2);
        if (type == 0x80) {
            synchronized (this) {
                List<String> list = locations.get(from.terminal);
                if (list == null) {
                    list = new ArrayList<String>();
                    locations.put(from.terminal, list);
                }
                list.add(hex(Arrays.copyOfRange(body, 0, 6)) + "," + coordinate(body, 6) + "," + coordinate(body, 10));
            }
            return;
        }
        synchronized (this) {
            received.add(type + ":" + from.terminal + ":" + (type == 136 ? new String(body, GBK) : hex(body)));
        }
        byte sum = p[p.length - 2];
        switch (type) {
        case 140: {
            String simcard = hex(body).replaceFirst("^0+", "");
            for (Connection c : connections) {
                Terminal other = (Terminal) c;
                if (other != from && simcard.equals(other.simcard)) {
                    other.simcard = null;
                    other.send(packet(141, other.terminalBytes, new byte[0]));
                }
            }
            from.simcard = simcard;
            from.send(answer(sum, 140, 0));
            break;
        }
        case 138:
        case 139:
            // The type sent leads a 7- or 13-byte body; a bare command (6 bytes) carries none.
            from.send(answer(sum, type, body.length > 6 ? body[0] & 0xff : 0));
            break;
        default:
            break;
        }
    }

    /** A general answer (33): the answered packet's checksum, its type and a state. */
    static byte[] answer(int answeredSum, int answeredType, int state) {
        byte[] p = new byte[10];
        p[0] = 0x29;
        p[1] = 0x29;
        p[2] = 33;
        p[4] = 5;
        p[5] = (byte) answeredSum;
        p[6] = (byte) answeredType;
        p[7] = (byte) state;
        p[8] = checksum(p, 8);
        p[9] = 0x0d;
        return p;
    }

    /** A packet to the phone: header, 2-byte length, terminal, body, XOR checksum, 0x0d. */
    static byte[] packet(int type, byte[] terminal, byte[] body) {
        int total = body.length + 11;
        byte[] p = new byte[total];
        p[0] = 0x29;
        p[1] = 0x29;
        p[2] = (byte) type;
        p[3] = (byte) ((total - 5) >> 8);
        p[4] = (byte) (total - 5);
        System.arraycopy(terminal, 0, p, 5, 4);
        System.arraycopy(body, 0, p, 9, body.length);
        p[total - 2] = checksum(p, total - 2);
        p[total - 1] = 0x0d;
        return p;
    }

    static byte checksum(byte[] p, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= p[i];
        }
        return sum;
    }

    /** Four BCD bytes DDDMM.mmm; 80 added to the first pair marks a negative value. */
    static String coordinate(byte[] b, int at) {
        String digits = hex(Arrays.copyOfRange(b, at, at + 4));
        int first = Integer.parseInt(digits.substring(0, 2));
        String sign = first >= 80 ? "-" : "";
        int value = Integer.parseInt(String.format("%02d", first % 80) + digits.substring(2));
        return sign + value / 100000 + "°" + (value % 100000) / 1000.0 + "'";
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xff));
        }
        return s.toString();
    }
}
