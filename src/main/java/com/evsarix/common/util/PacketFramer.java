/*
 * Puts a fixed 44-byte header in front of a payload. The setters write each header field into the
 * header's buffer at a fixed offset, then the buffer and the payload are copied into one array. A
 * static sequence counter goes into each header; it advances on every getInstance call, not once
 * per frame.
 */
package com.evsarix.common.util;

public class PacketFramer {

	private final static byte[] lock = new byte[0];
	private static PacketFramer instance;
	/**
	 * Only getInstance advances this, and buildFrame reads it unchanged, so frames built from one
	 * fetched instance share a number.
	 */
	private static volatile long sequence;

	public static PacketFramer getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new PacketFramer();
			}
		}
		sequence++;
		return instance;
	}

	/**
	 * Returns 44 + payload.length bytes with the header first; a null payload throws at
	 * payload.length. Message type and session are 0, flags A, B and C are 1, 0 and 1, and the
	 * timestamp is the current time in milliseconds.
	 */
	public byte[] buildFrame(byte[] payload) {
		PacketHeader header = new PacketHeader();
		int headerLen = header.getBuffer().length;
		header.setMessageType(0);
		header.setSessionId(0);
		header.setPayloadLength(payload.length);
		header.setFlagA(1);
		header.setFlagB(0);
		header.setFlagC(1);
		long timestamp = System.currentTimeMillis();
		header.setTimestamp(timestamp);
		header.setSequenceNumber(sequence);
		header.setReserved(0);

		int headerBodyLen = headerLen + payload.length;
		byte[] resultBuffer = new byte[headerBodyLen];
		int offset = 0;
		byte[] buffer = header.getBuffer();
		System.arraycopy(buffer, 0, resultBuffer, offset, headerLen);
		offset += headerLen;
		System.arraycopy(payload, 0, resultBuffer, offset, payload.length);

		return resultBuffer;
	}

	/**
	 * Field offsets are message type 0, session 4, payload length 8, flags A, B and C at 12, 16
	 * and 20, timestamp 24, sequence 32 and reserved 40, ending exactly at 44. Each setter copies
	 * the first 4 or 8 bytes of ByteUtil's conversion, so intToBytes must give at least 4 bytes
	 * and longToBytes at least 8.
	 */
	private class PacketHeader {

		private int messageType;
		private int sessionId;
		private int payloadLength;

		private int flagA;
		private int flagB;
		private int flagC;

		private long timestamp;
		private long sequenceNumber;
		private int reserved;

		// 固定44字节的帧头，各字段按顺序写入
		private byte[] buffer = new byte[44];

		/**
		 * Returns the live array rather than a copy, so later setter calls change bytes already
		 * handed out; buildFrame copies it only after every setter has run.
		 */
		public byte[] getBuffer() {
			return buffer;
		}

		private void setMessageType(int messageType) {
			this.messageType = messageType;
			System.arraycopy(ByteUtil.intToBytes(this.messageType), 0, buffer,
					0, Integer.SIZE / Byte.SIZE);
		}

		private void setSessionId(int sessionId) {
			this.sessionId = sessionId;
			System.arraycopy(ByteUtil.intToBytes(this.sessionId), 0, buffer,
					Integer.SIZE / Byte.SIZE, Integer.SIZE / Byte.SIZE);
		}

		private void setPayloadLength(int payloadLength) {
			this.payloadLength = payloadLength;
			System.arraycopy(ByteUtil.intToBytes(this.payloadLength), 0,
					buffer, Integer.SIZE / Byte.SIZE * 2, Integer.SIZE
							/ Byte.SIZE);
		}

		private void setFlagA(int flagA) {
			this.flagA = flagA;
			System.arraycopy(ByteUtil.intToBytes(this.flagA), 0, buffer,
					Integer.SIZE / Byte.SIZE * 3, Integer.SIZE / Byte.SIZE);
		}

		private void setFlagB(int flagB) {
			this.flagB = flagB;
			System.arraycopy(ByteUtil.intToBytes(this.flagB), 0, buffer,
					Integer.SIZE / Byte.SIZE * 4, Integer.SIZE / Byte.SIZE);
		}

		private void setFlagC(int flagC) {
			this.flagC = flagC;
			System.arraycopy(ByteUtil.intToBytes(this.flagC), 0, buffer,
					Integer.SIZE / Byte.SIZE * 5, Integer.SIZE / Byte.SIZE);
		}

		private void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			System.arraycopy(ByteUtil.longToBytes(this.timestamp), 0, buffer,
					Integer.SIZE / Byte.SIZE * 6, Long.SIZE / Byte.SIZE);
		}

		/**
		 * Offset 24 + 8 = 32, directly after the timestamp.
		 */
		private void setSequenceNumber(long sequenceNumber) {
			this.sequenceNumber = sequenceNumber;
			System.arraycopy(ByteUtil.longToBytes(this.sequenceNumber), 0,
					buffer, Integer.SIZE / Byte.SIZE * 6 + Long.SIZE
							/ Byte.SIZE, Long.SIZE / Byte.SIZE);
		}

		/**
		 * Offset 24 + 16 = 40; these 4 bytes fill the header up to 44.
		 */
		private void setReserved(int reserved) {
			this.reserved = reserved;
			System.arraycopy(
					ByteUtil.intToBytes(this.reserved),
					0,
					buffer,
					Integer.SIZE / Byte.SIZE * 6 + Long.SIZE / Byte.SIZE * 2,
					Integer.SIZE / Byte.SIZE);
		}
	}

}
