/*
 * Wraps one SharedPreferences file, opened in private mode, together with a single Editor that is
 * created once. The write methods only stage values on that editor. Nothing is stored until
 * commit() is called. The read methods query the preferences directly, so they do not see staged
 * values before a commit.
 */
package com.cyrazo.pub;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * 功能: 操作SharedPreferences的工具
 */

public class SPUtil {
	/* 声明属性 */
	private SharedPreferences sPref = null;
    private SharedPreferences.Editor edtor = null;
    
    /* 方法 */
    /**
	 * 构造函数
	 * */
    public SPUtil(Context context, String fileName) {
    	if (null == sPref) {
    		sPref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    	}
        
    	// All write calls reuse this one editor, so staged values build up across calls until
    	// commit.
    	if (null == edtor) {
    		edtor = sPref.edit();
    	}
    }
    
    /**
	 * 写入Boolean值
	 * */
    public void writeBoolean(String key, boolean value) {
    	edtor.putBoolean(key, value);
    }
    
    /**
	 * 读取Boolean值
	 * */
    public boolean readBoolean(String key, boolean defValue) {
    	return sPref.getBoolean(key, defValue);
    }
    
    /**
	 * 写入Int值
	 * */
    public void writeInt(String key, int value) {
    	edtor.putInt(key, value);
    }
    
    /**
	 * 读取Int值
	 * */
    public int readInt(String key, int defValue) {
    	return sPref.getInt(key, defValue);
    }
    
    /**
	 * 写入String值
	 * */
    public void writeString(String key, String value) {
    	edtor.putString(key, value);
    }
    
    /**
	 * 读取String值
	 * */
    public String readString(String key, String defValue) {
    	return sPref.getString(key, defValue);
    }
    
    /**
	 * 提交修改
	 * */
    public void commit() {
    	// commit writes every staged value to storage synchronously before it returns.
    	edtor.commit();
    }
}
