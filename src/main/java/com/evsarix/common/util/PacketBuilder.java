/*
 * Builds binary frames for a socket protocol. The general frame holds start bytes, a type, a
 * length, terminal bytes, a body, an XOR check byte and a 0x0d end byte. The template frame is a
 * fixed frame refreshed with the current time, position and terminal bytes. Terminal bytes come
 * from JocApplication's phone number through ByteUtil.padHexTo12Bytes, and both kinds of frame put
 * the XOR of every preceding byte second from the end.
 */
package com.evsarix.common.util;

import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;

public class PacketBuilder {

	private final static String TAG = PacketBuilder.class.getSimpleName();
	private final static byte[] lock = new byte[0];
	private static PacketBuilder instance;

	/**
	 * Hex text of a complete frame that buildTemplatePacket uses as its starting bytes; it is
	 * public and mutable, so changing it changes every later template frame.
	 */
	public static String templatePacket = "29298000281DE08100120608151734022385341135511300000000F804C30AFFFF5D000014000000000000740D";

	public static PacketBuilder getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new PacketBuilder();
			}
		}

		return instance;
	}

	/**
	 * For a body of n bytes the frame is n + 11 long: start bytes at 0 and 1, type at 2, length at
	 * 3 and 4, terminal bytes at 3 and 5 to 8, body from 9, check byte at n + 9 and end byte at n
	 * + 10. A null body is sent as empty, which gives an 11-byte frame.
	 */
	public byte[] buildPacket(int messageType, byte[] body) {
		if (body == null) {
			body = new byte[0];
		}

		// 消息体属性 包体数据长度
		int packetBodyLen = 6 + body.length;
		// 头部3字节 + 包体 + 校验码1字节 + 结束符1字节
		int totalPacketLength = 3 + packetBodyLen + 1 + 1;
		byte[] packet = new byte[totalPacketLength];

		// 帧起始标志
		packet[0] = (byte) 0x29;
		packet[1] = (byte) 0x29;

		// 消息类型
		System.arraycopy(ByteUtil.intToBytes(messageType), 3, packet, 2, 1);

		// 包体数据长度
		System.arraycopy(ByteUtil.intToBytes(packetBodyLen), 2, packet, 3, 2);

		// 终端号码
		byte[] tmpBcd = ByteUtil.padHexTo12Bytes(JocApplication
				.getPhoneNumber());
		// Runs after the length copy, so index 3 ends up holding tmpBcd[1] rather than the length
		// byte written there before.
		System.arraycopy(tmpBcd, 1, packet, 3, 1);
		System.arraycopy(tmpBcd, 2, packet, 5, 4);

		// 包体（这里是协议体）
		System.arraycopy(body, 0, packet, 9, body.length);

		byte verifyCodeOffset = (byte) 0x00;
		int verifyLen = packetBodyLen + 3;
		// XORs bytes 0 through n + 8, which is everything before the check byte; for an empty body
		// that covers indexes 0 to 8.
		for (int i = 0; i < verifyLen; i++) {
			verifyCodeOffset ^= packet[i];
		}

		packet[totalPacketLength - 2] = verifyCodeOffset;
		packet[totalPacketLength - 1] = 0x0d;

		return packet;
	}

	/**
	 * Concatenates the BCD date-time, then the longitude, then the latitude, so the output order
	 * is the reverse of the parameter order.
	 */
	public static byte[] buildHeaderPacket(int latitude, int longitude) {
		String timestamp = DateUtil.nowShortTimestamp();
		byte[] timeBytes = ByteUtil.encodeDateTimeBcd(timestamp);
		byte[] lonBytes = ByteUtil.encodeCoordinate(longitude);
		byte[] latBytes = ByteUtil.encodeCoordinate(latitude);
		byte[] data = new byte[timeBytes.length + lonBytes.length
				+ latBytes.length];
		int offset = 0;
		System.arraycopy(timeBytes, 0, data, offset, timeBytes.length);
		offset += timeBytes.length;
		System.arraycopy(lonBytes, 0, data, offset, lonBytes.length);
		offset += lonBytes.length;
		System.arraycopy(latBytes, 0, data, offset, latBytes.length);
		Logger.log(TAG, "data bcdStr=: " + ByteUtil.bytesToBcdString(data));
		Logger.log(TAG, "data hexStr=: " + ByteUtil.bytesToHexString(data));
		return data;
	}

	/**
	 * Starts from templatePacket, overwrites the terminal bytes at 3 and 5 to 8 and writes time
	 * and position from index 9. It then recomputes the check byte over all but the last two
	 * bytes, and the final byte stays as in the template.
	 */
	public static byte[] buildTemplatePacket(int latitude, int longitude) {
		Logger.log(TAG, "deviceId=: " + JocApplication.getIMEI()
				+ " phoneNumber=: " + JocApplication.getPhoneNumber());
		byte[] packet = ByteUtil.hexToBytes(templatePacket);

		// 终端号码
		byte[] tmpBcd = ByteUtil.padHexTo12Bytes(JocApplication
				.getPhoneNumber());
		byte[] data = buildHeaderPacket(latitude, longitude);
		System.arraycopy(tmpBcd, 1, packet, 3, 1);
		System.arraycopy(tmpBcd, 2, packet, 5, 4);

		System.arraycopy(data, 0, packet, 9, data.length);
		byte verifyCodeOffset = (byte) 0x00;
		int verifyLen = packet.length - 2;
		for (int i = 0; i < verifyLen; ++i) {
			verifyCodeOffset ^= packet[i];
		}
		System.arraycopy(new byte[] { verifyCodeOffset }, 0, packet,
				packet.length - 2, 1);

		return packet;
	}

	/**
	 * Turns decimal degrees into degrees × 100000 plus minutes × 1000. For 116.5, d is 11650000, h
	 * is 11600000, m1 is 50000 and m2 is 30000, giving 11630000. Digits past the fifth decimal
	 * place are dropped by the int casts.
	 */
	public static int encodeCoordinate(double num) {
		int d = (int) (num * 100000);
		int h = d / 100000 * 100000;
		int m1 = d % 100000;
		int m2 = (int) (m1 * 60.0 / 100000.0 * 1000.0);
		return h + m2;
	}
}
