package com.cyrazo.pub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Title	Date Utility
 * Desc		日期工具类
 */

public class DateUtil {
	/* 定义常量 */
	public final static  int DATEFORMAT_1 = 1;		// 日期字符串格式 - 1
	public final static  int DATEFORMAT_2 = 2;		// 日期字符串格式 - 2
	public final static  int DATEFORMAT_3 = 3;		// 日期字符串格式 - 3
	public final static  int DATEFORMAT_4 = 4;		// 日期字符串格式 - 4
	
	/* 声明全局Str常量 */
	private static final String DATEFORMAT_STR_1 = "yyMMddHHmm";		// 日期字符串格式 - 1
	private static final String DATEFORMAT_STR_2 = "yyyy-MM-dd HH:mm:ss";		// 日期字符串格式 - 2
	private static final String DATEFORMAT_STR_3 = "yyyy/MM/dd";		// 日期字符串格式 - 3
	private static final String DATEFORMAT_STR_4 = "yyyyMMddHHmm";		// 日期字符串格式 - 4
	
	/* 声明类属性 */
	private Date curDate = null;			// 当前日期
	
	/* 构造 */
	public DateUtil() {
		// 设置 当前日期属性值
		curDate = setCurrentDate();
	}
	
	/**
	 * 获取当前日期
	 * @return
	 */
	private static Date setCurrentDate() {
		// 获取当前日期
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		
		return date;
	}
	
	/**
	 * 获取当前日期
	 * @return
	 */
	public Date currentDate() {
		// 获取当前日期
		return curDate;
	}
	
	/**
	 * 获取当前日期
	 * @return
	 */
	public static Date getCurDate() {
		// 获取当前日期
		return setCurrentDate();
	}
	
	/**
	 * 设置指定日期 - 1
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @return
	 */
	public static Date setDate(int year, int month, int day, int hour, int minute) {
		Date newDate = null;
		Calendar cal = Calendar.getInstance();
		
		// Init
		cal.set(year, month-1, day, hour, minute);
		newDate = cal.getTime();
		
		return newDate;
	}
	
	/**
	 * 返回当前日期(参数day未被使用)
	 * @param day
	 * @return
	 */
	public static Date setDate2(String day) {
		Date nowTime = null;
		
		Calendar cal = Calendar.getInstance();
		
		// Init
	    nowTime = cal.getTime();
		
		return nowTime;
	}
	
	/**
	 * 自定义的日期转换为字符串(默认格式)
	 * @param date
	 * @return
	 */
	public static String customDateFormat(Date date) {
		// The default layout is yyMMddHHmm, e.g. 2024-03-07 09:05 becomes "2403070905".
		return customDateFormat(date, DATEFORMAT_1);
	}
	
	/**
	 * 自定义的日期转换为字符串
	 * @param date
	 * @param format
	 * @return
	 */
	public static String customDateFormat(Date date, int format) {
		String rst = null;
		
		SimpleDateFormat sdf = null;		// 定义日期格式转换
		
		// Only formats 1–3 are handled; any other value, DATEFORMAT_4 included, returns null.
		switch (format) {
			case DATEFORMAT_1:
				sdf = new SimpleDateFormat(DATEFORMAT_STR_1);		// 日期字符串格式 - 1
				rst = sdf.format(date);
				break;
			case DATEFORMAT_2:
				sdf = new SimpleDateFormat(DATEFORMAT_STR_2);		// 日期字符串格式 - 2
				rst = sdf.format(date);
				break;
			case DATEFORMAT_3:
				sdf = new SimpleDateFormat(DATEFORMAT_STR_3);		// 日期字符串格式 - 3
				rst = sdf.format(date);
				break;
		}
		
		
		return rst;
	}
	
	/**
	 * 判断日期是否已经过期
	 * @param compareDate 比较日期
	 * @return
	 */
	public static boolean isDateExceed(Date compareDate) {
		boolean exceed = false;
		
		// 判断compareDate是否早于当前日期
		exceed = compareDate.before(getCurDate());
		
		return exceed;
	}
	
	/**
	 * 将自定义的日期字符串(默认格式)转换成Date日期
	 * @param aDateStr
	 * @return
	 */
	public static Date strToDate(String aDateStr) {
		return strToDate(aDateStr, DATEFORMAT_1);
	}

	/**
	 * 将自定义的日期部分字符串转换成日期
	 */
	public static Date bytesToDate(byte[] bdate, int offset) {
		String temp;
		String strDate = "";
		// Reads exactly five bytes (yy, MM, dd, HH, mm) and needs bdate.length >= offset+5. Each
		// byte is printed in decimal and padded to two digits, e.g. {24,3,7,9,5} gives
		// "2403070905".
		for (int i=offset; i < offset+5; i++) {
			temp = String.valueOf(bdate[i]);
			strDate += temp.length() == 1 ? "0" + temp : temp;
		}
		
		return strToDate(strDate, DATEFORMAT_1);
	}
	
	/**
	 * 将自定义的日期字符串转换成Date日期
	 * @param aDateStr
	 * @param format
	 * @return
	 */
	public static Date strToDate(String aDateStr, int format) {
		Date date = null;
		
		String strDateFormat = "";
		switch (format) {
			case DATEFORMAT_1:
				strDateFormat = DATEFORMAT_STR_1;
				break;
			case DATEFORMAT_2:
				strDateFormat = DATEFORMAT_STR_2;
				break;
			case DATEFORMAT_3:
				// 格式: yyyy/MM/dd
				strDateFormat = DATEFORMAT_STR_3;
				break;
			case DATEFORMAT_4:
				strDateFormat = DATEFORMAT_STR_4;
				break;
			// Unknown format codes fall back to yyyy-MM-dd HH:mm:ss.
			default:
				strDateFormat = DATEFORMAT_STR_2;
				break;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
		
		// An unparseable string prints the stack trace and returns null instead of throwing.
		try {
			date = sdf.parse(aDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	/**
	 * 将自定义的日期字符串(默认格式)转换成普通格式的日期字符串
	 * @param customStr
	 * @return
	 */
	public static String toNormalDateStr(String customStr) {
		String normalStr = null;
		
		Date date = strToDate(customStr);
		// Example: "2403070905" becomes "2024-03-07 09:05:00". A string that does not parse gives null.
		if (date != null) {
			normalStr = customDateFormat(date, DATEFORMAT_2);
		}
		
		return normalStr;
	}
	
	/**
	 * 将自定义的日期字符串转换成普通格式的日期字符串
	 * @param customStr
	 * @param format
	 * @return
	 */
	public static String toNormalDateStr(String customStr, int format) {
		String normalStr = null;
		
		Date date = strToDate(customStr, format);
		if (date != null) {
			normalStr = customDateFormat(date, DATEFORMAT_2);
		}
		
		return normalStr;
	}
}
