/*
 * Reply handler for one GroupFetchTask: parses the body with fastjson and writes the group to
 * ZeusCache, logging every outcome under the manager's tag.
 */
package com.zeus.abtesting.sync;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.log.api.LogUtils;

/**
 * Stores the group of a successful reply ({"code":1,"data":group}); any other reply keeps the
 * cached group.
 */
class GroupRequestCallback implements RequestCallback {
    final GroupFetchTask task;

    GroupRequestCallback(GroupFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String data) {
        try {
            JSONObject json = JSON.parseObject(data);
            // A null parse, a code other than 1 or missing data all give null here; for example,
            // {"code":0,"data":"B"} saves nothing.
            String group = json != null && json.getIntValue("code") == 1 ? json.getString("data") : null;
            if (!TextUtils.isEmpty(group)) {
                LogUtils.d(AbTestingManager.TAG, "[ab testing group] " + group);
                ZeusCache.getInstance().saveString("cache_ab_testing_group", group);
                return;
            }
        } catch (Exception e) {
            // After a parse error, control falls through, so the failure warning below is logged
            // as well.
            LogUtils.e(AbTestingManager.TAG, "[ab testing group parse failed] " + e);
        }
        LogUtils.w(AbTestingManager.TAG, "[ab testing group failed] " + data);
    }

    @Override
    public void onFailed(int code, String msg) {
        // A transport failure only logs; nothing is retried or cleared.
        LogUtils.w(AbTestingManager.TAG, "[ab testing group failed] code=" + code + ",msg=" + msg);
    }
}
