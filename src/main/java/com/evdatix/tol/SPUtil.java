/*
 * Opens one SharedPreferences file in private mode and takes a single Editor from it in the
 * constructor. Writes go through that editor and stay pending until commit() is called. Reads go
 * straight to the preferences, so an uncommitted write is not yet visible to the read methods.
 */
package com.evdatix.tol;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves the user information to shared preferences.
 */
public class SPUtil {
    private SharedPreferences sPref = null;
    private SharedPreferences.Editor edtor = null;
    public SPUtil(Context context, String fileName) {
        if (sPref == null) {
            sPref = context.getSharedPreferences(fileName,
                    Context.MODE_PRIVATE);
        }
        if (edtor == null) {
            edtor = sPref.edit();
        }
    }

    public void writeBoolean(String key, boolean value) {
        edtor.putBoolean(key, value);
    }

    public boolean readBoolean(String key, boolean defValue) {
        return sPref.getBoolean(key, defValue);
    }

    public void writeInt(String key, int value) {
        edtor.putInt(key, value);
    }

    public int readInt(String key, int defValue) {
        return sPref.getInt(key, defValue);
    }

    public void writeString(String key, String value) {
        edtor.putString(key, value);
    }

    public String readString(String key, String defValue) {
        return sPref.getString(key, defValue);
    }

    public void commit() {
        // commit writes synchronously and returns a success flag, which is ignored here. The
        // editor stays usable for later writes.
        edtor.commit();
    }
}
