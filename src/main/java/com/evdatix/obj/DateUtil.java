/*
 * Formats and parses dates with one of six patterns picked by an int code, with DATEFORMAT_1 as
 * the default in both directions. That compact yyMMddHHmm pattern matches ByteUtil's five-byte
 * date layout, which bytesToDate reads back. Every call builds its own SimpleDateFormat, so no
 * formatter is shared.
 */
package com.evdatix.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static final int DATEFORMAT_1 = 1;
	public static final int DATEFORMAT_2 = 2;
	public static final int DATEFORMAT_3 = 3;
	public static final int DATEFORMAT_4 = 4;
	public static final int DATEFORMAT_5 = 5;
	public static final int DATEFORMAT_6 = 6;

	private static final String DATEFORMAT_STR_1 = "yyMMddHHmm";
	private static final String DATEFORMAT_STR_2 = "yyyy-MM-dd HH:mm:ss";
	private static final String DATEFORMAT_STR_3 = "yyyy/MM/dd";
	private static final String DATEFORMAT_STR_4 = "yyyyMMddHHmm";
	private static final String DATEFORMAT_STR_5 = "yyyy/MM/dd HH:mm:ss";
	private static final String DATEFORMAT_STR_6 = "HH:mm:ss.SSS";

	/**
	 * Fixed at construction, so currentDate keeps returning that same moment while getCurDate
	 * reads the clock each time.
	 */
	private Date curDate = setCurrentDate();

	private static Date setCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		Date d = calendar.getTime();
		return d;
	}

	public Date currentDate() {
		return curDate;
	}

	public static Date getCurDate() {
		return setCurrentDate();
	}






	/**
	 * month is 1-based here and shifted for Calendar; seconds and milliseconds are not cleared, so
	 * they keep the current clock's values.
	 */
	public static Date setDate(int year, int month, int day, int hour,
							   int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day, hour, minutes);
		return cal.getTime();
	}

	public static String customDateFormat(Date result) {
		return customDateFormat(result, DateUtil.DATEFORMAT_1);
	}

	/**
	 * Has no default branch, so an unknown code returns null.
	 */
	public static String customDateFormat(Date result, int format) {
		String showTime = null;
		switch (format) {
		case DATEFORMAT_1:
			showTime = (new SimpleDateFormat(DATEFORMAT_STR_1)).format(result);
			break;
		case DATEFORMAT_2:
			showTime = (new SimpleDateFormat(DATEFORMAT_STR_2)).format(result);
			break;
		case DATEFORMAT_3:
			showTime = (new SimpleDateFormat(DATEFORMAT_STR_3)).format(result);
			break;
		case DATEFORMAT_4:
			showTime = (new SimpleDateFormat(DATEFORMAT_STR_4)).format(result);
			break;
		case DATEFORMAT_5:
			showTime = (new SimpleDateFormat(DATEFORMAT_STR_5)).format(result);
			break;
		case DATEFORMAT_6:
			showTime = (new SimpleDateFormat(DATEFORMAT_STR_6)).format(result);
			break;
		}
		return showTime;
	}

	/**
	 * True only when compareDate is strictly earlier than the current time.
	 */
	public static boolean isDateExceed(Date compareDate) {
		boolean result = false;


		if (compareDate.before(getCurDate())) {
			result = true;
		}
		return result;
	}

	public static Date strToDate(String sDate) {
		return strToDate(sDate, DateUtil.DATEFORMAT_1);
	}

	/**
	 * Reads five bytes as signed decimal text padded to two digits, so byte 7 becomes "07" and
	 * byte 45 stays "45"; this reverses ByteUtil.dateToByteArrs5 as long as every field is 0–99.
	 */
	public static Date bytesToDate(byte[] bdate, int offset) {
		String strDate = "";
		for (int i = offset; i < offset + 5; i++) {
			String temp = String.valueOf(bdate[i]);
			temp = temp.length() == 1 ? "0" + temp : temp;
			strDate += temp;
		}
		return strToDate(strDate,DateUtil.DATEFORMAT_1);
	}

	/**
	 * Unknown codes, including DATEFORMAT_6, fall back to the yyyy-MM-dd HH:mm:ss pattern; a parse
	 * failure prints the stack trace and returns null.
	 */
	public static Date strToDate(String sDate, int format) {
		Date dDate = null;
		String strDateFormat;
		switch (format) {
		case DATEFORMAT_1:
			strDateFormat = DATEFORMAT_STR_1;
			break;
		case DATEFORMAT_2:
			strDateFormat = DATEFORMAT_STR_2;
			break;
		case DATEFORMAT_3:
			strDateFormat = DATEFORMAT_STR_3;
			break;
		case DATEFORMAT_4:
			strDateFormat = DATEFORMAT_STR_4;
			break;
		case DATEFORMAT_5:
			strDateFormat = DATEFORMAT_STR_5;
			break;
		default:
			strDateFormat = DATEFORMAT_STR_2;
			break;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
		try {
			dDate = sdf.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dDate;
	}

	/** Returns null when customStr does not parse. */
	public static String toNormalDateStr(String customStr) {
		Date date = strToDate(customStr);
		return date == null ? null : customDateFormat(date,DateUtil.DATEFORMAT_2);
	}

	/**
	 * Parses customStr with the given code and re-formats it in the yyyy-MM-dd HH:mm:ss pattern,
	 * returning null when parsing fails.
	 */
	public static String toNormalDateStr(String customStr, int format) {
		Date date = strToDate(customStr, format);
		return date == null ? null : customDateFormat(date,DateUtil.DATEFORMAT_2);
	}

}
