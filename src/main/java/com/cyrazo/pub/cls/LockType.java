/*
 * Maps lock-type codes to a display name, looked up through the given Context, and to an icon
 * resource id. Codes 1, 2 and 3 have their own name. Any other code falls back to the hotel entry.
 */
package com.cyrazo.pub.cls;

import android.content.Context;

import com.evdatix.xeederbluelock.R;

/**
 * Title	Lock Type
 * Desc		锁类型
 */

public class LockType {
	/* 声明常量 */
	public static final byte HOTEL_USE = 1;			// 酒店
	public static final byte OFFICE_USE = 2;		// 办公
	public static final byte HOME_USE = 3;			// 居家
	
	/* 方法 */
	/**
	 * 根据锁类型的ID，获取锁类型名称
	 * @param context
	 * @param lockTypeId
	 * @return
	 */
	public static String getNameById(Context context, byte lockTypeId) {
		String name = "";
		
		// Any code other than 2 or 3 gives the hotel name. For example, 0 or -1 gives the same
		// result as 1.
		switch(lockTypeId) {
			case HOTEL_USE:
				name = context.getString(R.string.hotel);
				break;
			case OFFICE_USE:
				name = context.getString(R.string.office);
				break;
			case HOME_USE:
				name = context.getString(R.string.home);
				break;
			default:
				name = context.getString(R.string.hotel);
				break;
		}
		
		return name;
	}
	
	/**
	 * 根据锁类型编号，获取相应的图片资源ID
	 * @param lockType
	 * @return
	 */
	public static int getDrawableIdByLockType(int lockType) {
		int drawableId = 0;
		
		// Every branch, including the default, returns the same drawable, so the result does not
		// depend on lockType.
		switch (lockType) {
			case HOTEL_USE:
				drawableId = R.drawable.hotel;
				break;
			case OFFICE_USE:
				drawableId = R.drawable.hotel;
				break;
			case HOME_USE:
				drawableId = R.drawable.hotel;
				break;
			default:
				drawableId = R.drawable.hotel;
				break;
		}
			
		return drawableId;
	}
}
