/*
 * Shared constants for a Bluetooth connection flow: connection-state codes, service and
 * characteristic UUIDs, a signal threshold, timeout and retry limits, message kinds with display
 * labels, and run-state codes. No constant holds state; callers compare against these values.
 */
package com.evdatix.obj;

public class ConstUtil {
	public final static int BT_null = 0;
	public final static int BT_clickon = 1;
	public final static int BT_near = 2;

	/**
	 * The connection-state codes are not contiguous (8 is unused and CS_Finished is 255), so
	 * compare against the named values rather than stepping through a range.
	 */
	public final static int CS_Init = 0;
	public final static int CS_SendShakehands = 1;
	public final static int CS_WaitLockInfo = 2;
	public final static int CS_RcvdLockInfo = 3;
	public final static int CS_SendKey = 4;
	public final static int CS_WaitOpenResult = 5;
	public final static int CS_RcvOpenResult = 6;
	public final static int CS_RcvCallback = 7;
	public final static int CS_stop = 9;
	public final static int CS_Finished = 255;

	/**
	 * Each UUID is written in the Bluetooth base-UUID form; the first two are lower-case and the
	 * rest upper-case, so compare them case-insensitively, for example after UUID.fromString.
	 */
	public final static String UUID_Server = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public final static String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
	public final static String UUID_FOXKN_SERVER = "0000FFF0-0000-1000-8000-00805F9B34FB";
	public final static String UUID_FOXKN_CRW = "0000FFF1-0000-1000-8000-00805F9B34FB";
	public final static String UUID_FOXKN_CN = "0000FFF2-0000-1000-8000-00805F9B34FB";

	public final static int Min_Singal_Strength = -75;
	public final static int REQUEST_ENABLE_BT = 1;
	public final static int RCV_ROOMINFO_TIMEOUT = 200;
	public final static int RCV_ROOMINFO_MAX_COUNT = 3;
	public final static int RCV_OPENRESULT_TIMEOUT = 200;
	public final static int RCV_OPENRESULT_MAX_COUNT = 3;
	public final static long SCAN_PERIOD = 10000;

	public final static int CTS_disconnect = 0;
	public final static int CTS_connect = 1;

	/**
	 * As a two-character hex string, ByteUtil.hexStr2ByteArrs would turn this into the single byte
	 * 0xBB.
	 */
	public final static String SendShakeHands = "BB";

	public final static int MSG_NORMALSHOW = 1;
	public final static int MSG_READSHOW = 2;
	public final static int MSG_WRITESHOW = 3;
	public final static int MSG_CHANGEDSHOW = 4;
	public final static int MSG_CLEARTEXT = 5;

	public final static String WriteShow = "Write";
	public final static String ReadShow = "Read";
	public final static String ChangedShow = "Changed";
	public final static String NormalShow = "Normal";

	public final static int AS_stop = 0;
	public final static int AS_run = 1;
	public final static int AS_WaitRun = 2;
	public final static int AS_Dlay5SRun = 3;
	public final static int AS_Dlay10SRun = 4;

	public final static String Key_101 = "YOUR_KEY_101_HEX";

	public final static String LOADSTATUS = "LoadStatus";

	public final static int RESULT_CODE_CONTACTS = 1;

	public final static String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	public final static String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";



}
