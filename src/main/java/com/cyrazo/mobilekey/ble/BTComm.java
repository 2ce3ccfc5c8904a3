/*
 * Builds and parses the byte messages exchanged with the lock. These are fixed one-byte requests
 * made from hex strings, fields from the lock's advertisement, and the lock's three-byte reply to
 * an open command. Every advertisement getter goes through deLockAdvertise, which checks the frame
 * header and an XOR checksum before copying out a field at a fixed offset. getBTKey sends either
 * the frame built by BTKey.getOpenKey or the no-key reply.
 */
package com.cyrazo.mobilekey.ble;

import com.evdatix.obj.ByteUtil;

public class BTComm {
	public static final String SendShakeHands = "BB";
	public static final String SendNoKey = "CC";
	/**
	 * These are selector codes passed to deLockAdvertise, not byte offsets.
	 */
	private static final byte DEVICETYPE = 0x01;
	private static final byte DEVICEID = 0x02;
	private static final byte SYSTEMNO = 0x03;
	private static final byte RANDOM = 0x04;
	private static final byte ENCRYNO = 0x05;
	
	public static byte[] getShakeHands() {
		return ByteUtil.hexStr2ByteArrs(BTComm.SendShakeHands);
	}
	
	public static byte[] getLockDT(byte[] buf) {
		return deLockAdvertise(buf, DEVICETYPE);
	}
	
	public static byte[] getLockID(byte[] buf) {
		return deLockAdvertise(buf, DEVICEID);
	}
	
	/**
	 * Returns -1 when the frame is invalid; otherwise it returns the two device-ID bytes read
	 * through ByteUtil.bytesToShort.
	 */
	public static int getRoomNo(byte[] buf)
	{
		int iroom;
		byte[] bRoom = getLockID(buf);
		if (bRoom == null || bRoom.length == 0) {
			return -1;
		}
		iroom = ByteUtil.bytesToShort(bRoom, 0);
		return iroom;
	}
	
	public static byte[] getSystemNo(byte[] buf) {
		return deLockAdvertise(buf, SYSTEMNO);
	}
	
	/**
     * 由广播数据中的系统编号取得门店编码
     * 
     * @param buf
     * @return 
     */
    public static String getHotelNo(byte[] buf){
    	byte[] bSn = getSystemNo(buf);
    	if (bSn == null || bSn.length == 0) {
    		return "";
    	}
        // Applies the same getByteArrs(…, 3, 4, true) step as BTKey.setHotelId(byte[]), so both
        // give the same string for the same system number.
        return ByteUtil.bytes2HexStr(ByteUtil.getByteArrs(bSn, 3, 4, true));
    }
    
	public static byte[] getRandom(byte[] buf) {
		return deLockAdvertise(buf, RANDOM);
	}
	
	public int getEncNo(byte[] buf) {
		int iEncNo;
		byte[] benc = deLockAdvertise(buf, ENCRYNO);
		if (benc == null || benc.length == 0) {
			return -1;
		}
		// The cast sign-extends the byte, so 0x7F gives 127 and 0x80 gives -128.
		iEncNo = (int)benc[0];
		return iEncNo;
	}
	
	/**
	 * Requires at least 18 bytes, with buf[0] == 0x02 and buf[2] == 0x11. The XOR of buf[1..16]
	 * must equal buf[17]; for example, if buf[1..16] XOR to 0x5A, buf[17] must be 0x5A. An invalid
	 * frame returns an empty array, and an unknown field code returns null. Valid offsets are type
	 * 3–4, ID 5–6, system 7–10, random 11–14 and encryption 15.
	 */
	private static byte[] deLockAdvertise(byte[] buf, int field) {
		
		byte tem=0;
		if(buf == null || buf.length < 18 || buf[0] != 0x02 || buf[2] != 0x11)
		{
			return new byte[0];
		}
		byte[] buf1 = new byte[17];
		System.arraycopy(buf, 1, buf1, 0, 17);
		// 前16字节的异或值须与第17字节一致
		for(int i =0;i<16;i++)
		{
			tem = (byte) (buf1[i]^tem);
		}
		
		if(tem != buf1[16])
		{
			return new byte[0];
		}
		byte[] result = null;
		switch(field) {
			case DEVICETYPE:
				result = new byte[2];
				System.arraycopy(buf, 3, result, 0, 2);
				break;
			case DEVICEID:
				result = new byte[2];
				System.arraycopy(buf, 5, result, 0, 2);
				break;
			case SYSTEMNO:
				result = new byte[4];
				System.arraycopy(buf, 7, result, 0, 4);
				break;
			case RANDOM:
				result = new byte[4];
				System.arraycopy(buf, 11, result, 0, 4);
				break;
			case ENCRYNO:
				result = new byte[1];
				System.arraycopy(buf, 15, result, 0, 1);
				break;
		}
		return result;
	}
	
	public static byte[] getNoKeyResponse() {
		return ByteUtil.hexStr2ByteArrs(BTComm.SendNoKey);
	}
	
	public static byte[] getBTKey(BTKey btKey) {
		if (btKey == null) {
			return getNoKeyResponse();
		} else {
			return btKey.getOpenKey();
		}
	}
	
	/**
	 * A reply must be exactly {0x02, x, y}, or the result is -3. 90 00 gives 0 and 6A 82 gives -1.
	 * 9A with 01/41, 02/42, 03/43 or 04/44 gives -11 to -14; for example, {0x02, 0x9A, 0x43} gives
	 * -13. Anything else gives -2.
	 */
	public static int getOpenState(byte[] buf) {
		int result = 0;
		if(buf.length != 3 || buf[0] != 0x02)
		{
			result = -3;
			return result;
		}
		
		if (buf[0]== 0x02 && buf[1] == (byte)0x90 && buf[2] == 0x00) {
			result = 0;
		} else if (buf[0]== 0x02 && buf[1] == (byte)0x6a && buf[2] == (byte)0x82) {
			result = -1;
		}else if(buf[0]== 0x02 && buf[1] == (byte)0x9A && (buf[2] == 0x01||buf[2] == 0x41)) {
			result = -11;
		}else if (buf[0]== 0x02 && buf[1] == (byte)0x9A && (buf[2] == 0x02||buf[2] == 0x42)) {
			result = -12;
		}else if (buf[0]== 0x02 && buf[1] == (byte)0x9A && (buf[2] == 0x03||buf[2] == 0x43)) {
			result = -13;
		}else if (buf[0]== 0x02 && buf[1] == (byte)0x9A && (buf[2] == 0x04||buf[2] == 0x44)) {
			result = -14;
		} else {
			result = -2;
		}
		return result;
	}
}
