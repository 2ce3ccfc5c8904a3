package com.cyrazo.pub.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This helper uses a separate file, KeyDbtwo.sqlite, with the same table name. Its schema has no
 * CommonDoors, LiftAccess or LiftAccessKey columns.
 */
public class UserDbHelper extends SQLiteOpenHelper {	
	private static final String DB_NAME = "KeyDbtwo.sqlite";		// 数据库

	// 数据库版本
private static final int DB_VERSION = 23;		// 数据库版本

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
		.append("RoomName VARCHAR, ")
		.append("Override INTEGER, ")	
		.append("PassageMode INTEGER, ")
		.append("Deadbolt INTEGER, ")
		.append("UserId INTEGER, ")
		.append("CheckInTime VARCHAR, ")
		.append("CheckOutTime VARCHAR, ")
		.append("ByWhichWay Integer, ")				// 钥匙来源
		.append("Flag INTEGER, ")					// 某个标识
		.append("AddTime DATETIME )")
		.toString();

/**
 * Adds RoomName to tables created before version 2. SQL_KEY already includes it for new files.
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
public UserDbHelper(Context ctx, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int ver_way) {
	super(ctx, dbName, cursorFactory, ver_way);
}

/**
 * 获取构建类(可修改数据库名)
 * @param ctx the application context
 * @param dbName the name of database
 */
public UserDbHelper(Context ctx, String dbName) {
	// The stored version is compared against 23 here, independently of DbHelper's version 2.
	this(ctx, dbName, null, DB_VERSION);
}

/**
 * UserDbHelper构建对象
 * @param ctx
 */
public UserDbHelper(Context ctx) {
	this(ctx, DB_NAME);
}

@Override
public void onCreate(SQLiteDatabase db) {
	// 创建表
	db.execSQL(SQL_KEY);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	Log.w("onUpgrade", "oldVersion=" + oldVersion + ", new Version=" + newVersion);
	
	// Runs the step of each version above oldVersion. Only case 2 has one, so a file older than
	// version 2 gets RoomName and nothing else changes.
	for (int i=oldVersion + 1; i <= newVersion; i++) {
		switch (i) {
			case 2:
				db.execSQL(SQL_ADD_FIELD_ROOMNAME);
				break;
		}
	}
}
}
