/*
 * Holds the SQL text for the MobileKey table as shared string constants, each run by UserDb
 * through rawQuery or execSQL with "?" placeholders bound in order. The select statements filter
 * by lock type, hotel, room, key type or time and sort newest check-in first. The insert and
 * delete statements add a row with its lock and stay data or remove one by Id.
 */
package com.cyrazo.pub.db;

/**
 * The placeholder order in each statement must match the argument order built in UserDb.
 */
public class SqlStr {
	
	/** 查询出所有的记录 */
	public static String SELECT_ALL = "select * from MobileKey";

	/** 根据开锁类型、酒店和房间、开始时间、钥匙类型 查询出重复记录数 */
	public static String SELECT_KEY_COUNT = "select count(*) as count from MobileKey where LockType =? and HotelId=?  and RoomId=? and CheckInTime=? and KeyType = ?";

	/** 根据关键词ID 查询出所对应的钥匙 */
	public static String SELECT_KEY_BY_ID = "select * from MobileKey where Id = ?";

	/** 查询出指定锁类型、房间最后添加的钥匙(CheckInTime大的较新添加) */
	public static String SELECT_SPECIFY_KEY="select * from MobileKey where LockType = ? and HotelId = ? and RoomId = ? and Flag = 0 order by CheckInTime desc";

	/** 按当前系统时间获取可用(有效)的房间钥匙 */
	public static String SELECT_VALID_KEYS = "select * from MobileKey where CheckInTime < ? and CheckOutTime > ? and Flag = 0 order by LockType asc,CheckInTime desc";

	/** 查询所有钥匙 */
	public static String SELECT_ALL_KEYS="select * from MobileKey order by LockType asc,CheckInTime desc";
	
	/** 增加一条记录到MobileKey表中 */
	public static String INSERT_ADD_KEY = "insert into MobileKey (LockType, CardType, KeyType, HotelId, HotelName, RoomId, Override, PassageMode, Deadbolt, CheckInTime,CheckOutTime, ByWhichWay, Flag, AddTime, RoomName) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Extends INSERT_ADD_KEY with CommonDoors, LiftAccess and LiftAccessKey, giving 18
	 * placeholders. The first 15 keep the same column order, so an argument array for it is the 15
	 * values addKey binds followed by three more.
	 */
	public static String INSERT_ADD_KEY_WITH_ACCESS = "insert into MobileKey (LockType, CardType, KeyType, HotelId, HotelName, RoomId, Override, PassageMode, Deadbolt, CheckInTime,CheckOutTime, ByWhichWay, Flag, AddTime, RoomName, CommonDoors, LiftAccess,LiftAccessKey) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** 删除一条记录 */
	public static String DELETE_KEY = "delete from MobileKey where Id = ? ";
	
}
