/*
 * Looks up the device's OAID and reports it once, asynchronously, to an OnOaidCallback. getOaid
 * picks a route by device: the Huawei or Honor advertising-ID client, falling back to
 * getOaidFromManufacturerApi when these throw or return an invalid id. That method tries a generic
 * provider first, then a maker-specific helper chosen from Build.MANUFACTURER. All work runs on
 * new threads, sometimes one thread starting another, so the callback fires on a worker thread.
 * Every path ends in callBackonOaidGetComplete, whose flag lets only the first result through.
 */
package com.zeus.oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.zeus.core.impl.check.OaidManager;
import com.zeus.log.api.LogUtils;
import com.zeus.oaid.helper.ASUSDeviceHelper;
import com.zeus.oaid.helper.HmsDeviceHelper;
import com.zeus.oaid.helper.IdProviderImplHelper;
import com.zeus.oaid.helper.LenovoDeviceHelper;
import com.zeus.oaid.helper.MeizuDeviceHelper;
import com.zeus.oaid.helper.NubiaDeviceHelper;
import com.zeus.oaid.helper.OnePlusDeviceHelper;
import com.zeus.oaid.helper.OppoDeviceHelper;
import com.zeus.oaid.helper.SamsungDeviceHelper;
import com.zeus.oaid.helper.VivoDeviceHelper;
import com.zeus.oaid.helper.ZTEDeviceHelper;
import com.zeus.oaid.utils.DeviceInfoUtils;

import java.util.Arrays;
import java.util.List;

public final class OaidHelper {
    private static final String TAG = OaidHelper.class.getName();
    /**
     * Makers routed to getFormNewThread. The spellings must match its branches exactly, including
     * "FERRMEOS".
     */
    private static final List<String> MANUFACTURER_LIST = Arrays.asList("ASUS", "HUAWEI", "HONOR", "OPPO", "ONEPLUS", "ZTE", "FERRMEOS", "SSUI", "SAMSUNG", "MEIZU", "MOTOROLA", "LENOVO");
    /**
     * Set by getOaid and read by every worker thread.
     */
    private OnOaidCallback mCallback;
    private Context mContext;
    /**
     * This flag is never reset, so one instance reports at most one result; a second getOaid call
     * on the same instance gets no callback.
     */
    private boolean mHasNotifyOaidGetComplete = false;

    /**
     * Whatever isValidOaid rejects goes to onFailed with code -1, and the raw value, which may be
     * null or "unknown", becomes the message.
     */
    private void callBackonOaidGetComplete(String oaid) {
        if (!this.mHasNotifyOaidGetComplete) {
            this.mHasNotifyOaidGetComplete = true;
            if (OaidManager.isValidOaid(oaid)) {
                if (this.mCallback != null) {
                    this.mCallback.onSuccess(oaid);
                }
                return;
            }
            if (this.mCallback != null) {
                this.mCallback.onFailed(-1, oaid);
            }
        }
    }

