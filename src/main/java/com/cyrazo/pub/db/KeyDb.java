/*
 * Reads and writes key records as KeyInfo objects, using SQL text held in SqlStr. The constructor
 * opens a writable database through DbHelper, and every method uses it until closeDb. After
 * closeDb both fields are null, so a new KeyDb is needed. Single-key reads fill a KeyInfo from the
 * first row, looking each column up by name. List reads build an array with one KeyInfo per row.
 * Write and delete failures are reported as false, not thrown.
 */
package com.cyrazo.pub.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrazo.pub.DateUtil;
import com.cyrazo.pub.cls.KeyInfo;

public class KeyDb {
	/* 属性 */
	private SQLiteDatabase db;		// 数据库操作
	private DbHelper dbHelper = null;		// 构建数据库
	
	/* 构造 */
	/**
	 * 构造函数
	 * */
	public KeyDb(Context ctx) {
		// 创建并初始化数据库
		dbHelper = new DbHelper(ctx);
		// 开启对DB的操作
		db = dbHelper.getWritableDatabase();
	}
	
	/* 方法 */
	/**
	 * 关闭所开启的DB
	 * */
	public void closeDb() {
		// 关闭构造对象
		dbHelper.close();
		dbHelper = null;
		
		// 关闭db
		db.close();
		db = null;
	}
	
	/**
	 * 根据制定条件，获取数据库中的数据数量
	 * @param key
	 * @return
	 */
	public int keyCount(KeyInfo key) {
		// The key must have had setRooms called first, because getStrRoom reads rooms[0]. The
		// count stays 0 when the query returns no row. Otherwise only column 0 of the first row is
		// read.
		int num = 0;
		
		// 条件查询
		Cursor c = 	db.rawQuery(SqlStr.SELECT_KEY_COUNT, // 注意此处的字段排列顺序必须和SQl保持一致
						new String[] { String.valueOf(key.lockType),
									   key.getStrHotelCode(),
									   key.getStrRoom(),									   
									   key.getNormalStartTime(),
									   String.valueOf(key.keyType)});
		
		if (c.getCount() > 0) {
			c.moveToFirst();	// 获取值
			
			num = c.getInt(0);	// 获取键0
			
			Log.i("0.0", "keyCount num = " + num);
		}
		
		c.close();
		
		return num;
	}
	
	/**
	 * 新增Key
	 * @param key
	 * @return
	 */
	public boolean addKey(KeyInfo key) {
		// Returns true only when execSQL completes. The add time is taken from the clock now, in
		// yyyy-MM-dd HH:mm:ss form. setRooms must have been called on the key first.
		boolean status = false;
		
		try {
			// The value order must match the 18 placeholders of INSERT_ADD_KEY_WITH_ACCESS.
			// Passage mode, deadbolt and Flag are always stored as 0, and start and end times are
			// stored as given.
			db.execSQL(SqlStr.INSERT_ADD_KEY_WITH_ACCESS,
					new Object[] { 
									key.lockType,
									key.getCardType(),
									key.keyType, 
									key.getStrHotelCode(), 
									key.hotelName, 
									key.getStrRoom(), 
									key.getOverride(), 
									0,		// Passage mode
									0,		// Deadbolt 
									key.getNormalStartTime(),
									key.getNormalEndTime(),
									key.keyFrom,
									0,
									DateUtil.customDateFormat(DateUtil.getCurDate(), DateUtil.DATEFORMAT_2),	// add time
									key.roomName,
									key.getStrCommonDoors(),
									key.getStrLiftAccess(),
									key.getStrLiftAccessKey()
									}
			);

			status = true;
		} catch (SQLException e) {
			// The error is only printed, so the caller sees nothing but false.
			System.out.println(e.getMessage());
		}
		
		return status;
	}
	
