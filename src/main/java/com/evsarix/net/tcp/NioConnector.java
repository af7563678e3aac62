/*
 * Keeps one non-blocking TCP channel per registered ServerConnection and moves bytes through
 * per-server queues. start() submits a connect task for each server to the thread pool, opens the
 * shared Selector and starts two threads. SelectLoop selects under the shared lock and passes each
 * selected key to processKey. That method reads into receiveQueue and notifies observers with the
 * server id, or drains sendQueue when the socket is writable. ConnectionChecker reconnects enabled
 * servers marked not alive. sendData writes at once only when the key is writable, the server is
 * verified or write-ready and nothing is queued; otherwise the data waits in sendQueue.
 */
package com.evsarix.net.tcp;

import com.evsarix.common.JocApplication;
import com.evsarix.common.JocService;
import com.evsarix.common.config.Logger;
import com.evsarix.common.config.MessageCenter;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.PacketFramer;
import com.evsarix.common.util.ThreadPoolHelper;
import com.evsarix.model.Head;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Set;

/**
 * Observers get the server id as the argument each time a read adds a message to that server's
 * receiveQueue.
 */
public class NioConnector extends Observable {
	private static final String TAG = NioConnector.class.getSimpleName();
	private Selector selector;
	private SelectLoop selectThread;
	private ConnectionChecker checkThread;
	/**
	 * Pause in ms between select passes, taken outside the lock so connect tasks and close calls
	 * can acquire it.
	 */
	private long loopInterval = 10;
	/**
	 * Longest time in ms a select blocks while holding the lock; stop() calls wakeup so it need
	 * not wait this out.
	 */
	private long selectTimeout = 2000;

	/**
	 * Keyed by serverId; adding a connection with an id already present replaces the earlier one.
	 */
	private HashMap<Integer, ServerConnection> servers = new HashMap<>();	
	/**
	 * Sleep in ms between ConnectionChecker passes.
	 */
	private long checkInterval = 4000;
	/**
	 * Guards the selector and channel registration: connect tasks, close calls, stop and each
	 * select pass all hold it, so a registration waits for the current select pass to end.
	 */
	private byte[] lock = new byte[0];

	/**
	 * start() connects only the servers present when it runs.
	 */
	public void addServer(ServerConnection s) {
		servers.put(s.serverId, s);
	}

	public synchronized HashMap<Integer, ServerConnection> getServers() {
		return servers;
	}

