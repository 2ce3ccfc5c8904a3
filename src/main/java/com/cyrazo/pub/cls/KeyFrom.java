package com.cyrazo.pub.cls;

import android.content.Context;

import com.evdatix.xeederbluelock.R;

/**
 * The Class KeyFrom.
 * 钥匙来源
 */
public class KeyFrom {
	
	/* 常量 */
	/** 通过短信. */
	public static final int BY_SMS = 2;		// 通过短信
	
	/** 通过编码器. */
	public static final int BY_ENCODER = 3;		// 通过编码器
	
	/** 通过订单 */
	public static final int BY_ORDER = 1;	// 通过订单
	
	/* 属性 */
	/** 钥匙来源. */
	private int theKeyFrom;				// 钥匙来源(默认为'3'，编码器)
	
	/* 构造函数 */
	public KeyFrom() {
		setDftKeyFrom();
	}

	/* 方法 */
	/**
	 * 设置钥匙来源的默认值.
	 */
	private void setDftKeyFrom() {
		// The source stays BY_ENCODER until setKeyFrom is called.
		theKeyFrom = BY_ENCODER;		// 默认通过编码器
	}
	
	/**
	 * 设置钥匙来源.
	 *
	 * @param keyFrom 钥匙来源
	 */
	public void setKeyFrom(int keyFrom) {
		// There is no range check; any int is stored as is.
		theKeyFrom = keyFrom;
	}
	
	/**
	 * 获得钥匙来源.
	 *
	 * @return 钥匙来源
	 */
	public int getKeyFrom() {
		return theKeyFrom;
	}
	
	/**
	 * 根据钥匙来源的ID，获取钥匙来源的字符串名称
	 * @param context
	 * @param keyFromId
	 * @return
	 */
	public static String getNameById(Context context, int keyFromId) {
		String strKeyFrom = "";
		
		// An id other than the three constants yields an empty string.
		switch(keyFromId) {
			case BY_ORDER:
				strKeyFrom = context.getString(R.string.by_order);
				break;
			case BY_ENCODER:
				strKeyFrom = context.getString(R.string.by_encoder);
				break;
			case BY_SMS:
				strKeyFrom = context.getString(R.string.by_sms);
				break;
		}
		
		return strKeyFrom;
	}
}
