package cn.alletia.track.inner;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 收集宿主环境信息：包名、系统版本、机型。
 */
public class ContextInfoCollector {

    public Map<String, String> collect(Context context) {
        Map<String, String> info = new HashMap<>();
        if (context == null) {
            // A null context yields an empty map rather than null, so callers can iterate without
            // checks.
            return info;
        }
        info.put("packageName", PackageUtil.getPackageName(context));
        info.put("osVersion", RuntimeInfo.getVersion());
        info.put("model", Build.MODEL);
        return info;
    }
}
