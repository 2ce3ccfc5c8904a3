/*
 * Converts between primitive values, dates and byte arrays, and between bytes and hex, binary or
 * decimal strings, always with the most significant byte first. Every method is static, and the
 * only shared state is the two lookup tables, which the nibble-based converters index by 0–15.
 * dateToByteArrs5 packs a date into five one-byte fields (two-digit year, month, day, hour,
 * minute), the layout DateUtil.bytesToDate reads back.
 */
package com.evdatix.obj;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ByteUtil {

	private static String hexStr = "0123456789ABCDEF";
	private static String[] binaryArray = { "0000", "0001", "0010", "0011",
			"0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011",
			"1100", "1101", "1110", "1111" };

	/**
	 * Writes the most significant byte first, so 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
	 */
	public static byte[] intToByteArrs4(int res) {
		byte[] targets = new byte[4];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = (byte) ((res >> (24 - i * 8)) & 0xff);
		}
		return targets;
	}

	/**
	 * Reads four bytes from startPos, most significant first, so src must hold at least startPos +
	 * 4 bytes; masking with 0xff keeps negative bytes from sign-extending into the higher bits.
	 */
	public static int bytesToInt(byte[] src, int startPos) {
		int num = 0;
		for (int i = startPos; i < startPos + 4; ++i) {
			num <<= 8;
			num |= (src[i] & 0xff);
		}
		return num;
	}

	public static byte[] shortToByteArrs2(short res) {
		byte[] targets = new byte[2];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = (byte) ((res >> (8 - i * 8)) & 0xff);
		}
		return targets;
	}

	/**
	 * Same big-endian read over two bytes; the final cast restores the sign, so {0xFF, 0xFE} gives
	 * -2.
	 */
	public static short bytesToShort(byte[] src, int startPos) {
		int num = 0;
		for (int i = startPos; i < startPos + 2; ++i) {
			num <<= 8;
			num |= (src[i] & 0xff);
		}
		return (short) num;
	}

	/**
	 * Each field is stored as its plain binary value, not BCD: minute 45 becomes byte 45 (0x2D).
	 */
	public static byte[] dateToByteArrs5(Date date) {
		byte[] targets = new byte[5];
		int[] bdate = ByteUtil.dateToIntArrs5(date);
		for (int i = 0; i < bdate.length; i++) {
			targets[i] = ByteUtil.normalIntToByte(bdate[i]);
		}
		return targets;
	}

	public static byte intToByte(int res) {
		return ByteUtil.normalIntToByte(res);
	}

	/**
	 * Calendar.MONTH counts from zero, hence the +1; the year comes from the "yy" pattern, so it
	 * is 0–99, and both read the default time zone.
	 */
	private static int[] dateToIntArrs5(Date date) {
		int[] targets = new int[5];
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("yy", Locale.CHINESE);
		targets[0] = Integer.valueOf(format.format(date));
		targets[1] = calendar.get(Calendar.MONTH) + 1;
		targets[2] = calendar.get(Calendar.DAY_OF_MONTH);
		targets[3] = calendar.get(Calendar.HOUR_OF_DAY);
		targets[4] = calendar.get(Calendar.MINUTE);
		return targets;
	}

	/**
	 * Keeps only the low eight bits, so 300 becomes 44.
	 */
	private static byte normalIntToByte(int src) {
		return (byte) (src & 0xFF);
	}

	public static String byteToBinary(byte arg) {
		char[] temp = new char[8];
		int index = 8;
		byte tempByte = arg;
		byte byteMark = 1;
		// Narrowing back to byte after each shift makes it act like a signed shift, but only the
		// original eight bits are ever tested, so -1 still yields "11111111"; the loop always runs
		// eight times and index ends at 0.
		do {
			temp[--index] = ((tempByte & byteMark) == 0 ? '0' : '1');
			tempByte >>>= 1;
		} while (index != 0);
		return new String(temp, index, 8 - index);
	}

	/**
	 * Lower-case and zero-padded to two characters, e.g. 10 gives "0a", unlike the upper-case
	 * bytes2HexStr.
	 */
	public static String byteToHexStr(byte arg) {
		String result = "";
		result += Integer.toHexString(arg & 0xFF);
		if (result.length() == 1) {
			result = '0' + result;
		}
		return result;
	}

	/**
	 * Parses each pair of decimal digits as one byte, so "2403" gives {24, 3}; an odd trailing
	 * character is ignored and non-digits throw NumberFormatException.
	 */
	public static byte[] DecStrToBytes(String DecStr) {
		byte[] b = new byte[DecStr.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (Integer.valueOf(
					DecStr.substring(i * 2, i * 2 + 2)).intValue() & 0xff);
		}
		return b;
	}

	public static String bytes2BinaryStr(byte[] bArray) {

		String outStr = "";
		int pos = 0;
		for (byte arg : bArray) {
			pos = (arg & 0xF0) >> 4;
			outStr += binaryArray[pos];

			pos = arg & 0x0F;
			outStr += binaryArray[pos];
		}
		return outStr;

	}

	/**
	 * Two upper-case characters per byte: {0x0A, 0xFF} gives "0AFF".
	 */
	public static String bytes2HexStr(byte[] bytes) {
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			String hex = String.valueOf(hexStr
					.charAt((bytes[i] & 0xF0) >> 4));
			hex += String.valueOf(hexStr.charAt(bytes[i] & 0xF));
			result += hex;
		}
		return result;
	}

	public static byte[] hexStr2ByteArrs(String str) {
		// Upper-casing first lets lower-case digits match hexStr; an odd trailing character is
		// ignored.
		String temp = str.toUpperCase();
		byte[] bytes = new byte[temp.length() / 2];

		byte temp1;
		byte temp2;
		for (int i = 0; i < bytes.length; i++) {
			temp1 = (byte) (hexStr.indexOf(temp
					.charAt(2 * i)) << 4);
			temp2 = (byte) hexStr.indexOf(temp
					.charAt(2 * i + 1));
			bytes[i] = (byte) (temp1 | temp2);
		}
		return bytes;
	}

	/**
	 * Without reverse, copies forward from pos into an array always length long, zero-padding what
	 * src lacks: {1,2,3,4,5} with pos 3 and length 4 gives {4,5,0,0}. With reverse, pos is the
	 * last byte taken, the range runs back from it, is clipped at index 0 (shortening the result)
	 * and is then reversed: pos 3 and length 2 gives {4,3}.
	 */
	public static byte[] getByteArrs(byte[] src, int pos, int length,
			boolean reverse) {
		byte[] dst = null;
		int iSrcPos = 0;
		int iDstPos = 0;
		int iLength = 0;

		if (!reverse) {
			iSrcPos = pos;
			iDstPos = 0;
			if (pos + length > src.length) {
				iLength = src.length - pos;
			} else {
				iLength = length;
			}
			dst = new byte[length];
			System.arraycopy(src, iSrcPos, dst, iDstPos, iLength);
		} else {

			iSrcPos = pos + 1 - length;
			if (iSrcPos < 0) {
				iSrcPos = 0;
				iLength = pos + 1;
			} else {
				iLength = length;
			}
			dst = new byte[iLength];
			System.arraycopy(src, iSrcPos, dst, iDstPos, iLength);

			byte tmp;
			final int halfLen = iLength / 2;
			for (int i = 0; i < halfLen; i++) {
				tmp = dst[i];
				dst[i] = dst[iLength - i - 1];
				dst[iLength - i - 1] = tmp;

			}
		}

		return dst;
	}

}
