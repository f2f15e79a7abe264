/*
 * Obtains the device OAID and hands it to registered services that implement OnGetOaidCallback.
 * init checks the enabled flag and privacy consent and reuses a valid cached value. Otherwise it
 * starts the MSA SDK and then a fallback OaidHelper lookup on a new thread. A valid result goes
 * through onOaidObtained, which stores and caches the first valid value. The lookup paths end in
 * notifyOaidCallbacks, whose isFinish flag lets only the first notification reach the services,
 * and all state is static and shared across calls.
 */
package com.zeus.core.impl.check;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.OnGetOaidCallback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.log.api.LogUtils;
import com.zeus.oaid.OaidHelper;
import com.zeus.oaid.OnOaidCallback;

import java.util.List;
import java.util.Map;

public abstract class OaidManager {
    private static final String TAG = "OaidManager";
    /**
     * Only setEnabled changes this; when it is false, init returns before any lookup.
     */
    private static boolean enabled = true;
    private static String oaid;
    /**
     * Set before the MSA SDK starts, so repeated init calls launch the lookups at most once.
     */
    private static boolean isInit;
    /**
     * Set by the first delivered notification, after which later notifyOaidCallbacks calls do
     * nothing.
     */
    private static boolean isFinish;

    public static String getOaid() {
        return oaid;
    }

