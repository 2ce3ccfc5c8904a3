/*
 * Wraps one SQLite database opened for writing when the object is built and maps MobileKey rows to
 * KeyInfo objects. Writes go through execSQL and report success as a boolean. Reads go through
 * rawQuery and copy each row's columns into a new KeyInfo, returning null when no row matches or
 * any column read throws. Every method uses the shared db field, and closeDb sets it to null, so
 * any call made after closeDb throws a NullPointerException.
 */
package com.cyrazo.pub.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrazo.pub.DateUtil;
import com.cyrazo.pub.cls.KeyInfo;

public class UserDb {

	/* 数据库打开助手 */
	private UserDbHelper dbHelper = null;

	/* 打开的数据库 */
	private SQLiteDatabase db;

	public UserDb(Context context) {
		// 实例化数据操作库
		dbHelper = new UserDbHelper(context);
		// 打开指定的数据库，表不存在回调onCreate
		db = dbHelper.getWritableDatabase();
	}

	/* 关闭已打开的数据库 */
	public void closeDb(){
		// The helper is closed before the database handle, and both fields are cleared, so this
		// object cannot be reopened and must be rebuilt.
		dbHelper.close();
		dbHelper = null;
		db.close();
		db = null;
	}

	/** 获取记录数量
	 * @param keyInfo
	 * @return
	 */
	public int keyCount(KeyInfo keyInfo) {
		int num = 0;
		// Values are bound as strings in the placeholder order of SELECT_KEY_COUNT. CheckInTime
		// must equal getNormalStartTime exactly, the same value addKey stores, so a stored key and
		// a new one with the same lock, hotel, room, start and type give a count of 1.
		String[] param = new String[] { String.valueOf(keyInfo.lockType),
				keyInfo.getStrHotelCode(), keyInfo.getStrRoom(),
				keyInfo.getNormalStartTime(),
				String.valueOf(keyInfo.keyType)};
		Cursor c = this.db.rawQuery(SqlStr.SELECT_KEY_COUNT, param);
		// A count(*) with no GROUP BY yields exactly one row, so this branch is taken and the
		// count is read from column 0.
		if (c.getCount() > 0) {
			c.moveToFirst();
			num = c.getInt(0);
			Log.i("0.0", "keyCount num = " + num);
		}
		c.close();
		return num;
	}

	/** 添加记录
	 * @param keyInfo
	 * @return true=成功
	 */
	public boolean addKey(KeyInfo keyInfo) {
		boolean result = false;
		try {
			// The arguments bind in the column order of INSERT_ADD_KEY. PassageMode, Deadbolt and
			// Flag are always stored as 0. AddTime is the current date in DATEFORMAT_2.
			this.db.execSQL(SqlStr.INSERT_ADD_KEY, new Object[] {
					keyInfo.lockType, keyInfo.getCardType(),
					keyInfo.keyType,
					keyInfo.getStrHotelCode(),
					keyInfo.hotelName,keyInfo.getStrRoom(), keyInfo.getOverride(),
					0, 0,
					keyInfo.getNormalStartTime(),keyInfo.getNormalEndTime(),
					keyInfo.keyFrom, 0,
					DateUtil.customDateFormat(DateUtil.getCurDate(), DateUtil.DATEFORMAT_2),
					keyInfo.roomName});
			result = true;
		} catch (SQLException e) {
			// Only SQLException is caught, so the method returns false after printing the message.
			System.out.println(e.getMessage());
		}
		return result;
	}

