package com.cyrazo.pub.cls;

/**
 * Title	Key Information
 * Desc		钥匙信息
 */

public class KeyInfo {
	/* 声明属性 */
	public int keyId;					// 钥匙ID
	public byte lockType;				// 锁的类型
	private byte cardType;				// 卡类型 - 酒店卡，办公卡，家居卡
	public int keyType;					// 钥匙类型 - 超级、普通
	private byte smsPhoneNo[];			// 发送手机号(短信时用)
	public byte smsOtherPeopleUse;		// 发送用户时，使用方(是手机本人，还是其他人, 1 - 手机本人；2 - 其他人)
	public String hotelCode;			// 酒店编码
	private short rooms[];				// 房间号码
	public String addTime;				// 添加时间
	private String startTime;			// 开始时间(通行时间)/有效时间(没分开)
	private String endTime;				// 结束时间(通行时间)
	/**
	 * Only the private three-argument setFlags composes these bits.
	 */
	private byte flags;					// 标识, bit0 -> override; bit1 -> Passage mode; bit2 -> deadbolt
	private byte encNo;					// 编码器编码
	public int keyFrom;					// 钥匙来源
	public String hotelName;			// 酒店名称(DB)
	public String roomName;				// 房间名称(DB)
	public String commonDoors;			// 通用门(DB)
	public String liftAccess;			// 梯控(DB)
	public String liftAccessKey;		// 梯控密钥(DB)
	
	/* 方法 */
	/**
	 * 设置起始有效时间
	 * @param startTime 格式为: yyMMddHHmm
	 */
	public void setStartTime(String startTime) {
		// Both start-time setters store the string unchanged into one field, so its layout is
		// whatever the caller passed.
		this.startTime = startTime;
	}
	
	/**
	 * 设置起始有效时间
	 * @param startTime 格式为: yyyy-MM-dd HH:mm:ss
	 */
	public void setNormalStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * 获取起始有效时间
	 * @return 格式为: yyyy-MM-dd HH:mm:ss
	 */
	public String getNormalStartTime() {
		return startTime;
	}
	
	/**
	 * 设置结束有效时间
	 * @param endTime 格式为: yyMMddHHmm
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * 设置结束有效时间
	 * @param endTime 格式为: yyyy-MM-dd HH:mm:ss
	 */
	public void setNormalEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * 获取结束有效时间
	 * @return 格式为: yyyy-MM-dd HH:mm:ss
	 */
	public String getNormalEndTime() {
		return endTime;
	}

	/**
	 * 设置房间号列表(最多保留4个)
	 * @param rooms
	 */
	public void setRooms(short rooms[]) {
		// The stored array always has four entries. Shorter input is zero-padded and longer input
		// truncated, e.g. {101,102} becomes {101,102,0,0}.
		short temp[] = new short[4];
		int len = rooms.length;
		
		if (len < 4) {
			System.arraycopy(rooms, 0, temp, 0, len);
		} else {
			System.arraycopy(rooms, 0, temp, 0, 4);
		}
		
		this.rooms = temp;
	}
	
	/**
	 * 获取房间号 1个
	 * @return
	 */
	public String getStrRoom() {
		// Requires setRooms to have been called first; only the first room is returned.
		return String.valueOf(rooms[0]);
	}

	/**
	 * 设置钥匙标识
	 * @param override
	 */
	public void setFlags(boolean override) {
		// Only override can be set publicly; the passage mode and deadbolt bits are always
		// cleared.
		setFlags(override, false, false);
	}
	
	/**
	 * 设置钥匙标识
	 * @param override
	 * @param passageMode
	 * @param deadbolt
	 */
	private void setFlags(boolean override, boolean passageMode, boolean deadbolt) {
		byte temp = 0;
		
		if (override) {
			temp |= 0x01;
		}
		
		if (passageMode) {
			temp |= 0x02;
		}
		
		if (deadbolt) {
			temp |= 0x04;
		}
		
		flags = temp;
	}
	
	/**
	 * 获取标识
	 * @return
	 */
	public byte getFlags() {
		return flags;
	}
	
	/**
	 * 获取Override
	 * @return
	 */
	public int getOverride() {
		// Returns 0 or 1, the value stored in the Override column.
		return flags & 0x01;
	}

	/**
	 * 设置卡类型
	 * @param cardType
	 */
	public void setCardType(byte cardType) {
		this.cardType = cardType;
	}

	/**
	 * 获取卡类型
	 * @return
	 */
	public byte getCardType() {
		return cardType;
	}
	
	/**
	 * 获取默认卡类型
	 * @return
	 */
	public byte getDefaultCardType() {
		return 4;
	}
	
	/**
	 * 设置酒店代码
	 * @param hotelCode
	 */
	public void setHotelCode(String hotelCode) {
		this.hotelCode = hotelCode;
	}
	
	/**
	 * 返回字符串形式的酒店代码
	 * @return
	 */
	public String getStrHotelCode() {
		return hotelCode;
	}
	
	/**
	 * 设置通用门
	 * @param commonDoors
	 */
	public void setCommonDoors(String commonDoors) {
		this.commonDoors = commonDoors;
	}
	
	/**
	 * 返回字符串形式的通用门
	 * @return
	 */
	public String getStrCommonDoors() {
		return commonDoors;
	}
	
	/**
	 * 设置梯控
	 * @param liftAccess
	 */
	public void setLiftAccess(String liftAccess) {
		this.liftAccess = liftAccess;
	}
	
	/**
	 * 返回字符串形式的梯控
	 * @return
	 */
	public String getStrLiftAccess() {
		return liftAccess;
	}
	
	/**
	 * 设置梯控密钥
	 * @param liftAccessKey
	 */
	public void setLiftAccessKey(String liftAccessKey) {
		this.liftAccessKey = liftAccessKey;
	}
	
	/**
	 * 返回字符串形式的梯控密钥
	 * @return
	 */
	public String getStrLiftAccessKey() {
		return liftAccessKey;
	}
	
	/**
	 * 设置编码器编码
	 * @param encNo
	 */
	public void setEncNo(int encNo) {
		// Only the low 8 bits are kept, e.g. 300 becomes 44 and 200 becomes -56.
		this.encNo = (byte) encNo;
	}
	
	/**
	 * 返回编码器编码
	 * @return
	 */
	public byte getEncNo() {
		return encNo;
	}
}
