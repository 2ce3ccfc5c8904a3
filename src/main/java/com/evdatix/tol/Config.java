/*
 * Stores string settings through SPUtil in the private preferences file "user_info", unless
 * another file name is given. setValue commits each write at once, so the value is persisted
 * before it returns.
 */
package com.evdatix.tol;

import android.content.Context;

public class Config {
    private static final String FILE_NAME = "user_info";
    private SPUtil spUtil = null;

    public Config(Context context, String fileName) {
        spUtil = new SPUtil(context, fileName);
    }

    public Config(Context context) {
        this(context, FILE_NAME);
    }

    public String getValue(String key, String def) {
        return spUtil.readString(key, def);
    }

    public void setValue(String key, String value) {
        spUtil.writeString(key, value);
        spUtil.commit();
    }
}
