/*
 * Persists login state in the private "user_pref" SharedPreferences file: tokens, the auth type,
 * the server's login results and the requests that produced them. Results and requests each live
 * under separate default and third-party keys. The readers that parse JSON return null on a
 * missing, empty or unparsable entry instead of throwing. Most writers use apply, which returns
 * before the write reaches disk, while saveLoginResult and savePhoneLogin use commit and report
 * whether it succeeded. loadCurrentLoginResult and getUserId prefer the third-party result and
 * fall back to the default one.
 */
package com.zeus.core.impl.login2;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthExtraInfo;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.LoginRequest;
import com.zeus.log.api.LogUtils;

public abstract class LoginStorage {

    private static final String TAG = "LoginStorage";

    public static void saveDefaultLogin(Context context, AuthResult info) {
        // saveToken and saveRefreshToken skip empty values, so the previously stored tokens
        // survive; the result JSON is likewise written only when non-empty.
        if (context != null && info != null) {
            saveToken(context, info.getToken());
            saveRefreshToken(context, info.getRefreshToken());
            String json = info.toJson();
            if (!TextUtils.isEmpty(json)) {
                context.getSharedPreferences("user_pref", 0)
                        .edit()
                        .putString("user_default_login_result", json)
                        .apply();
            }
        }
    }

    public static boolean saveLoginResult(Context context, AuthResult info) {
        if (context != null && info != null) {
            // Only a stored AUTO type selects the default key; any other type, or no stored type
            // at all, writes the third-party result.
            String key = AccountType.AUTO == getAuthType(context)
                    ? "user_default_login_result"
                    : "user_third_login_result";
            return context.getSharedPreferences("user_pref", 0)
                    .edit()
                    .putString(key, info.toJson())
                    .commit();
        }
        return false;
    }

    public static boolean savePhoneLogin(Context context, AuthResult info) {
        // Token, refresh token, result and auth type PHONE go out in one commit without
        // saveToken's emptiness check; the result shares the third-party key, so
        // loadThirdLoginResult returns it.
        return context != null && info != null && context.getSharedPreferences("user_pref", 0)
                .edit()
                .putString("token", info.getToken())
                .putString("refresh_token", info.getRefreshToken())
                .putString("user_third_login_result", info.toJson())
                .putString("auth_type", String.valueOf(AccountType.PHONE))
                .commit();
    }

    public static void saveThirdLogin(Context context, AuthResult info) {
        if (context != null && info != null) {
            saveToken(context, info.getToken());
            saveRefreshToken(context, info.getRefreshToken());
            String json = info.toJson();
            if (!TextUtils.isEmpty(json)) {
                context.getSharedPreferences("user_pref", 0)
                        .edit()
                        .putString("user_third_login_result", json)
                        .apply();
            }
        }
    }

