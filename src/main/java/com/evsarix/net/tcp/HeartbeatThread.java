/*
 * Runs a loop every three seconds that does nothing while no phone number is set or no network is
 * active. Otherwise it walks each server of the NioConnector, re-sends the GPS login while a
 * vehicle is known and the login flag is set, and writes the location bytes as a heartbeat to each
 * enabled server that is not connecting. checkCount is one counter for all servers and is cleared
 * only by a reset, so with maxCheckCount 5, the fifth heartbeat sent in total resets the server it
 * went to.
 */
package com.evsarix.net.tcp;

import com.nortenex.obd.vo.VehicleInfo;
import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 心跳线程
 */
public class HeartbeatThread extends Thread {

	private static final String LOG_TAG = HeartbeatThread.class.getSimpleName();

	private int checkCount = 0;
	private int maxCheckCount = 5;
	private int intervalSeconds = 3;
	
    @Override
    public void run() {
        // A round that throws is logged and the next one runs; only an interrupt ends the thread.
        while (true) {
            try {
                // intervalSeconds 3 gives a 3000 ms pause before every round, including the first.
                sleep(intervalSeconds * 1000);
                if (("" + JocApplication.getPhoneNumber()).equals("") || !JocApplication.isActiveNetwork()) {
                    continue;
                }

                NioConnector connector = TcpManager.getInstance().getConnectorInstance();
                if (connector == null) {
                    continue;
                }

                HashMap<Integer, NioConnector.ServerConnection> servers = connector.getServers();
                if (servers == null) {
                    // Unlike the skips above, a null map ends the thread.
                    return;
                }

                // Keys come from a second getServers() call but are looked up in the map fetched
                // above; a key without a value is skipped.
                Iterator<Integer> keys = connector.getServers().keySet().iterator();
                while (keys.hasNext()) {
                    Integer id = keys.next();
                    NioConnector.ServerConnection server = servers.get(id);
                    if (server == null) {
                        continue;
                    }
                    VehicleInfo vinfo = JocApplication.getVehicleInfo();
                    // Sent every round for each enabled server while the login flag stays set.
                    if(server.enabled&& vinfo != null && JocApplication.isGpsTcpLogin()){
                        TcpManager.getInstance().loginGpsServer(vinfo.getSimcard());
                    }

                    if (server.enabled&& !server.connecting) {
                        checkCount++;
                        Logger.log(LOG_TAG, "serverId=: " + server.serverId + " checkCount=: " + checkCount);

                        sendHeartbeat(server);
                        // For example, with two enabled servers checkCount goes 1, 2, 3, 4, 5, so
                        // the first server is reset during the third round and the count starts
                        // again at 0.
                        if (checkCount >= maxCheckCount) {
                            connector.resetServer(server);
                            checkCount = 0;
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A key with no ready operations triggers TcpManager.connect in place of a beat. Otherwise the
     * key must be valid and writable, and the server either writeReady or connected; the location
     * bytes are written only once finishConnect returns true.
     */
    private void sendHeartbeat(NioConnector.ServerConnection server) {
        try {
            SelectionKey selKey = server.selectionKey;
            if (selKey != null) {
                Logger.log(LOG_TAG, "Beat==selKey=: " + selKey + " readyOps=: " + selKey.readyOps());
                if(selKey.readyOps() == 0){
                    TcpManager.getInstance().connect();
                    return;
                }
            }

            if (selKey == null || !selKey.isValid() || !selKey.isWritable() || (!server.writeReady && !server.connected)) {
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(TcpManager.getInstance().getLocationBytes());
            SocketChannel channel = (SocketChannel) selKey.channel();
            if(!channel.finishConnect()) return;
            channel.write(buffer);
            buffer.flip();
            buffer.clear();
            Logger.log(LOG_TAG, "Beat==立即selKey: " + selKey + " serverId=: " + server.serverId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