    /**
     * Delivery runs through ZeusSDK.runOnMainThread with 500 passed alongside the task, and visits
     * both the single-service map and the service-list map. The value passed in is delivered as
     * given, so an empty or invalid OAID still reaches the callbacks when it arrives first.
     */
    public static void notifyOaidCallbacks(final String oaid) {
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinish) {
                    isFinish = true;
                    LogUtils.d(TAG, "[onGetOaidFinish] oaid=" + oaid);
                    Map<String, IService> serviceMap = ServiceRegistry.getInstance().getServiceMap();
                    if (serviceMap != null && serviceMap.size() > 0) {
                        for (Map.Entry<String, IService> entry : serviceMap.entrySet()) {
                            IService service = entry.getValue();
                            if (service instanceof OnGetOaidCallback) {
                                ((OnGetOaidCallback) service).onGetOaidFinish(oaid);
                            }
                        }
                    }

                    Map<String, List<IService>> listMap = ServiceRegistry.getInstance().getServiceListMap();
                    if (listMap != null && listMap.size() > 0) {
                        for (Map.Entry<String, List<IService>> entry : listMap.entrySet()) {
                            List<IService> serviceList = entry.getValue();
                            if (serviceList != null) {
                                for (IService service : serviceList) {
                                    if (service instanceof OnGetOaidCallback) {
                                        ((OnGetOaidCallback) service).onGetOaidFinish(oaid);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Only the first valid value is kept and saved under zeus_oaid, and later values never replace
     * it. The callbacks are still notified with the value passed in, valid or not.
     */
    public static void onOaidObtained(String newOaid) {
        if (isValidOaid(newOaid)) {
            if (TextUtils.isEmpty(oaid)) {
                oaid = newOaid;
                ZeusCache.getInstance().saveString("zeus_oaid", oaid);
            }
        }
        notifyOaidCallbacks(newOaid);
    }

    public static void init(final Context context) {
        if (!enabled) {
            LogUtils.w(TAG, "[MdidSdk init failed] isOpen=false");
            return;
        }

        if (!ZeusSDK.getInstance().isAgreePrivacyPolicy()) {
            LogUtils.w(TAG, "[MdidSdk init failed] PrivacyPolicy is false");
            return;
        }

        // With an OAID already in memory, nothing is done, not even a notification.
        if (TextUtils.isEmpty(oaid)) {
            final String cacheOaid = ZeusCache.getInstance().getString("zeus_oaid");
            LogUtils.d(TAG, "[MdidSdk init] get cache's oaid=" + cacheOaid);
            // 缓存的 OAID 有效
            if (isValidOaid(cacheOaid)) {
                oaid = cacheOaid;
                notifyOaidCallbacks(cacheOaid);
                return;
            }

            // When isInit is already set and the cache holds no valid value, this call does
            // nothing and relies on the earlier lookup to notify.
            if (!isInit) {
                isInit = true;
                try {
                    int code = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
                        @Override
                        public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                            LogUtils.d(TAG, "[MdidSdk OnSupport] isSupport=" + isSupport);
                            try {
                                if (idSupplier == null || idSupplier.getOAID() == null) {
                                    LogUtils.w(TAG, "[MdidSdk OnSupport failed] idSupplier or oaid is null.");
                                    return;
                                }
                                // This local shadows the static oaid field; the static is set only
                                // inside onOaidObtained.
                                String oaid = idSupplier.getOAID();
                                if (isValidOaid(oaid)) {
                                    onOaidObtained(oaid);
                                    LogUtils.d(TAG, "[MdidSdk OnSupport success] oaid=" + oaid);
                                }
                            } catch (Exception e) {
                                LogUtils.w(TAG, "[MdidSdk OnSupport exception] " + e.getMessage());
                            }
                        }
                    });
                    // The return code is only logged, no branch changes what happens next, and the
                    // fallback thread below starts either way.
                    LogUtils.d(TAG, "[MdidSdk init result] " + code);
                    if (code == 1008612) {
                        LogUtils.w(TAG, "[MdidSdk init failed] device don't support.");
                    } else if (code == 1008613) {
                        LogUtils.w(TAG, "[MdidSdk init failed] load supplierconfig.json file error.");
                    } else if (code == 1008611) {
                        LogUtils.w(TAG, "[MdidSdk init failed] manufacturer don't support.");
                    } else if (code == 1008614) {
                        LogUtils.w(TAG, "[MdidSdk init] result delay.");
                    } else if (code == 1008615) {
                        LogUtils.w(TAG, "[MdidSdk init failed] call error.");
                    }
                } catch (NoClassDefFoundError e) {
                    // Reached when the MSA SDK classes are absent at runtime; init still goes on
                    // to start the fallback thread.
                    LogUtils.w(TAG, "[MdidSdk init failed] Couldn't find msa sdk:" + e.getMessage());
                } catch (Throwable e) {
                    LogUtils.w(TAG, "[MdidSdk init exception] " + e.getMessage());
                }

                // This thread starts right after InitSdk returns, so if the MSA listener has not
                // fired yet, OaidHelper runs too. Whichever valid result comes first is stored,
                // and isFinish keeps the services from being notified twice.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // MSA 未取到 OAID 时，改用 OaidHelper 获取
                        if (TextUtils.isEmpty(oaid)) {
                            OaidHelper oaidHelper = new OaidHelper();
                            oaidHelper.getOaid(context, new OnOaidCallback() {

                                @Override
                                public void onFailed(int code, String errMsg) {
                                    LogUtils.w(TAG, "[OaidHelper getOaid onFailed] code=" + code + ", msg=" + errMsg);
                                    // A failure still notifies, passing whatever OAID is held
                                    // (possibly null), so services are not left waiting.
                                    notifyOaidCallbacks(oaid);
                                }

                                @Override
                                public void onSuccess(String newOaid) {
                                    LogUtils.d(TAG, "[OaidHelper getOaid success] oaid=" + newOaid);
                                    onOaidObtained(newOaid);
                                }
                            });
                        } else {
                            notifyOaidCallbacks(oaid);
                        }
                    }
                }).start();
            }
        }
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Rejects empty, all-zero, "unknown" and "null" values. It then strips dashes, underscores and
     * spaces and rejects a result that is empty or made of one repeated character. Example:
     * "aaaa-aaaa" becomes "aaaaaaaa" and fails. A one-character value also fails, because the loop
     * never runs and allSameChar stays true.
     */
    public static boolean isValidOaid(String oaid) {
        if (TextUtils.isEmpty(oaid) ||
                oaid.equalsIgnoreCase("00000000000000000000000000000000") ||
                oaid.equalsIgnoreCase("00000000-0000-0000-0000-000000000000") ||
                "unknown".equalsIgnoreCase(oaid) ||
                "null".equalsIgnoreCase(oaid)) {
            return false;
        }
        String newOaid = oaid;
        newOaid = newOaid.replace("-", "");
        newOaid = newOaid.replace("_", "");
        newOaid = newOaid.replace(" ", "");
        newOaid = newOaid.trim();
        if (newOaid.isEmpty()) {
            return false;
        }
        final char c = newOaid.charAt(0);
        boolean allSameChar = true;
        for (int i = 1; i < newOaid.length(); i++) {
            if (c != newOaid.charAt(i)) {
                allSameChar = false;
                break;
            }
        }
        return !allSameChar;
    }

}
