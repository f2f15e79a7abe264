package com.zeus.core.impl.realname;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps real-name verification profiles per user key and numeric id, with parsed results cached in
 * memory. The older certification values sit under the fixed CERT_KEYS names, which carry no user
 * part.
 */
final class RealNameStore {
    private static final String[] CERT_KEYS = {"core_real_name_certification", "core_player_age", "core_player_gender", "real_name_certification_name", "real_name_certification_id_card", "real_name_certification_birthday", "real_name_certification_ai", "real_name_certification_pi", "real_name_certification_plat", "real_name_certification_reward"};
    private final Map cache = new HashMap();
    private final TimestampProvider clock;
    private final Storage storage;

    interface Storage {
        String get(String str);

        void put(String str, String str2);

        void remove(String str);
    }

    interface TimestampProvider {
        String now();
    }

    RealNameStore(Storage storage2, TimestampProvider timestampProvider) {
        this.storage = storage2;
        this.clock = timestampProvider;
    }

    RealNameStore(Storage storage2) {
        // The default clock returns VerificationResult.todayString(), so every date this class
        // stores or compares uses that string form.
        this(storage2, new TimestampProvider() {
            @Override
            public String now() {
                return VerificationResult.todayString();
            }
        });
    }

    /**
     * For example, buildKey("real_name_profile", "u1", 7) returns "real_name_profile:u1:7".
     */
    static String buildKey(String str, String str2, long j) {
        return str + ":" + str2 + ":" + j;
    }

    private String migrationKey(String str) {
        return "real_name_migration_completed:" + str;
    }

    private String realNameProfileKey(String str, long j) {
        return buildKey("real_name_profile", str, j);
    }

    private boolean isMigrated(String str) {
        return "true".equals(this.storage.get(migrationKey(str)));
    }

    private static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * The cache also holds null when the stored value is missing or fails to parse. Later calls
     * then return null without reading storage until saveProfile replaces the entry. A cached hit
     * is re-aged with the current clock and written back.
     */
    synchronized VerificationResult loadProfile(String str, long j) {
        VerificationResult verificationResult;
        String realNameProfileKey = realNameProfileKey(str, j);
        if (this.cache.containsKey(realNameProfileKey)) {
            verificationResult = (VerificationResult) this.cache.get(realNameProfileKey);
            if (verificationResult != null) {
                verificationResult = verificationResult.withAgeOn(this.clock.now());
                this.cache.put(realNameProfileKey, verificationResult);
            }
        } else {
            String str2 = this.storage.get(realNameProfileKey);
            verificationResult = null;
            if (str2 != null) {
                // A stored profile that throws while parsing is treated as absent.
                try {
                    verificationResult = VerificationResult.parse(str2);
                    if (verificationResult != null) {
                        verificationResult = verificationResult.withAgeOn(this.clock.now());
                    }
                } catch (RuntimeException e) {
                }
            }
            this.cache.put(realNameProfileKey, verificationResult);
        }
        return verificationResult;
    }

    /**
     * The success value is true when no verified profile existed before this save. It is false
     * when loading throws. Failure carries no value.
     */
    synchronized CertResult verifyAndSave(String str, long j, String str2) {
        boolean z;
        try {
            VerificationResult loadProfile = loadProfile(str, j);
            z = loadProfile == null || !loadProfile.verified;
        } catch (RuntimeException e) {
            z = false;
        }
        if (saveProfile(str, j, str2)) {
            return CertResult.success(Boolean.valueOf(z));
        }
        return CertResult.failure();
    }

    /**
     * Returns null for a blank user, a non-positive id, or when the older name and ID-card values
     * are both present. A profile must also be verified, and either hasBirthdayBefore(now) holds
     * or it was checked on today's date string.
     */
    VerificationResult getValidProfile(String str, long j) {
        if (!isNotBlank(str) || j <= 0 || hasNameAndIdCard(str)) {
            return null;
        }
        VerificationResult loadProfile = loadProfile(str, j);
        if (loadProfile == null || !loadProfile.verified) {
            return null;
        }
        String now = this.clock.now();
        loadProfile = loadProfile.withAgeOn(now);
        if (!loadProfile.hasBirthdayBefore(now) && !now.equals(loadProfile.checkedOn)) {
            return null;
        }
        return loadProfile;
    }

    // Legacy certification values are ignored once the user's data has been migrated.
    String getCertValue(String str, String str2) {
        if (isMigrated(str)) {
            return null;
        }
        return this.storage.get(str2);
    }

    /**
     * Older name plus ID card counts as certified even when the flag key is not "true".
     */
    boolean isCertified(String str) {
        return hasNameAndIdCard(str) || "true".equals(getCertValue(str, "core_real_name_certification"));
    }

    /**
     * Runs only once the migration flag for this user reads "true". The removed keys are not
     * user-scoped, so they go for everyone.
     */
    void clearCertKeys(String str) {
        if (isMigrated(str)) {
            for (String key : CERT_KEYS) {
                this.storage.remove(key);
            }
        }
    }

    boolean hasNameAndIdCard(String str) {
        return isNotBlank(getCertValue(str, "real_name_certification_name")) && isNotBlank(getCertValue(str, "real_name_certification_id_card"));
    }

    // Writes the value and reads it back to confirm it was stored.
    private boolean putAndVerify(String str, String str2) {
        this.storage.put(str, str2);
        return str2.equals(this.storage.get(str));
    }

    /**
     * The steps run in a fixed order: profile, then the per-user reward copy, then the migration
     * flag, then clearing. A failure before the flag leaves the older values readable, so the
     * migration can run again. Clearing happens only after the flag is confirmed.
     */
    boolean migrateProfile(String str, long j, String str2) {
        try {
            if (!saveProfile(str, j, str2)) {
                return false;
            }
            // Copies the older reward flag to "real_name_certification_reward:<user>:<id>".
            if ("true".equals(this.storage.get("real_name_certification_reward")) && !putAndVerify(buildKey("real_name_certification_reward", str, j), "true")) {
                return false;
            }
            if (!putAndVerify(migrationKey(str), "true")) {
                return false;
            }
            clearCertKeys(str);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Stores only verified profiles for a non-blank user and a positive id. The JSON gains
     * "localCheckedOn" with the current clock value. The cache is updated only after the read-back
     * matches.
     */
    synchronized boolean saveProfile(String str, long j, String str2) {
        try {
            VerificationResult parse = VerificationResult.parse(str2);
            if (isNotBlank(str) && j > 0 && parse != null && parse.verified) {
                JSONObject parseObject = JSON.parseObject(str2);
                parseObject.put("localCheckedOn", this.clock.now());
                String jSONString = parseObject.toJSONString();
                if (!putAndVerify(realNameProfileKey(str, j), jSONString)) {
                    return false;
                }
                this.cache.put(realNameProfileKey(str, j), VerificationResult.parse(jSONString).withAgeOn(this.clock.now()));
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
