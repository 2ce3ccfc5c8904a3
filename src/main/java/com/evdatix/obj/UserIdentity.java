/*
 * Gathers device identifiers: the Wi-Fi MAC, either from WifiManager or by reading wlan0's address
 * file; the CPU serial from /proc/cpuinfo; and the SIM line number from TelephonyManager. It also
 * turns MainActivity.userId into a MAC-like byte array. The two shell readers run cat in a child
 * process and scan at most 99 lines of its output, returning null when nothing matches. Every
 * method is static and no state is shared between calls.
 */
package com.evdatix.obj;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.evdatix.xeederbluelock.MainActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * 设备标识：
 * 1.  mac 地址；
 * 2.  cpu序列号
 * 3.  电话号码
 */
public class UserIdentity {

    /**
     * Reads the MAC from the current connection info of the activity's WifiManager.
     */
    public static  String wifiMac( Activity activity){
        WifiManager wm = (WifiManager) activity
                .getSystemService(android.content.Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }

    /**
     * 返回CPU序列号
     *
     * @return String
     */
    public static String cpuMac() {
        String str = "", strCPU = "", macSerial = null;
        try {
            Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // At most 99 lines are read (i runs from 1 to 99). A null line at end of output is
            // skipped, but the loop keeps counting rather than stopping.
            for (int i = 1; i < 100; i++) {
                str = input.readLine();
                if (str != null) {
                    if (str.indexOf("Serial") > -1) {
                        // Keeps everything after the first colon, so "Serial\t: abc123" becomes
                        // "abc123" after the trim.
                        strCPU = str.substring(str.indexOf(":") + 1,
                                str.length());
                        macSerial = strCPU.trim();
                        break;
                    }
                }
            }
            // On an IOException these cleanup calls are skipped, and macSerial is returned as it
            // stood when the exception was thrown.
            input.close();
            pp.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    /**
     * 从SDK读取本机号码
     *
     * @param context
     * @return 号码，无法读取时为空串
     */
    public static String getLocalPhoneNoBySDK(Context context) {
        String phoneno = "";
        try {
            TelephonyManager tel = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null number becomes "", and any exception is swallowed, so callers always get a
            // non-null string.
            phoneno = tel.getLine1Number();
            if (phoneno == null) {
                phoneno = "";
            }
        } catch (Exception e) {
        }
        return phoneno;
    }

    /**
     * 读取wlan0的mac地址
     * @return
     */
    public static String wifiMac() {
        String str = "", strCPU = "", macSerial = null;
        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (int i = 1; i < 100; i++) {
                str = input.readLine();
                if (str != null) {
                    // Returns the first line of the command's output, trimmed.
                    macSerial = str.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    /**
     * 将用户ID转换成为wlanmac地址
     * @return
     */
    public static byte[] getWLanMac() {
        // userId must be a decimal int, or Integer.valueOf throws NumberFormatException.
        String hexUserId = Integer.toHexString(Integer.valueOf(MainActivity.userId));
        // Left-pads the hex userId to 12 digits, so "255" gives "ff" and then "0000000000ff". An
        // int's hex form has at most 8 digits, so at least 4 zeros are always added.
        int padding = 12 - hexUserId.length();
        String zeros = "";

        for (int i = 1; i <= padding; i++) {
            zeros += "0";
        }

        // The padded string holds only hex digits, so dropping ':' changes nothing here.
        return ByteUtil.hexStr2ByteArrs(dropSeperator(zeros + hexUserId, ':'));
    }

    /**
     * Each separator becomes a space and then every space is deleted, so spaces already in the
     * input vanish too. Null or empty input gives "".
     */
    public static final String dropSeperator(String str, char seperator) {
        return str == null || str.length() == 0 ? "" : str.replace(seperator,
                ' ').replace(" ", "");
    }
}
