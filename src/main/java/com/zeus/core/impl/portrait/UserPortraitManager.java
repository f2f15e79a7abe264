/*
 * Tracks the user's portrait tag, source, source id and local pay total, persisting each through
 * ZeusCache. The portrait lives in a static field that getPortraitTag lazily fills from the
 * encrypted cache and loadUserPortrait replaces from the server. Both paths derive the tag the
 * same way: white wins over suspect, otherwise normal. Source and source id are plain cached
 * strings. recordPayment reports the amount in yuan to RealNameTracker and raises the cached
 * running total, kept in fen.
 */
package com.zeus.core.impl.portrait;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.tracking.RealNameTracker;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.ads.api.utils.NumberUtils;
import com.zeus.log.api.LogUtils;

/**
 * @desc 用户画像管理器
 **/
public abstract class UserPortraitManager {

    private static final String TAG = "UserPortraitManager";

    private static final String CACHE_KEY_USER_PORTRAIT_INFO = "core_user_portrait_info";
    private static final String CACHE_KEY_PAY_AMOUNT = "core_pay_amount";

    private static UserPortraitInfo portraitInfo;

    /**
     * Remains NORMAL until the cache or the server supplies a portrait.
     */
    private static PortraitTag portraitTag = PortraitTag.NORMAL;

    /**
     * 获取用户画像标签
     */
    public static PortraitTag getPortraitTag() {
        // The cache is read only while no portrait is held; if the cached text yields no record,
        // the field stays null and the cache is read again on the next call.
        if (portraitInfo == null) {
            String cacheContent = ZeusCache.getInstance().getStringEncryption(CACHE_KEY_USER_PORTRAIT_INFO);
            if (!TextUtils.isEmpty(cacheContent)) {
                portraitInfo = UserPortraitInfo.fromJson(JSON.parseObject(cacheContent));
            }
        }
        if (portraitInfo != null) {
            // White takes precedence, so white=true with suspect=true gives WHITELIST.
            portraitTag = portraitInfo.getWhite() ? PortraitTag.WHITELIST : portraitInfo.getSuspect() ? PortraitTag.BLACKLIST : PortraitTag.NORMAL;
        }
        return portraitTag;
    }

    /**
     * 加载用户画像
     */
    public static void loadUserPortrait() {
        final Context context = ZeusSDK.getInstance().getContext();
        // With no context or no network, nothing is requested and the current tag is kept.
        if (null == context || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        ServerApi.loadUserPortrait(new Callback() {

            @Override
            public void onSuccess(Object result) {
                JSONObject response = (JSONObject) result;
                UserPortraitInfo info = UserPortraitInfo.fromJson(response);
                // A response missing a required field gives null info, leaving the previous
                // portrait and cache untouched.
                if (info != null) {
                    LogUtils.d(TAG, "[load user portrait info success] " + info);
                    portraitInfo = info;
                    portraitTag = info.getWhite() ? PortraitTag.WHITELIST : info.getSuspect() ? PortraitTag.BLACKLIST : PortraitTag.NORMAL;
                    LogUtils.d(TAG, "[user list] " + portraitTag.getLabel());
                    // Stored in the same JSON form that getPortraitTag parses, so the tag survives
                    // a restart.
                    ZeusCache.getInstance().saveStringEncryption(CACHE_KEY_USER_PORTRAIT_INFO, info.toJsonString());
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.w(TAG, "[load user portrait failed] code=" + code + ",msg=" + msg);
            }
        });
    }

    private static final String CACHE_KEY_USER_SOURCE = "analytics_user_source";
    private static final String CACHE_KEY_USER_SOURCE_ID = "analytics_user_source_id";

    /**
     * 保存用户来源，0 不保存
     *
     * @param source 用户来源
     */
    public static void saveUserSource(int source) {
        // A source of 0 leaves any cached source as it was.
        if (source != 0) {
            ZeusCache.getInstance().saveString(CACHE_KEY_USER_SOURCE, String.valueOf(source));
        }
    }

    /**
     * 保存用户来源id，同时将用户来源记为 2；已有缓存的来源id时不覆盖
     */
    public static void saveUserSourceId(String userSourceId) {
        if (!TextUtils.isEmpty(userSourceId)) {
            LogUtils.d(TAG, "[saveUserSourceId] " + userSourceId);
            // Source becomes 2 on every non-empty id, even though the id itself is written only
            // when none is cached yet.
            UserPortraitManager.saveUserSource(2);
            String cacheUserSourceId = ZeusCache.getInstance().getString(UserPortraitManager.CACHE_KEY_USER_SOURCE_ID);
            LogUtils.d(TAG, "[cache UserSourceId] " + cacheUserSourceId);
            if (TextUtils.isEmpty(cacheUserSourceId)) {
                ZeusCache.getInstance().saveString(UserPortraitManager.CACHE_KEY_USER_SOURCE_ID, userSourceId);
            }
        }
    }

    /**
     * 获取用户来源，默认 1
     */
    public static int getUserSource() {
        String source = ZeusCache.getInstance().getString(CACHE_KEY_USER_SOURCE);
        // Both a missing value and a non-numeric one resolve to 1.
        if (TextUtils.isEmpty(source)) {
            source = "1";
        }
        if (NumberUtils.isNumber(source)) {
            return Integer.parseInt(source);
        }
        return 1;
    }

    /**
     * 获取用户来源id
     */
    public static String getUserSourceId() {
        return ZeusCache.getInstance().getString(CACHE_KEY_USER_SOURCE_ID);
    }

    /**
     * 保存本地累计支付金额，仅当大于当前值时保存
     *
     * @param amount 支付金额 单位：分
     */
    public static void addPayAmount(int amount) {
        // Keeps whichever is larger: with 800 stored, addPayAmount(500) changes nothing.
        if (amount > 0) {
            int currAmount = getPayAmount();
            if (amount > currAmount) {
                ZeusCache.getInstance().saveInt(CACHE_KEY_PAY_AMOUNT, amount);
            }
        }
    }

    /**
     * 获取本地累计支付金额
     *
     * @return 单位：分
     */
    public static int getPayAmount() {
        return ZeusCache.getInstance().getInt(CACHE_KEY_PAY_AMOUNT);
    }

    /**
     * 记录支付金额
     *
     * @param amount 支付金额 单位：分
     */
    public static void recordPayment(int amount) {
        if (amount > 0) {
            // 按元传入支付金额
            RealNameTracker.trackPayAmount(((float) amount) / 100);
            // Passes the new running total: with 1000 stored, recordPayment(500) calls
            // addPayAmount(1500), which exceeds 1000 and is saved.
            addPayAmount(amount + getPayAmount());
        }
    }
}
