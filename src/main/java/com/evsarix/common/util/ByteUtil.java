/*
 * Static helpers that convert between primitives, hex or BCD text and byte arrays, and that
 * serialize Java objects to bytes. Multi-byte numbers are big-endian throughout, so each encoder
 * pairs with its decoder, for example intToBytes with bytesToInt. The BCD encoders
 * encodeCoordinate, encodeDateTimeBcd and padHexTo12Bytes all build their bytes through
 * asciiHexToBytes. Decimal digit pairs are read as hex digits, so "45" becomes byte 0x45.
 */
package com.evsarix.common.util;

import com.evsarix.common.config.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 字节数组工具类
 * 
 */
public class ByteUtil {
	private static final  String TAG = ByteUtil.class.getSimpleName();
	/**
	 * 将int(四字节)转换为byte[](四字节),高位在前
	 *
	 * @param res 任意整数
	 * @return 整数转成4字节数组
	 */
	public static byte[] intToBytes(int res) {
		// Masks each byte out of res, most significant first. For example, 0x12345678 gives {0x12,
		// 0x34, 0x56, 0x78}.
		byte[] targets = new byte[4];

		targets[3] = (byte) (res & 0xff);// 最低位
		targets[2] = (byte) ((res & 0xff00) >> 8);// 次低位
		targets[1] = (byte) ((res & 0xff0000) >> 16);// 次高位
		targets[0] = (byte) ((res & 0xff000000) >> 24);// 最高位
		return targets;
	}

	/**
	 * 4字节数组(高位在前)转换为整数
	 * 
	 * @param buf
	 * @return 转换后的整数
	 */
	public static int bytesToInt(byte[] buf) {
		// Each byte is masked after shifting, so sign extension of negative bytes cannot leak into
		// higher bits. Reads only buf[0..3].
		return (buf[3] & 0xff) |

		((buf[2] << 8) & 0xff00) |

		((buf[1] << 16) & 0xff0000) |

		((buf[0] << 24) & 0xff000000);

	}

	/**
	 * 获取两个字节组成的short,高位在前(buf[0]),低位在后(buf[1]).
	 * 
	 * @param buf
	 * @return
	 */
	public static int bytesToShort(byte[] buf) {
		// Returns an int in 0..65535 rather than a signed short. For example, {0xFF, 0x01} gives
		// 65281.
		return (buf[1] << 0 & 0x00ff) | (buf[0] << 8 & 0xff00);
	}

	/**
	 * 无符号byte转int
	 * 
	 * @param b
	 * @return
	 */
	public static int unsignedByteToInt(byte b) {
		// The mask drops sign extension, so (byte) -1 gives 255.
		return b << 0 & 0xff;
	}

