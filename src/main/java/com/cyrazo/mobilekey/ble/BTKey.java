/*
 * Holds the credentials for one open command and serialises them into the 52-byte frame sent to
 * the lock. The key and mobile ID are kept as hex strings and converted to bytes only when
 * getOpenKey builds the frame. The hotel ID is kept as a string and is converted again by
 * getHotelId. The shorter constructors chain to the four-argument one, defaulting strings to empty
 * and the encryption number to DEF_ENCNO.
 */
package com.cyrazo.mobilekey.ble;

import com.evdatix.obj.ByteUtil;
import com.evdatix.obj.UserIdentity;
import com.evdatix.xeederbluelock.MainActivity;

public class BTKey {
	private static final String KEYOPEN_PRE = "02A0D60001";
	private static final String KEYOPEN_LIFT_PRE = "02A0D60010";
    /**
     * A value of 0 means unset; getEncNo replaces it with CUR_ENCNO.
     */
    private static final int DEF_ENCNO = 0;
    private static final int CUR_ENCNO = 2;
	private int encryNo; //[17]=encryNo
	private String key;
	private String hotelId; 
	private String mobileID;
	
	public BTKey(String hotelId, String key, String mobileId, int encNo) {
		this.hotelId = hotelId;
		this.key = key;
		this.mobileID = mobileId;
		this.encryNo = encNo;
	}
	
	public BTKey(String hotelId, String key, String mobileId) {
		this(hotelId, key, mobileId, DEF_ENCNO);
	}
	
	public BTKey(String hotelId, String key) {
		this(hotelId, key, "");
	}
	
	public BTKey(String key) {
		this("", key);
	}
	
	public BTKey() {
		this("", "");
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	private byte[] getKey() {
		return ByteUtil.hexStr2ByteArrs(this.key);
	}
	
	/**
	 *  由系统编号取得门店编码
	 * @param hotelId
	 */
	public void setHotelId(byte[] hotelId) {
		// Stores the hex form of bytes derived from a system number, the same string
		// BTComm.getHotelNo produces. getHotelId reapplies getByteArrs when the frame is built.
		this.hotelId = ByteUtil.bytes2HexStr(ByteUtil.getByteArrs(hotelId, 3, 4, true));
	}
	
	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}
	
	private byte[] getHotelId() {
		return ByteUtil.getByteArrs(ByteUtil.hexStr2ByteArrs(hotelId), 3, 4, true);
	}
	
	public void setMobileID(String mobileId) {
		this.mobileID = mobileId;
	}
	
	// 未设置时使用本机WLAN MAC地址
	private byte[] getMobileID() {
		// getOpenKey copies six bytes from the result, so a mobile ID given here must decode to at
		// least six bytes.
		return mobileID.equals("") ? UserIdentity.getWLanMac() : ByteUtil.hexStr2ByteArrs(mobileID);
	}
	
	public void setEncryNo(int encNo) {
		this.encryNo = encNo;
	}
	
	/**
	 * Changes state: the first call with encryNo 0 stores 2 for good. Only the low 8 bits are
	 * sent, so 258 becomes 2.
	 */
	private byte getEncNo() {
		if (encryNo == 0) {
			encryNo = CUR_ENCNO;
		}
		return (byte)(encryNo & 0xff);
	}
	
	
	/**
	 * Returns an empty array unless key is exactly 64 hex characters (32 bytes) and hotelId is
	 * non-empty. Layout: [0..4] prefix chosen by MainActivity.sendingLiftKey, [7..12] mobile ID, [13..16]
	 * hotel ID, [17] encryption number, [19..50] key, [51] checksum.
	 */
	public byte[] getOpenKey() {
		byte[] opendoor;
		if (key.equals("") || hotelId.equals("") || key.length() != 64)
		{
			opendoor = new byte[0];
		} else {
			byte[] ekey = getKey();						
			opendoor = new byte[52];
			// The prefix is read from global state when the frame is built, so the same key
			// produces different frames depending on MainActivity.sendingLiftKey.
			if(MainActivity.sendingLiftKey ==0x00)
			{
			System.arraycopy(ByteUtil.hexStr2ByteArrs(KEYOPEN_PRE), 0, opendoor, 0, 5);
			}
			else
			{
				System.arraycopy(ByteUtil.hexStr2ByteArrs(KEYOPEN_LIFT_PRE), 0, opendoor, 0, 5);
			}
						
			opendoor[5] = 46;									
			opendoor[6] = 31;
			System.arraycopy(getMobileID(), 0, opendoor, 7, 6);
			System.arraycopy(getHotelId(), 0, opendoor, 13, 4);
			opendoor[17] = getEncNo();
			opendoor[18] = 32;
			System.arraycopy(ekey, 0, opendoor, 19, 32);
			// [51] 为 [6]~[50] 的异或校验值
			for (int i = 6; i < 51; i++) {
				opendoor[51] ^= opendoor[i];
			}
		}
		return opendoor;
	}
}
