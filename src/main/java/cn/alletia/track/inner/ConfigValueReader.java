package cn.alletia.track.inner;

import android.content.Context;
import android.content.SharedPreferences;

import cn.alletia.nga.config.NGAdSpProvider;

/**
 * 读取本地存储的配置值（与 openLog 同一存储），每次调用时读取。
 */
public class ConfigValueReader {

    private final SharedPreferences sp;

    private ConfigValueReader(SharedPreferences sp) {
        this.sp = sp;
    }

    public static ConfigValueReader create(Context context) {
        return new ConfigValueReader(NGAdSpProvider.obtainSp(context));
    }

    public String getString(String key, String defaultValue) {
        // Returns defaultValue when the key is absent; a non-string value under that key makes
        // getString throw ClassCastException.
        return sp.getString(key, defaultValue);
    }
}
