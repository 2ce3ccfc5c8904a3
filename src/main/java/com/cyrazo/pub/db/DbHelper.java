package com.cyrazo.pub.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 帮助构造数据库的构造方法
 */
public class DbHelper extends SQLiteOpenHelper {	
	/* 声明常量 */
	// 数据库名
		private static final String DB_NAME = "KeyDb.sqlite";		// 数据库

		// 数据库版本
	private static final int DB_VERSION = 2;		// 数据库版本

	// 表名
	private static final String TABLE_NAME = "MobileKey";		

	// 钥匙相关
	private static final String SQL_KEY = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
			.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ").append("LockType INTEGER, ")
			.append("CardType INTEGER, ")				
			.append("KeyType INTEGER, ")
			.append("Maker VARCHAR, ")
			.append("HotelId VARCHAR, ")
			.append("HotelName VARCHAR, ")
			.append("RoomId INTEGER, ")					// 房间ID
			.append("RoomName VARCHAR, ")				// 房间名称
			.append("Override INTEGER, ")	
			.append("PassageMode INTEGER, ")
			.append("Deadbolt INTEGER, ")
			.append("UserId INTEGER, ")
			.append("CheckInTime VARCHAR, ")
			.append("CheckOutTime VARCHAR, ")
			.append("ByWhichWay Integer, ")				// 钥匙来源
			.append("Flag INTEGER, ")					// 某个标识
			.append("CommonDoors VARCHAR, ")			// 通用门
			.append("LiftAccess VARCHAR, ")				// 梯控
			.append("LiftAccessKey VARCHAR, ")			// 梯控密钥
			.append("AddTime DATETIME )")
			.toString();
	
	/**
	 * Adds RoomName to tables created before version 2. SQL_KEY already contains the column, so
	 * fresh installs never run this.
	 */
	private static final String SQL_ADD_FIELD_ROOMNAME = "ALTER TABLE " + TABLE_NAME + " ADD RoomName VARCHAR";
	
	/* 构造 */
	/**
	 * 创建构建类
	 * @param ctx the application context
	 * @param dbName the name of database
	 * @param cursorFactory binding a cursor to its query
	 * @param ver_way one way to updating verify
	 */
	public DbHelper(Context ctx, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int ver_way) {
		super(ctx, dbName, cursorFactory, ver_way);
	}
	
	/**
	 * 获取构建类(可修改数据库名)
	 * @param ctx the application context
	 * @param dbName the name of database
	 */
	public DbHelper(Context ctx, String dbName) {
		// SQLiteOpenHelper calls onUpgrade when DB_VERSION exceeds the version stored in the file.
		this(ctx, dbName, null, DB_VERSION);
	}
	
	/**
	 * DbHelper构建对象
	 * @param ctx
	 */
	public DbHelper(Context ctx) {
		this(ctx, DB_NAME);
	}

	/**
	 * Runs only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建表
		db.execSQL(SQL_KEY);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("onUpgrade", "oldVersion=" + oldVersion + ", new Version=" + newVersion);
		
		// Walks every version from oldVersion to newVersion inclusive. Each case applies the
		// schema step for version i, so steps must be listed in ascending order.
		for (int i=oldVersion; i <= newVersion; i++) {
			switch (i) {
				case 2:
					db.execSQL(SQL_ADD_FIELD_ROOMNAME);
					break;
			}
		}
	}
}