	/**
	 * 取得Key(Id)
	 * Id为数据库里的唯一记录ID
	 * @return
	 */
	public KeyInfo getKey(int recordId) {
		// Returns null when no row matches, or when reading any column throws. keyId is left at 0
		// here, unlike in getKeys.
		KeyInfo key = new KeyInfo();
		
		Cursor c = db.rawQuery(SqlStr.SELECT_KEY_BY_ID,
				new String[] { String.valueOf(recordId) }
		);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();	// 获取值
			
			try {
				// setRooms places RoomId in slot 0 of a four-slot array and leaves the other slots
				// 0.
				key.setRooms(new short[] { c.getShort(c.getColumnIndex("RoomId")) });			
				key.setCardType((byte) c.getShort(c.getColumnIndex("CardType")));
				key.lockType = (byte) c.getInt(c.getColumnIndex("LockType"));
				// The stored int is cast to byte, so a KeyType of 300 comes back as 44.
				key.keyType = (byte) c.getInt(c.getColumnIndex("KeyType"));
				key.setHotelCode(c.getString(c.getColumnIndex("HotelId")));
				key.setNormalStartTime(c.getString(c.getColumnIndex("CheckInTime")));
				key.setNormalEndTime(c.getString(c.getColumnIndex("CheckOutTime")));
				key.addTime = c.getString(c.getColumnIndex("AddTime"));
				// Only an Override of exactly 1 sets bit 0. Passage mode and deadbolt are not
				// read, so those flag bits stay clear.
				key.setFlags(c.getInt(c.getColumnIndex("Override")) == 1);
				key.keyFrom = c.getInt(c.getColumnIndex("ByWhichWay"));
				key.hotelName = c.getString(c.getColumnIndex("HotelName"));
				key.roomName = c.getString(c.getColumnIndex("RoomName"));
				key.commonDoors = c.getString(c.getColumnIndex("CommonDoors"));
				key.liftAccess = c.getString(c.getColumnIndex("LiftAccess"));
				key.liftAccessKey = c.getString(c.getColumnIndex("LiftAccessKey"));
			} catch (Exception e) {
				key = null;
			}
		} else {
			key = null;
		}
		
		c.close();
		