    public static LoginRequest loadDefaultLoginData(Context context) {
        if (context != null) {
            // Reads what saveDefaultLoginData wrote; a bad entry is printed and treated as absent,
            // which makes loginGuest build a new request.
            String json = context.getSharedPreferences("user_pref", 0)
                    .getString("login_data_default", "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    return LoginRequest.fromJson(JSON.parseObject(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    public static AuthResult loadDefaultLoginResult(Context context) {
        if (context != null) {
            String json = context.getSharedPreferences("user_pref", 0)
                    .getString("user_default_login_result", "");
            LogUtils.d(TAG, "[saved's auto login user] " + json);
            if (!TextUtils.isEmpty(json)) {
                try {
                    return AuthResult.fromJson(JSON.parseObject(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    public static String getRefreshToken(Context context) {
        // Gives "" rather than null both for a null context and for a missing entry; getToken
        // behaves the same.
        if (context != null) {
            return context.getSharedPreferences("user_pref", 0)
                    .getString("refresh_token", "");
        }
        return "";
    }

    public static AuthResult loadThirdLoginResult(Context context) {
        if (context != null) {
            String json = context.getSharedPreferences("user_pref", 0)
                    .getString("user_third_login_result", "");
            LogUtils.d(TAG, "[saved's third login user] " + json);
            if (!TextUtils.isEmpty(json)) {
                try {
                    return AuthResult.fromJson(JSON.parseObject(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    public static String getToken(Context context) {
        if (context != null) {
            return context.getSharedPreferences("user_pref", 0)
                    .getString("token", "");
        }
        return "";
    }

    public static void clearThirdLoginResult(Context context) {
        if (context != null) {
            // The entry is blanked rather than removed; the loaders treat "" as absent, so
            // loadCurrentLoginResult then falls back to the default result.
            context.getSharedPreferences("user_pref", 0)
                    .edit()
                    .putString("user_third_login_result", "")
                    .apply();
        }
    }

    public static void saveThirdLoginData(Context context, LoginRequest request) {
        if (context != null) {
            // The request is serialized before any check, so it must be non-null.
            String json = request.toJson();
            if (json != null) {
                context.getSharedPreferences("user_pref", 0)
                        .edit()
                        .putString("login_data_third", json)
                        .apply();
            }
        }
    }

    public static AuthResult loadCurrentLoginResult(Context context) {
        // A third-party result wins when both exist: after a guest login followed by a third-party
        // one, this returns the third-party account until clearThirdLoginResult blanks it.
        AuthResult info = loadThirdLoginResult(context);
        if (info == null) {
            info = loadDefaultLoginResult(context);
        }
        return info;
    }

    public static void clearDefaultLogin(Context context) {
        if (context != null) {
            // Leaves the token, refresh token, auth type and saved login requests in place.
            context.getSharedPreferences("user_pref", 0)
                    .edit()
                    .putString("user_default_login_result", "")
                    .putString("user_default", "")
                    .apply();
        }
    }

    public static AccountType getAuthType(Context context) {
        if (context != null) {
            String type = context.getSharedPreferences("user_pref", 0)
                    .getString("auth_type", "");
            if (!TextUtils.isEmpty(type)) {
                // valueOf throws IllegalArgumentException for text that names no AccountType
                // constant; a null context or no stored value gives null.
                return AccountType.valueOf(type);
            }
        }
        return null;
    }

    public static void saveToken(Context context, String token) {
        if (context != null && !TextUtils.isEmpty(token)) {
            context.getSharedPreferences("user_pref", 0)
                    .edit()
                    .putString("token", token)
                    .apply();
        }
    }

    public static long getUserId() {
        // Reads through the SDK's context, preferring the app user id from the extend info, then
        // the account's own user id; with no stored result it returns 0.
        AuthResult info = loadCurrentLoginResult(ZeusSDK.getInstance().getContext());
        if (info != null) {
            AuthExtraInfo extra = info.getExtendInfo();
            if (extra != null && extra.getAppUserId() != null) {
                return extra.getAppUserId();
            }
            return info.getUserId();
        }
        return 0L;
    }

    public static void saveDefaultLoginData(Context context, LoginRequest request) {
        if (context != null) {
            String json = request.toJson();
            // A null JSON is skipped, but an empty string is still written.
            if (json != null) {
                context.getSharedPreferences("user_pref", 0)
                        .edit()
                        .putString("login_data_default", json)
                        .apply();
            }
        }
    }

    public static void saveRefreshToken(Context context, String token) {
        if (context != null && !TextUtils.isEmpty(token)) {
            context.getSharedPreferences("user_pref", 0)
                    .edit()
                    .putString("refresh_token", token)
                    .apply();
        }
    }

    public static void saveAuthType(Context context, AccountType type) {
        if (context != null && type != null) {
            context.getSharedPreferences("user_pref", 0)
                    .edit()
                    .putString("auth_type", String.valueOf(type))
                    .apply();
        }
    }
}
