/*
 * Backs the SDK's key/value storage with SharedPreferences, using one plain file and one encrypted
 * file. The typed getters and setters convert through the plain text form, so getBoolean("x")
 * after saveString("x", "true") is true. Every call resolves its preferences through ZeusSDK's
 * context, so ZeusSDK.init must have run first.
 */
package com.zeus.core.impl.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.zeus.core.impl.ZeusSDK;

/**
 * Persistent key/value store of the SDK. Every value is kept as text, written synchronously, so a
 * write reads back at once and getString returns the text of a saved int, long or boolean.
 * Missing keys read as null, false or 0. The *Encryption variants keep their values in a separate
 * store, encrypted with ZeusCipher; objects are kept as JSON.
 */
public class ZeusCache {

    private static final String PLAIN = "zeus_cache";
    private static final String ENCRYPTED = "zeus_cache_encryption";
    private static final ZeusCache INSTANCE = new ZeusCache();

    public static ZeusCache getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on every call instead of being cached; Android returns the same preferences object
     * for the same name.
     */
    private SharedPreferences prefs(String name) {
        return ZeusSDK.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs(PLAIN).getString(key, null);
    }

    public void saveString(String key, String value) {
        prefs(PLAIN).edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        // parseBoolean ignores case and gives false for null or for any text other than true.
        return Boolean.parseBoolean(getString(key));
    }

    public void saveBoolean(String key, boolean value) {
        saveString(key, String.valueOf(value));
    }

    public int getInt(String key) {
        // Narrowed from the long value, so a saved 4294967297 reads back as 1.
        return (int) getLong(key);
    }

    public void saveInt(String key, int value) {
        saveString(key, String.valueOf(value));
    }

    public long getLong(String key) {
        try {
            String value = getString(key);
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void saveLong(String key, long value) {
        saveString(key, String.valueOf(value));
    }

    public void saveObject(String key, Object value) {
        saveString(key, JSON.toJSONString(value));
    }

    public void delete(String key) {
        prefs(PLAIN).edit().remove(key).commit();
    }

    public String getStringEncryption(String key) {
        String value = prefs(ENCRYPTED).getString(key, null);
        // Also null when the stored text cannot be decrypted, because ZeusCipher.decrypt returns
        // null in that case.
        return value == null ? null : ZeusCipher.decrypt(value);
    }

    public void saveStringEncryption(String key, String value) {
        // Saving null removes the key instead of encrypting, because encrypt needs non-null text;
        // a later get then returns null.
        if (value == null) {
            deleteEncryption(key);
            return;
        }
        prefs(ENCRYPTED).edit().putString(key, ZeusCipher.encrypt(value)).commit();
    }

    public <T> T getObjectEncryption(String key, Class<T> type) {
        String json = getStringEncryption(key);
        // Null for a missing or undecryptable entry; otherwise the decrypted JSON is parsed into
        // type.
        return json == null ? null : JSON.parseObject(json, type);
    }

    public void saveObjectEncryption(String key, Object value) {
        saveStringEncryption(key, JSON.toJSONString(value));
    }

    public void deleteEncryption(String key) {
        prefs(ENCRYPTED).edit().remove(key).commit();
    }
}
