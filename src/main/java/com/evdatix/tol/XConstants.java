/*
 * Shared string constants: a hotel code, a registration code, the preferences file name (the same
 * as Config's default) and the keys for user id, user name and server.
 */
package com.evdatix.tol;

public class XConstants {

    public static final String hotelCode = "881A0001";
    public static final String RegCode = "YOUR_REG_CODE";
    public static final String CONFIG_FILE_NAME = "user_info"; // 存放属性的文件的名称

    public static final String CONFIG_KEY_USERID = "userid"; // 属性名key
    public static final String CONFIG_KEY_USERNAME = "username";

    public static final String CONFIG_KEY_SERVER = "server";
}
