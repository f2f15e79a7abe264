/*
 * Host hook told of each failed record, with its page, action and arguments.
 */
package cn.alletia.track.inner;

import java.util.Map;

/** 埋点记录失败时的宿主回调。 */
public interface TrackingCallback {
    void onRecordFailure(Exception e, String pageKey, String actionId, Map<String, String> args, String msg);
}