    /**
     * Runs the maker's helper on its own thread. Helpers report through the local callback, whose
     * failure path passes null so that it ends in onFailed.
     */
    private void getFormNewThread(final Context context, final String manufacturer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d(OaidHelper.TAG, "[getFormManufacturerApi] " + manufacturer);
                    OnOaidCallback callback = new OnOaidCallback() {
                        @Override
                        public void onFailed(int code, String result) {
                            LogUtils.w(OaidHelper.TAG, "[getFormManufacturerApi onFailed] code=" + code + ", msg=" + result);
                            OaidHelper.this.callBackonOaidGetComplete(null);
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.d(OaidHelper.TAG, "[getFormManufacturerApi onSuccess] " + result);
                            OaidHelper.this.callBackonOaidGetComplete(result);
                        }
                    };
                    if ("ASUS".equals(manufacturer)) {
                        new ASUSDeviceHelper(context).getID(callback);
                    } else if ("OPPO".equals(manufacturer)) {
                        new OppoDeviceHelper(context).getID(callback);
                    } else if ("ONEPLUS".equals(manufacturer)) {
                        new OnePlusDeviceHelper(context).getID(callback);
                    } else if ("ZTE".equals(manufacturer) || "FERRMEOS".equals(manufacturer) || "SSUI".equals(manufacturer)) {
                        new ZTEDeviceHelper(context).getID(callback);
                    } else if ("HUAWEI".equals(manufacturer) || "HONOR".equals(manufacturer)) {
                        new HmsDeviceHelper(context).getOaid(callback);
                    } else if ("SAMSUNG".equals(manufacturer)) {
                        new SamsungDeviceHelper(context).getSumsungID(callback);
                    } else if ("LENOVO".equals(manufacturer) || "MOTOROLA".equals(manufacturer)) {
                        new LenovoDeviceHelper(context).getID(callback);
                    } else if ("MEIZU".equals(manufacturer)) {
                        new MeizuDeviceHelper(context).getMeizuID(callback);
                    } else {
                        OaidHelper.this.callBackonOaidGetComplete("unknown");
                    }
                } catch (Throwable th) {
                    OaidHelper.this.callBackonOaidGetComplete("unknown");
                }
            }
        }).start();
    }

    private void getOaidByHWSDK() {
        new Thread() {
            @Override
            public void run() {
                // A NoClassDefFoundError here means the HMS identifier client is not on the
                // classpath at runtime.
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(OaidHelper.this.mContext);
                    String id = adInfo != null ? adInfo.getId() : null;
                    if (OaidManager.isValidOaid(id)) {
                        OaidHelper.this.callBackonOaidGetComplete(id);
                        return;
                    }
                } catch (NoClassDefFoundError e) {
                    LogUtils.w(OaidHelper.TAG, "[huawei device getAdvertisingIdInfo error] Couldn't find AdvertisingIdClient:" + e.getMessage());
                } catch (Throwable th) {
                    LogUtils.w(OaidHelper.TAG, "[huawei device getAdvertisingIdInfo exception] " + th.getMessage());
                }
                // Reached on an invalid id or on any throwable; hands off to the manufacturer
                // route on yet another thread.
                OaidHelper.this.getOaidFromManufacturerApi();
            }
        }.start();
    }

    private void getOaidByHonorSDK() {
        new Thread() {
            @Override
            public void run() {
                try {
                    com.hihonor.ads.identifier.AdvertisingIdClient.Info adInfo = com.hihonor.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(OaidHelper.this.mContext);
                    // The Honor client exposes the id as a field, not through a getter.
                    String id = adInfo != null ? adInfo.id : null;
                    if (OaidManager.isValidOaid(id)) {
                        OaidHelper.this.callBackonOaidGetComplete(id);
                        return;
                    }
                } catch (NoClassDefFoundError e) {
                    LogUtils.w(OaidHelper.TAG, "[honor device getAdvertisingIdInfo error] Couldn't find AdvertisingIdClient:" + e.getMessage());
                } catch (Throwable th) {
                    LogUtils.w(OaidHelper.TAG, "[honor device getAdvertisingIdInfo exception] " + th.getMessage());
                }
                OaidHelper.this.getOaidFromManufacturerApi();
            }
        }.start();
    }

    /**
     * The generic provider is tried first. FreeMe and SSUI checks override Build.MANUFACTURER so
     * those devices use the ZTE helper. Vivo and Nubia are resolved inline on this thread. A
     * throwable here reports "unknown".
     */
    private void getOaidFromManufacturerApi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String oaid = new IdProviderImplHelper(OaidHelper.this.mContext).oaid;
                    if (OaidManager.isValidOaid(oaid)) {
                        OaidHelper.this.callBackonOaidGetComplete(oaid);
                        return;
                    }
                    String manufacturer = Build.MANUFACTURER;
                    if (DeviceInfoUtils.isFreeMeOS()) {
                        manufacturer = "FERRMEOS";
                    } else if (DeviceInfoUtils.isSSUIOS()) {
                        manufacturer = "SSUI";
                    }
                    // An empty maker name reports the provider's value, which failed isValidOaid
                    // above, so it ends in onFailed.
                    if (TextUtils.isEmpty(manufacturer)) {
                        OaidHelper.this.callBackonOaidGetComplete(oaid);
                        return;
                    }
                    // Example: "samsung" becomes "SAMSUNG", which is in the list and goes to
                    // SamsungDeviceHelper on a new thread. "Xiaomi" becomes "XIAOMI", which
                    // matches nothing and reports the provider's invalid value.
                    String upperCase = manufacturer.toUpperCase();
                    if (OaidHelper.MANUFACTURER_LIST.contains(upperCase)) {
                        OaidHelper.this.getFormNewThread(OaidHelper.this.mContext, upperCase);
                    } else if ("VIVO".equals(upperCase)) {
                        OaidHelper.this.callBackonOaidGetComplete(new VivoDeviceHelper(OaidHelper.this.mContext).getOaid());
                    } else if ("NUBIA".equals(upperCase)) {
                        OaidHelper.this.callBackonOaidGetComplete(new NubiaDeviceHelper(OaidHelper.this.mContext).getNubiaID());
                    } else {
                        OaidHelper.this.callBackonOaidGetComplete(oaid);
                    }
                } catch (Throwable th) {
                    OaidHelper.this.callBackonOaidGetComplete("unknown");
                }
            }
        }).start();
    }

    /**
     * The Huawei check comes first, so a device reporting both uses HMS. Only newer Honor devices
     * use the Honor client. A throwable during setup reports "unknown".
     */
    public void getOaid(Context context, OnOaidCallback onOaidCallback) {
        try {
            // The application context is kept and later handed to every helper and SDK call.
            this.mContext = context.getApplicationContext();
            this.mCallback = onOaidCallback;
            // mCallback is set before these device checks run, so a throwable from them still
            // reaches it as "unknown".
            boolean isHuaweiDevice = DeviceInfoUtils.isHuaweiDevice();
            boolean isHonorDevice = DeviceInfoUtils.isHonorDevice();
            boolean isHonorNewDevice = DeviceInfoUtils.isHonorNewDevice();
            if (isHuaweiDevice) {
                getOaidByHWSDK();
            } else if (isHonorDevice) {
                if (isHonorNewDevice) {
                    getOaidByHonorSDK();
                } else {
                    getOaidFromManufacturerApi();
                }
            } else {
                getOaidFromManufacturerApi();
            }
        } catch (Throwable th) {
            callBackonOaidGetComplete("unknown");
        }
    }
}