	public void start() {
		for (Integer serverId: servers.keySet()) {
			ServerConnection s = servers.get(serverId);
			if (s != null) {
				connectServer(s);
			}
		}
		// Opened before the select loop starts, which would otherwise end at once if it ran
		// before the first connect task.
		try {
			openSelector();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		selectThread = new SelectLoop();
		checkThread = new ConnectionChecker();
		selectThread.start();
		checkThread.start();
	}

	/**
	 * Closing a channel also cancels its key, so the next select pass drops it; selectionKey
	 * itself stays set until a connect task calls closeKey.
	 */
	public void closeServer(ServerConnection s) {
		try {
			synchronized (lock) {
				if (s != null) {
					SelectionKey key = s.selectionKey;
					if (key != null) {
						SocketChannel ch = (SocketChannel) key.channel();
						ch.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * reconnectServer acts only when the server is enabled and the network is active, so a reset
	 * while a connect task is pending only closes.
	 */
	public void resetServer(ServerConnection s) {
		closeServer(s);
		reconnectServer(s);
	}

	public void reconnectServer(ServerConnection s) {
		try {
			if (s != null) {
				connectServer(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flags and queues are left as they are, so queued data is still there for the next
	 * connection.
	 */
	public void closeAllChannels() {
		try {
			synchronized (lock) {
				for (Integer serverId: servers.keySet()) {
					ServerConnection s = servers.get(serverId);
					if (s != null) {
						SelectionKey key = s.selectionKey;
						if (key != null) {
							SocketChannel ch = (SocketChannel) key.channel();
							ch.close();
							key.cancel();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The lock here covers only submitting the tasks; each task takes it again on its pool thread.
	 */
	public void reconnectAll() {
		try {
			synchronized (lock) {
				for (Integer serverId: servers.keySet()) {
					ServerConnection s = servers.get(serverId);
					if (s != null) {
						connectServer(s);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized on the connector, not on lock; the selector is opened only while none exists,
	 * so after stop() nulls it the next connect task opens a new one.
	 */
	private synchronized void openSelector() throws IOException {
		if (selector == null) {
			this.selector = Selector.open();
		}
	}

	/**
	 * Clearing enabled before submitting the task makes it the in-progress gate: further calls and
	 * ConnectionChecker skip this server until the task sets it again, on success or on
	 * IOException. connected and verifyCount are reset so the new channel must log in again.
	 */
	private void connectServer(final ServerConnection server) {
		Logger.log(TAG, "isActiveNetwork=: "+JocApplication.isActiveNetwork()+".......");
		// With no active network nothing changes, not even the flags.
		if (!JocApplication.isActiveNetwork()) return;
		
		if (server.enabled) {
			server.connecting = false;
			server.enabled = false;
			server.connected = false;
			server.verifyCount = 0;
			ThreadPoolHelper.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					SelectionKey key = null;
					try {
						synchronized (lock) {
							openSelector();
							// The previous channel is dropped before a new key replaces it.
							server.closeKey();
							SocketChannel channel = openChannel(server);
							// Registering every op the channel supports (connect, read, write)
							// keeps the key selected whenever the socket is writable, which is
							// what drives flushQueue.
							key = channel.register(selector, channel.validOps());
							server.selectionKey = key;
							server.enabled = true;
							Logger.log(TAG, "socket on create success!!! serverId=: "
									+ server.serverId);
						}
					} catch (IOException e) {
						// Re-enabled so a later ConnectionChecker pass can try again.
						server.enabled = true;
						e.printStackTrace();
					}

				}
			});
		}

	}

	/**
	 * connect on a non-blocking channel usually returns before the handshake ends; finishConnect
	 * in processKey, sendData or flushQueue completes it.
	 */
	private SocketChannel openChannel(ServerConnection s) throws IOException {
		InetSocketAddress socketAddress = new InetSocketAddress(s.host, s.port);
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.socket().setKeepAlive(true);
		socketChannel.connect(socketAddress);
		return socketChannel;
	}

	/**
	 * 重新发送登录包
	 * @param serverId
	 */
	public void loginServer(int serverId) {
		// Resetting verifyCount lifts the attempt limit (maxVerifyCount is 1 by default) so
		// sendLoginPacket may write again.
		ServerConnection s = getServer(serverId);
		if (s != null) {
			s.verifyCount = 0;
			sendLoginPacket(s);
		}
	}

	private void sendLoginPacket(ServerConnection s) {
		try {
			if (s != null) {
				SelectionKey key = s.selectionKey;
				// With the default maxVerifyCount of 1, a second call writes nothing until
				// verifyCount is reset.
				if (key != null && key.isValid() && key.isWritable()
						&& JocApplication.isLogin() && s.verifyCount < s.maxVerifyCount) {
					s.verifyCount++;
					Logger.log(TAG, "login server.iVerifyCount: "
							+ s.verifyCount);
					String head = new Head(MessageCenter.netId.CF_LOGIN_SERVER_VERIFY,"").toString();					
					String body = "\"Body\":null}";
					Logger.log(TAG, "login: " + head +body);
					// The head and body strings are concatenated, encoded as UTF-8 and framed by
					// PacketFramer before the write.
					ByteBuffer buf = ByteBuffer.wrap(PacketFramer.getInstance().buildFrame((head+body).getBytes("utf-8")));
					SocketChannel socketChannel = (SocketChannel) key.channel();
					socketChannel.write(buf);
					buf.flip();
					buf.clear();
					Logger.log(TAG, "login write data done.... ");
				}
			}
		} catch (Exception e) {
		}

	}

	/*
	 * 发送到 服务器
	 */
	public void sendData(int serverId, byte[] data) {
		ServerConnection s = servers.get(serverId);
		Logger.log(TAG, "sendData hex=: " + ByteUtil.bytesToHexString(data));
		try {
			if (s == null) {
				return;
			}
			SelectionKey key = s.selectionKey;
			Logger.log(TAG, "selKey=: " + key);
			// With no usable key, a connect starts and the data waits for flushQueue, which sends
			// it once the key turns writable.
			if (key == null || !key.isValid() || !key.isWritable()) {
				connectServer(s);
				queueData(s, data);
				return;
			}

			// Neither write-ready nor verified: a login attempt goes out and the data waits in the
			// queue.
			if (!s.writeReady && !s.connected) {
				s.verifyCount = 0;
				sendLoginPacket(s);
				queueData(s, data);
				return;
			}

			// Data still queued goes out first, so this waits behind it.
			if (!s.sendQueue.isEmpty()) {
				queueData(s, data);
				return;
			}

			ByteBuffer buf = ByteBuffer.wrap(data);
			SocketChannel socketChannel = (SocketChannel) key.channel();
			if (socketChannel.finishConnect()) {
				socketChannel.write(buf);
				// A partial write puts the remainder at the queue head, where flushQueue sends it
				// before anything newer.
				requeueUnwritten(s, buf);
				buf.flip();
				buf.clear();
				Logger.log(TAG, "立即selKey: " + key+" serverId=: "+serverId);
			}
		} catch (Exception e) {
			// On any failure a reconnect starts and the data is queued for the next connection.
			e.printStackTrace();
			connectServer(s);
			queueData(s, data);
		}
	}

	/*
	 * 缓存未发送成功的数据以便重新发送
	 */
	//插入
	private void queueData(ServerConnection s, byte[] data) {
		// Under the queue's monitor, as flushQueue drains it on the select thread.
		synchronized (s.sendQueue) {
			//先删除
			if (s.sendQueue.size()>20) {
				// When more than 20 entries are queued, the oldest is dropped before adding, so
				// this path never grows the queue past 21. requeueUnwritten adds without this
				// limit.
				s.sendQueue.poll();
				Logger.log(TAG, "数据被压出sendLinkedList serverId=: "+s.serverId);
			}
			try {
				boolean isRepeat = false;
				// byte[] equals is identity, so only the very same array counts as a repeat; equal
				// content in two arrays is kept twice.
				for(int i=0,size = s.sendQueue.size();i<size;i++){
					if(s.sendQueue.get(i).equals(data)){
						isRepeat=true;
						break;
					}
				}

				//再插入
				if(!isRepeat){
					s.sendQueue.offer(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts what a write left of buf at the head of the queue, to go out before anything else.
	 */
	private void requeueUnwritten(ServerConnection s, ByteBuffer buf) {
		if (buf.hasRemaining()) {
			synchronized (s.sendQueue) {
				// Copies only position to limit, the bytes write did not take; for example, a
				// 100-byte buffer with 60 bytes written requeues 40.
				s.sendQueue.addFirst(Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
			}
		}
	}

	/*
	 * 对过去的为发送数据队列的请求再发送出去
	 */
	private void flushQueue(ServerConnection s) throws IOException {
		// Until login is verified nothing queued is sent; each writable event retries the login,
		// still capped by verifyCount.
		if (!s.writeReady && !s.connected) {
			sendLoginPacket(s);
			return;
		}
		LinkedList<byte[]> sendQueue = s.sendQueue;
		synchronized (sendQueue) {
			if (sendQueue.size() > 0) {
				SocketChannel socketChannel = (SocketChannel) s.selectionKey
						.channel();
				// Returns with the queue intact while the connect is still pending.
				if (!socketChannel.finishConnect()) {
					return;
				}
				byte[] data;
				// Drains the queue under its monitor once the connect has finished, until the socket
				// takes only part of a message: the rest goes back to the head for the next pass.
				while ((data = sendQueue.poll()) != null) {
					ByteBuffer buf = ByteBuffer.wrap(data);
					socketChannel.write(buf);
					if (buf.hasRemaining()) {
						requeueUnwritten(s, buf);
						break;
					}
					buf.flip();
					buf.clear();
				}
				Logger.log(TAG, "缓存selKey: " + s.selectionKey+" serverId=: "+s.serverId);
			}
		}
	}

	/**
	 * Runs on the select thread under lock. One key can be connectable, readable and writable in
	 * the same pass, and each readiness is handled in that order.
	 */
	private void processKey(SelectionKey selKey) {
		ServerConnection s = findServerByKey(selKey);
		if (s == null) {
			Logger.log(TAG, "do processSelKey,server is null of  SelectionKey=: "+ selKey);
			return;
		}
		try {
			// Until finishConnect reports the connection complete, the rest of the pass is
			// skipped.
			if (selKey.isValid() && selKey.isConnectable()) {
				SocketChannel socketChannel = (SocketChannel) selKey.channel();
				if (!socketChannel.finishConnect()) {
					return;
				}
			}
			if (selKey.isValid() && selKey.isReadable()) {
				s.alive = true;
				// Reads 1 KB chunks until read returns 0 or -1, so one event collects all
				// available bytes as a single entry: 2,500 bytes arrive as 1024 + 1024 + 452 in
				// one message, whatever their frame boundaries.
				ByteBuffer bb = ByteBuffer.allocate(1024);
				bb.clear();
				ByteArrayOutputStream receiveData = new ByteArrayOutputStream();
				SocketChannel socketChannel = (SocketChannel) selKey.channel();

				if (!socketChannel.finishConnect()) {
					return;
				}
				int byteRead;
				while ((byteRead = socketChannel.read(bb)) > 0) {
					receiveData.write(bb.array(), 0, byteRead);
					bb.clear();
				}
				if (receiveData.size() > 0) {
					byte[] message = receiveData.toByteArray();
					Logger.log(TAG, "recv hex: "+ByteUtil.bytesToHexString(message));
					// Observers are notified after the message is queued, so they find it in
					// receiveQueue.
					s.receiveQueue.offer(message);
					// notify listeners
					setChanged();
					notifyObservers(s.serverId);
					receiveData.close();

				}
				if (byteRead < 0) {
					// The server closed the connection: the channel is closed and the server marked
					// dead, so ConnectionChecker reconnects it.
					socketChannel.close();
					s.alive = false;
				}
			}
			if (selKey.isValid() && selKey.isWritable()) {
				// A writable event counts as a sign of life, which ConnectionChecker reads.
				s.alive = true;
				flushQueue(s);
			}
		} catch (IOException e) {
			// An IOException marks the server dead; the next ConnectionChecker pass reconnects it
			// if it is enabled.
			if (s != null) {
				s.alive = false;
			}
		}
	}

	/**
	 * 函数参数 selectionKey 找到相对应的 ServerConnection
	 * @param selectionKey
	 * @return
	 */
	private ServerConnection findServerByKey(SelectionKey selectionKey) {
		ServerConnection server = null;
		// Linear scan; a key that belongs to no server, such as one from a replaced channel,
		// yields null.
		for (int serverId: servers.keySet()) {
			ServerConnection s = servers.get(serverId);
			if (s != null) {
				if (selectionKey.equals(s.selectionKey)) {
					server = s;
					break;
				}
			}
		}
		return server;
	}

	private ServerConnection getServer(int serverId) {
		return servers.get(serverId);
	}

	/**
	 * Hands out the live queue itself; an unknown id gets a fresh empty list on each call.
	 */
	public LinkedList<byte[]> getReceiveQueue(int serverId) {
		LinkedList<byte[]> queue = new LinkedList<byte[]>();
		ServerConnection s = getServer(serverId);
		if (s != null) {
			queue = s.receiveQueue;
		}
		return queue;
	}

	/**
	 * These setters ignore unknown ids.
	 */
	protected void setConnected(int serverId, boolean connected) {
		ServerConnection s = getServer(serverId);
		if (s != null) {
			s.connected = connected;
		}
	}

	protected void setConnecting(int serverId, boolean connecting) {
		ServerConnection s = getServer(serverId);
		if (s != null) {
			s.connecting = connecting;
		}
	}

	/**
	 * writeReady true lets sendData and flushQueue skip the login gate for this server.
	 */
	protected void setWriteReady(int serverId, boolean writeReady) {
		ServerConnection s = getServer(serverId);
		if (s != null) {
			s.writeReady = writeReady;
		}
	}

	protected void addTimeoutTask(int serverId, long dataId, Runnable task) {
		// Keyed by dataId, so a second task with the same id replaces the first in the map while
		// both stay posted on the handler.
		getServer(serverId).timeoutTasks.put(dataId, task);
	}

	protected void removeTimeoutTask(int serverId, long dataId,
			boolean unschedule) {
		ServerConnection s = getServer(serverId);
		Logger.log(TAG, "serverId=: "+serverId+" server=: "+s);
		if (s == null) {
			return;
		}
		
		// With unschedule the pending Runnable is also taken off the main handler so it does not
		// run; without it only the map entry goes, as when a task that is already running clears
		// itself.
		HashMap<Long, Runnable> tasks = s.timeoutTasks;
		synchronized (tasks) {
			if (unschedule) {
				Runnable task = tasks.get(dataId);
				if (task != null) {
					JocService.mainHandler.removeCallbacks(task);
				}
			}
			tasks.remove(dataId);
		}
	}

	/**
	 * Only server 101 has a rule: a queued packet whose byte 2 is GPS_CTL_CENTER and whose byte 10
	 * equals params[1] is removed along with its map entry, so it is not resent after its timeout
	 * was reported.
	 */
	protected void checkTimeoutData(int serverId, long dataId, Integer[] params) {
		ServerConnection s = getServer(serverId);
		// 从发送队列中取出数据，直到找到超时的那条
		synchronized(s.sendQueue){
			boolean isRepeat = false;
			LinkedList<byte[]> queue = s.sendQueue;
			if (queue.size()>0) {
				// Only the matching message leaves the queue; the search stops at the first match.
				for (byte[] message : new LinkedList<byte[]>(queue)) {
					switch (serverId) {
					case 101:
						switch(message[2]&0xFF){
						case MessageCenter.netId.GPS_CTL_CENTER:
							if((message[10]&0xFF)==(params[1])){
							    s.sendQueue.remove(message);
							    removeTimeoutTask(serverId, dataId, false);
							    isRepeat=true;
							}
							break;
						}
						break;
					}
					//数据已经被找到
					if (isRepeat) {
						break;
					}
				}	
				if (isRepeat) {
					Logger.log(TAG, "delete timeout data dataId=: " + dataId+" netId=: "+params[0]+" serverId=: "+s.serverId);
				}
			}
		}
	}

	/**
	 * Ends the select and checker threads, so that a replaced connector no longer reconnects its
	 * servers.
	 */
	public void stop() {
		checkThread.interrupt();
		Selector current = selector;
		if (current != null) {
			// wakeup makes a blocked select return, so the select thread releases the lock and the
			// close below need not wait out selectTimeout.
			current.wakeup();
		}
		synchronized (lock) {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// With selector null the next select pass breaks out, which ends SelectLoop.
			selector = null;
		}
	}

	/**
	 * Called from SelectLoop itself when it is interrupted.
	 */
	private void stopSelectThread() {
		if (selectThread != null) {
			selectThread.interrupt();
			selectThread = null;
		}
	}

	/**
	 * Selected keys are handled while lock is held, so connect tasks and close calls wait until
	 * the pass ends.
	 */
	private class SelectLoop extends Thread {
		@Override
		public void run() {
			while (true) {
				try {
					synchronized (lock) {
						// The loop ends for good if no selector exists. start() opens it and stop()
						// closes it.
						if (selector == null) {
							break;
						}
						selector.select(selectTimeout);
						if (selector != null) {
							Set<SelectionKey> keys = selector.selectedKeys();
							for (SelectionKey key : keys) {
								processKey(key);
							}
						}
					}

					// Sleeping outside the lock gives waiting connect tasks a chance to take it.
					sleep(loopInterval);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					stopSelectThread();
				}
			}
		}
	}

	/**
	 * Every 4000 ms an enabled server that is not alive gets a reconnect. Any other server that is
	 * not write-ready is marked not alive, so unless processKey sets alive again before the next
	 * pass, that pass reconnects it. An interrupt from stop() ends the loop.
	 */
	private class ConnectionChecker extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					sleep(checkInterval);
					ServerConnection server;
					for (Integer serverId: servers.keySet()) {
						server = servers.get(serverId);
						if (server != null) {
							if (server.enabled && !server.alive) {
								connectServer(server);
							} else {
								if (!server.writeReady) {
									server.alive = false;
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Per-server state shared by the select, checker, pool and caller threads.
	 */
	public static class ServerConnection {
		public int serverId;
		public String host;
		public int port;
		public LinkedList<byte[]> sendQueue;
		public LinkedList<byte[]> receiveQueue;
		private byte[] lock = new byte[0];
		public SelectionKey selectionKey;
		public boolean connecting = false;
		/**
		 * Also the gate for connectServer: false while a connect task is pending.
		 */
		public boolean enabled = true;
		public boolean connected = false;
		public boolean writeReady = false;
		/**
		 * Counts login packets sent since the last reset; sendLoginPacket stops at maxVerifyCount.
		 */
		public int verifyCount = 0;
		public int maxVerifyCount = 1;
		/**
		 * Starts true so the first ConnectionChecker pass does not reconnect before the first
		 * connect has run.
		 */
		public boolean alive = true;
		public HashMap<Long, Runnable> timeoutTasks;
		public ServerConnection(int serverId, String host,
				int port) {
			super();
			this.serverId = serverId;
			this.host = host;
			this.port = port;
			this.sendQueue = new LinkedList<byte[]>();
			this.receiveQueue = new LinkedList<byte[]>();
			this.timeoutTasks = new HashMap<Long, Runnable>();
		}

		/**
		 * Cancels the key and closes its channel.
		 */
		private void closeKey() throws IOException {
			if (selectionKey != null) {
				selectionKey.cancel();
				selectionKey.channel().close();
				selectionKey = null;
			}
		}

	}
}