		return key;
	}
	
	/**
	 * 根据传入的SQL和条件取得Keys
	 * @return
	 */
	public KeyInfo[] getKeys(String sql, String[] filters) {
		// Returns null, not an empty array, when the query yields no rows. It also returns null
		// when any row fails to read, which discards the rows already built.
		KeyInfo[] keys = null;
		
		Cursor c = db.rawQuery(sql,
				filters
		);
		
		if (c != null && c.getCount() > 0) {
			int len = c.getCount();
			// The array is sized from getCount. The cursor starts before the first row, so
			// moveToNext fills slots 0 to len-1 in order.
			keys = new KeyInfo[len];

			try {
				int i = 0;
				
				while (c.moveToNext()) {
					keys[i] = new KeyInfo();
					
					keys[i].keyId = c.getInt(c.getColumnIndex("Id"));
					keys[i].setRooms(new short[] { c.getShort(c.getColumnIndex("RoomId")) });			
					keys[i].setCardType((byte) c.getShort(c.getColumnIndex("CardType")));
					keys[i].lockType = (byte) c.getInt(c.getColumnIndex("LockType"));
					keys[i].keyType = (byte) c.getInt(c.getColumnIndex("KeyType"));
					keys[i].setHotelCode(c.getString(c.getColumnIndex("HotelId")));
					keys[i].setNormalStartTime(c.getString(c.getColumnIndex("CheckInTime")));
					keys[i].setNormalEndTime(c.getString(c.getColumnIndex("CheckOutTime")));
					keys[i].addTime = c.getString(c.getColumnIndex("AddTime"));
					
					final boolean override = c.getInt(c.getColumnIndex("Override")) == 1;
					keys[i].setFlags(override);
					keys[i].keyFrom = c.getInt(c.getColumnIndex("ByWhichWay"));
					keys[i].hotelName = c.getString(c.getColumnIndex("HotelName"));
					keys[i].roomName = c.getString(c.getColumnIndex("RoomName"));
					keys[i].commonDoors = c.getString(c.getColumnIndex("CommonDoors"));
					keys[i].liftAccess = c.getString(c.getColumnIndex("LiftAccess"));
					keys[i].liftAccessKey = c.getString(c.getColumnIndex("LiftAccessKey"));
					
					i++;
				}
			} catch (Exception e) {
				keys = null;
			}
		} else {
			// This early return must close the cursor itself, because it skips the close at the
			// end.
			if (c != null) {
				c.close();
			}
			return keys;
		}
		
		c.close();
		
		return keys;
	}
	
	/**
	 * 取得有效的所有Keys(根据当前日期)
	 * @return
	 */
	public KeyInfo[] getValidKeys() {
		// Both selection arguments are the current time in yyyy-MM-dd HH:mm:ss form. Text in this
		// format sorts in the same order as the times it holds. The two clock reads can differ
		// slightly.
		return getKeys(SqlStr.SELECT_VALID_KEYS, 
						new String[] { 
								DateUtil.customDateFormat(DateUtil.getCurDate(), DateUtil.DATEFORMAT_2),
								DateUtil.customDateFormat(DateUtil.getCurDate(), DateUtil.DATEFORMAT_2) 
						}
		);
	}

	/**
	 * 取得所有Keys
	 * Note
	 * 该方法获取所有Key
	 * @return
	 */
	public KeyInfo[] getAllKeys() {
		// Passing null means the query must have no placeholders.
		return getKeys(SqlStr.SELECT_ALL_KEYS, null);
	}

	/**
	 * 取得指定条件的Key
	 * Note
	 * 该方法获取锁类型、酒店代码、房间号匹配的Key
	 * @return
	 */
	public KeyInfo getSpecifiedKey(int lockType, String hotelCode, int roomId) {
		// When several rows match, only the first row the query returns is used. No match, or a
		// failed read, gives null.
		KeyInfo key = new KeyInfo();
		
		Cursor c = db.rawQuery(SqlStr.SELECT_SPECIFY_KEY,
				new String[] { String.valueOf(lockType), 
								hotelCode, 
								String.valueOf(roomId) }
		);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();	// 获取值
			
			try {
				key.setRooms(new short[] { c.getShort(c.getColumnIndex("RoomId")) });			
				key.setCardType((byte) c.getShort(c.getColumnIndex("CardType")));
				key.lockType = (byte) c.getInt(c.getColumnIndex("LockType"));
				key.keyType = (byte) c.getInt(c.getColumnIndex("KeyType"));
				key.setHotelCode(c.getString(c.getColumnIndex("HotelId")));
				key.setNormalStartTime(c.getString(c.getColumnIndex("CheckInTime")));
				key.setNormalEndTime(c.getString(c.getColumnIndex("CheckOutTime")));
				key.addTime = c.getString(c.getColumnIndex("AddTime"));
				key.setFlags(c.getInt(c.getColumnIndex("Override")) == 1);
				key.keyFrom = c.getInt(c.getColumnIndex("ByWhichWay"));
				key.hotelName = c.getString(c.getColumnIndex("HotelName"));
				key.roomName = c.getString(c.getColumnIndex("RoomName"));
				key.commonDoors = c.getString(c.getColumnIndex("CommonDoors"));
				key.liftAccess = c.getString(c.getColumnIndex("LiftAccess"));
				key.liftAccessKey = c.getString(c.getColumnIndex("LiftAccessKey"));
			} catch (Exception e) {
				key = null;
			}
		} else {
			key = null;
		}
		
		c.close();
		
		return key;
	}
	
	/**
	 * 删除Key
	 * Id为数据库里的唯一记录ID
	 * @return
	 */
	public boolean deleteKey(int recordId) {
		// status starts as true and becomes false only when execSQL throws. Deleting an Id that
		// does not exist still returns true.
		boolean status = true;
		
		try {
			db.execSQL(SqlStr.DELETE_KEY,
					new Object[] { recordId });
		} catch (Exception e) {
			status = false;
		}
		
		return status;
	}
	
	/**
	 * 取得所有
	 * @return
	 */
	public Cursor getAll() {
		// Returns null if the query throws. Otherwise the caller owns the open cursor and must
		// close it.
		Cursor c = null;
		try {
			c = db.rawQuery(SqlStr.SELECT_ALL, null);

		} catch (Exception e) {
		}
		return c;
	}
}