	/**
	 * long型转字节数组,高位在前低位在后。
	 */
	public static byte[] longToBytes(long number) {
		// The unsigned shift puts byte i at bits 56-8i. Index 0 is the most significant byte.
		byte[] b = new byte[8];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (number >>> (56 - i * 8));
		}
		return b;
	}

	/**
	 * 字节数组转整数long类型,高位在前低位在后
	 */
	public static long bytesToLong(byte[] b) {
		// Shifts the running value left one byte per step and ORs in the next unsigned byte. Only
		// the first eight entries of b are read.
		long s = 0;
		for (int i = 0; i < 8; i++) {
			s = s << 8 | b[i] & 0xff;
		}
		return s;
	}

	/**
	 * 将byte[]转成16进制表示字符串,各字节以空格分隔
	 * 
	 * @param b 字节数组
	 * @return
	 */
	public static String bytesToHexString(byte[] b) {
		String hexStr = "";
		final StringBuffer sb = new StringBuffer("");
		int n = 0;
		for (int i = 0; i < b.length; i++) {
			if (i != 0)
				sb.append(" ");
			// Single-digit values are left-padded, so {0x0A, 0xFF} gives "0A FF". An empty array
			// gives "".
			n = b[i] & 0xFF;
			hexStr = Integer.toHexString(n).toUpperCase();
			if (hexStr.length() == 1)
				sb.append("0").append(hexStr);
			else
				sb.append(hexStr);
		}
		return sb.toString();
	}

	/**
	 * 字符转换为字节数组
	 * 
	 * @param hexString
	 *            16进制表示字符串(大写),无空格
	 * @return 字节数组
	 */
	public static byte[] hexToBytes(String hexString) {
		final String HEX = "0123456789ABCDEF";
		// Only upper-case digits are found by indexOf. An odd trailing character is ignored
		// because the length is halved.
		char[] ch = hexString.toCharArray();
		byte[] b = new byte[hexString.length() / 2];
		for (int j = 0; j < b.length; j++) {
			b[j] = (byte) ((HEX.indexOf(ch[j * 2]) * 16 + HEX.indexOf(ch[j * 2 + 1])) & 0xff);
		}
		return b;
	}

	
	/**
	 * 转换两个16进制值为字节
	 * 
	 * @param hexLeft
	 * 
	 * @param hexRight
	 * 
	 * @return
	 */

	private static byte hexPairToByte(String hexLeft, String hexRight) {
		// Byte.decode parses one hex digit (0..15), and the left one is moved into the high
		// nibble. For example, "A" and "3" give 0xA3.
		Byte left = Byte.decode("0x" + hexLeft);
		left = (byte) (left << 4);
		Byte right = Byte.decode("0x" + hexRight);
		return (byte) (left | right);
	}

	/**
	 * 将16进制的字符串转换为字节数组
	 * 
	 * @param hexString
	 *            16进制的字符串 - 只能字符 注意:输入字符长度必需是偶数.
	 * @return 字节数组
	 *         若字符串中有非0-F字符,则不一定能返回正确字节数组.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		int stringLength = hexString.length();
		int byteCnt = stringLength / 2;
		byte[] buffer = new byte[byteCnt];
		// Walks the string two characters at a time. An odd final character is dropped.
		for (int i = 0; i < byteCnt; i++) {
			String left = hexString.substring(i * 2, 2 * i + 1);
			String right = hexString.substring(2 * i + 1, 2 * i + 2);
			buffer[i] = hexPairToByte(left, right);
		}
		return buffer;
	}

	/**
	 * 将对象转换为字节数组
	 * @param ser
	 * @return
	 * @throws IOException
	 */
	public static final byte[] serialize(Serializable ser) throws IOException  {  
		// Uses standard Java object serialization. The stream is closed before toByteArray so all
		// buffered data is in bos.
		ByteArrayOutputStream bos = new ByteArrayOutputStream ();  
	    ObjectOutputStream oos = new ObjectOutputStream (bos);  
	    oos.writeObject(ser);  
	    oos.flush();  
	    oos.close();  
	    return bos.toByteArray();  
	}
	
   /** 
    * 将字节数组转换为对象 
    * @param in 
    *      序列化后的字节数组 
    * @return 
    * @throws IOException 
    * @throws ClassNotFoundException 
    */  
    public static final Object deserialize(byte[] in) throws IOException, ClassNotFoundException  
    {  
        // Reverses serialize. The caller must cast the result and handle ClassNotFoundException.
        ByteArrayInputStream bis = new ByteArrayInputStream (in);  
        ObjectInputStream ois = new ObjectInputStream (bis);  
        Object obj = ois.readObject();  
        ois.close();  
        return obj;  
    }  

	/**
	 * BCD字节转十进制字符
	 * @param bytes
	 * @return
	 */
	public static String bytesToBcdString(byte[] bytes) {
		// Appends each nibble as a decimal number, high nibble first.
		StringBuffer temp = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			temp.append((byte) ((bytes[i] & 0xf0) >>> 4));
			temp.append((byte) (bytes[i] & 0x0f));
		}
		// Drops at most one leading "0". For example, {0x01, 0x23} gives "0123", then "123".
		return (temp.toString().substring(0, 1).equalsIgnoreCase("0")) ? temp
				.toString().substring(1) : temp.toString();
	}
	
	/**
	 * 将16进制的字符串转换为字节数组
	 * @param val 16进制的字符串 - 只能字符
	 * @return 字节数组
	 */
	public static byte[] asciiHexToBytes(String val) {
		
		// Accepts upper- or lower-case hex. Characters that are neither digits nor lower-case
		// letters are treated as upper-case letters.
		int size = val.length();
		
		//如果参数为奇，则前面补0变成2的倍数
		if( (size % 2) !=0 ){
			val = "0" + val;
			size = val.length();
		}
		// After padding the length is even, so the size < 2 branch is reached only for the empty
		// string, which yields an empty array. For example, "A" becomes "0A" and gives {0x0A}.
		byte[] result = new byte[ size<2 ? size : size/2];
		byte[] bytes  = val.getBytes();
		
		for (int j = 0; j < val.length() / 2; j++) {
			int first;
			if (bytes[2 * j] >= 0x30 && bytes[2 * j] <= 0x39) {
				first = bytes[2 * j] - 0x30;
			} else if (bytes[2 * j] >= 0x61 && bytes[2 * j] <= 0x7A) {
				first = bytes[2 * j] - 0x61 + 10;
			} else {
				first = bytes[2 * j] - 0x41 + 10;
			}
			int second;
			if (bytes[2 * j + 1] >= 0x30 && bytes[2 * j + 1] <= 0x39) {
				second = bytes[2 * j + 1] - 0x30;
			} else if (bytes[2 * j + 1] >= 0x61 && bytes[2 * j + 1] <= 0x7A) {
				second = bytes[2 * j + 1] - 0x61 + 10;
			} else {
				second = bytes[2 * j + 1] - 0x41 + 10;
			}
			int temp = first * 16 + second;
			result[j] = (byte) temp;
		}
		return result;
	}
	
	public static String intToHexString(int i){
		// Keeps only the lowest byte, so 300 (0x12C) gives "2C".
		byte[] b = ByteUtil.intToBytes(i);
		return byteToHexString(b[3]);
	}
	
	public static String byteToHexString(byte b){
		int value = b;
		String s = Integer.toHexString(value&0xFF).toUpperCase();
		if(s.length()==1){
			s="0"+s;
		}
		return s;
	}
	
	
	public static byte[] encodeCoordinate(int value) {
		// Splits the absolute value into four two-digit decimal groups and BCD-encodes each one.
		// For example, 31234567 gives i0=31, i1=23, i2=45, i3=67 and bytes 0x31 0x23 0x45 0x67.
		int abs = Math.abs(value);
		int i0 = abs/1000000;
		int i1 = (int)((abs%1000000)/10000d);
		int i2 = (int)((abs%10000)/100d);
		int i3 = abs%100;
		// Negative values are marked by adding 80 to the first group. For example, -1234567 gives
		// i0=81, so the first byte is 0x81.
		if (value<0) {
			i0 += 80;
		}
		
		byte[] bs = new byte[4];
		// Each group string is parsed as hex and only the first resulting byte is kept.
		bs[0] = asciiHexToBytes(padTwoDigits(i0))[0];
		bs[1] = asciiHexToBytes(padTwoDigits(i1))[0];
		bs[2] = asciiHexToBytes(padTwoDigits(i2))[0];
		bs[3] = asciiHexToBytes(padTwoDigits(i3))[0];
		
		Logger.log(TAG, "经/纬度int=: i0=" + i0 +", i1=" + i1 + ", i2="+ i2 +", i3="+i3);
		return bs;
	}
	
	/**
	 * 整数转成至少两位的字符串,不足两位前面补0
	 * @param i
	 * @return
	 */
	public static String padTwoDigits(int i) {
		// Only a one-digit result is padded. Negative or three-digit values pass through
		// unchanged.
		String s = ""+i;
		if (s.length()==1) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * BCD编码
	 * @param dt
	 * @return
	 */
	public static byte[] encodeDateTimeBcd(String dt) {
		// Needs at least 12 characters. Each two-digit pair becomes one BCD byte, so
		// "123456789012" gives 0x12 0x34 0x56 0x78 0x90 0x12.
		byte[] bytes = new byte[12/2];
		bytes[0] = asciiHexToBytes(dt.substring(0, 2))[0];
		bytes[1] = asciiHexToBytes(dt.substring(2, 4))[0];
		bytes[2] = asciiHexToBytes(dt.substring(4, 6))[0];
		bytes[3] = asciiHexToBytes(dt.substring(6, 8))[0];
		bytes[4] = asciiHexToBytes(dt.substring(8, 10))[0];
		bytes[5] = asciiHexToBytes(dt.substring(10, 12))[0];
		return bytes;
	}


	/**
	 * 将AscII16进制的字符串重整定义为6个字节长度的字节数组
	 * 不足12位则在前面补0
	 * @param val 16进制的字符串 - 只能字符
	 * @return 字节数组
	 */
	public static byte[] padHexTo12Bytes(String val) {
		
		//字符串补位处理
		if(val==null) val = "";
		StringBuffer strbuff = new StringBuffer("");
		// Left-pads with zeros up to 12 characters. For example, "ABC" becomes "000000000ABC" and
		// gives 00 00 00 00 0A BC. Null gives six zero bytes. Input longer than 12 characters is
		// not trimmed, so the result is longer than 6 bytes.
		int addsize = 12-val.length();
		for(int i=0; i<addsize; i++){
			strbuff.append("0");
		}
		strbuff.append(val);
		
		//转换16进制为字节数组
		byte[] result = ByteUtil.asciiHexToBytes(strbuff.toString());//12/2
		return result;
	}
	
}
