/*
 * Part of the stand-ins: a small loopback TCP server that hands each connection's bytes to the
 * stand-in (GpsStub, ImStub) until it has used them.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TcpStub {

    /** One client's connection, read on its own thread. */
    public class Connection extends Thread {
        private final Socket socket;

        protected Connection(Socket socket) {
            super(TcpStub.this.getClass().getSimpleName() + "-connection");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(chunk)) > 0;) {
                    pending.write(chunk, 0, n);
                    byte[] data = pending.toByteArray();
                    int used = consume(this, data);
                    pending.reset();
                    pending.write(data, used, data.length - used);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                connections.remove(this);
                closed(this);
                close();
            }
        }

        public synchronized void send(byte[] bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    protected final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private ServerSocket server;
    private volatile int accepted;

    /** A connection for the socket just taken (a subclass may keep its own state in it). */
    protected abstract Connection connection(Socket socket);

    /** Handles what whole messages data holds; returns how many bytes were used. */
    protected abstract int consume(Connection from, byte[] data);

    /** Told when a connection has gone. */
    protected void closed(Connection gone) {
    }

    /** Listens on a free port of host. */
    protected void listen(String host) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
                try {
                    while (true) {
                        Connection c = connection(server.accept());
                        connections.add(c);
                        accepted++;
                        c.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Connections taken since the start. */
    public int accepted() {
        return accepted;
    }

    public void stop() throws IOException {
        server.close();
        closeConnections();
    }

    /** Closes every open connection, as a restarting server does. */
    public void closeConnections() {
        for (Connection c : connections) {
            c.close();
        }
    }
}