	/** 根据索引获取对应钥匙
	 * @param keyid
	 * @return 
	 */
	public KeyInfo getKey(int keyid) {
		// The returned object's keyId is not filled here, unlike the rows built in getKeys.
		KeyInfo keyInfo = new KeyInfo();
		Cursor c = this.db.rawQuery(SqlStr.SELECT_KEY_BY_ID,
				new String[] { String.valueOf(keyid) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			try {
				// RoomId is read as a short and wrapped in a one-element array. CardType is
				// narrowed to byte, so a stored 200 becomes -56.
				keyInfo.setRooms(new short[]{c.getShort(c.getColumnIndex("RoomId"))});
				keyInfo.setCardType((byte) c.getShort(c.getColumnIndex("CardType")));
				keyInfo.lockType = (byte) c.getInt(c.getColumnIndex("LockType"));
				keyInfo.keyType = (byte) c.getInt(c.getColumnIndex("KeyType"));
				keyInfo.setHotelCode(c.getString(c.getColumnIndex("HotelId")));
				keyInfo.setNormalStartTime(c.getString(c.getColumnIndex("CheckInTime")));
				keyInfo.setNormalEndTime(c.getString(c.getColumnIndex("CheckOutTime")));
				keyInfo.addTime = c.getString(c.getColumnIndex("AddTime"));
				// Only a stored value of exactly 1 sets the flag, and any other number clears it.
				keyInfo.setFlags(c.getInt(c.getColumnIndex("Override")) == 1);// 超级钥匙
				keyInfo.keyFrom = c.getInt(c.getColumnIndex("ByWhichWay"));
				keyInfo.hotelName = c.getString(c.getColumnIndex("HotelName"));
				keyInfo.roomName = c.getString(c.getColumnIndex("RoomName"));
				c.close();
			} catch (Exception ex) {
				c.close();
				keyInfo = null;
			}
		} else {
			c.close();
			// No row with that Id gives null rather than an empty KeyInfo.
			keyInfo = null;
		}
		return keyInfo;
	}

	/** 获取钥匙
	 * @param strSql
	 * @param arg
	 * @return
	 */
	public KeyInfo[] getKeys(String strSql, String[] arg) {
		// No matching rows give null, not an empty array, so callers must check for null.
		KeyInfo[] arrKeyInfos = null;
		Cursor c = this.db.rawQuery(strSql,arg);
		if (c != null && c.getCount() > 0) {
		// The array is sized from the row count, and moveToNext starts before the first row, so
		// each slot is filled in the query's ORDER BY order.
		int keycount = c.getCount();
		arrKeyInfos = new KeyInfo[keycount];
		try {
			int index = 0;
			while (c.moveToNext()) {
				arrKeyInfos[index] = new KeyInfo();
				arrKeyInfos[index].keyId = c.getInt(c.getColumnIndex("Id"));
				arrKeyInfos[index].setRooms(new short[]{c.getShort(c.getColumnIndex("RoomId"))});
				arrKeyInfos[index].setCardType((byte) c.getShort(c.getColumnIndex("CardType")));
				arrKeyInfos[index].lockType = (byte) c.getInt(c.getColumnIndex("LockType"));
				arrKeyInfos[index].keyType = (byte) c.getInt(c.getColumnIndex("KeyType"));
				arrKeyInfos[index].setHotelCode(c.getString(c.getColumnIndex("HotelId")));
				arrKeyInfos[index].setNormalStartTime(c.getString(c.getColumnIndex("CheckInTime")));
				arrKeyInfos[index].setNormalEndTime(c.getString(c.getColumnIndex("CheckOutTime")));
				arrKeyInfos[index].addTime = c.getString(c.getColumnIndex("AddTime"));
				arrKeyInfos[index].setFlags((c.getInt(c.getColumnIndex("Override")) == 1));// 超级钥匙
				arrKeyInfos[index].keyFrom = c.getInt(c.getColumnIndex("ByWhichWay"));
				arrKeyInfos[index].hotelName = c.getString(c.getColumnIndex("HotelName"));
				arrKeyInfos[index].roomName = c.getString(c.getColumnIndex("RoomName"));
				index++;
			}
			c.close();
		} catch (Exception ex) {
			c.close();
			// A failure on any row discards the whole array instead of returning the rows read so
			// far.
			arrKeyInfos = null;
		}
	} else if (c != null) {
		c.close();
	}
		return arrKeyInfos;
	}
	/** 获取当前时间有效的房间钥匙
	 * @return
	 */
	public KeyInfo[] getValidKeys() {
		// The current time is formatted separately for each placeholder, so a key matches when
		// CheckInTime is below it, CheckOutTime is above it and Flag is 0.
		return getKeys(
				SqlStr.SELECT_VALID_KEYS,
				new String[] {
						DateUtil.customDateFormat(DateUtil.getCurDate(), DateUtil.DATEFORMAT_2),
						DateUtil.customDateFormat(DateUtil.getCurDate(), DateUtil.DATEFORMAT_2) });
	}
	/** 列出所有钥匙
	 * @return
	 */
	public KeyInfo[] getAllKeys() {
		// No placeholders, so no arguments. Rows of every Flag value are returned.
		return getKeys(SqlStr.SELECT_ALL_KEYS, null);
	}
	/** 获取指定房间的最后一把钥匙
	 * @param lockType 锁类型
	 * @param strHotelCOde 酒店ID
	 * @param roomID 房间号
	 * @return 返回最后一把钥匙
	 */
	public KeyInfo getSpecifiedKey(int lockType, String strHotelCOde,int roomID) {
		KeyInfo keyInfo = new KeyInfo();
		// Only the first row is read, which is the one with the largest CheckInTime among Flag 0
		// rows for this lock, hotel and room.
		Cursor c = this.db.rawQuery(SqlStr.SELECT_SPECIFY_KEY, new String[] { String.valueOf(lockType),strHotelCOde,String.valueOf(roomID)});
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			try {
				keyInfo.setRooms(new short[]{c.getShort(c.getColumnIndex("RoomId"))});
				keyInfo.setCardType((byte) c.getShort(c.getColumnIndex("CardType")));
				keyInfo.lockType = (byte) c.getInt(c.getColumnIndex("LockType"));
				keyInfo.keyType = (byte) c.getInt(c.getColumnIndex("KeyType"));
				keyInfo.setHotelCode(c.getString(c.getColumnIndex("HotelId")));
				keyInfo.setNormalStartTime(c.getString(c.getColumnIndex("CheckInTime")));
				keyInfo.setNormalEndTime(c.getString(c.getColumnIndex("CheckOutTime")));
				keyInfo.addTime = c.getString(c.getColumnIndex("AddTime"));
				keyInfo.setFlags(c.getInt(c.getColumnIndex("Override")) == 1);// 超级钥匙
				keyInfo.keyFrom = c.getInt(c.getColumnIndex("ByWhichWay"));
				keyInfo.hotelName = c.getString(c.getColumnIndex("HotelName"));
				keyInfo.roomName = c.getString(c.getColumnIndex("RoomName"));
				c.close();
			} catch (Exception ex) {
				c.close();
				keyInfo = null;
			}
		} else {
			c.close();
			keyInfo = null;
		}
		return keyInfo;
	}

	/** 删除记录
	 * @param keyId
	 * @return true=成功 false=失败
	 */
	public boolean deleteKey(int keyId) {
		// A delete whose Id matches no row raises no error, so true means the statement ran, not
		// that a row was removed.
		boolean result = true;
		try {
			this.db.execSQL(SqlStr.DELETE_KEY, new Object[] { keyId });
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public Cursor getAll() {
		Cursor cur = null;
		try {
			// 查询出所有的记录
			cur = this.db.rawQuery(SqlStr.SELECT_ALL, null);
		} catch (Exception e) {
		}
		// The caller owns the returned cursor and must close it. It is null when the query throws.
		return cur;
	}

}
