/*
 * Keeps each user's real-name verification profile in a key-value Storage behind an in-memory
 * cache, and reads legacy certification values until an app is marked migrated. Profiles enter
 * through saveProfile, called directly, from verifyAndSave or from migrateProfile, which stores
 * the response JSON plus a localCheckedOn stamp. loadProfile and getValidProfile read profiles
 * back, refreshing each with withAgeOn(clock.now()). Profile and per-user keys are built as
 * prefix:appKey:userId. The cache is guarded by this object's lock through saveProfile,
 * loadProfile and verifyAndSave; the other methods take that lock only through those calls.
 */
package com.zeus.core.impl.realname;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class RealNameStore {
    /**
     * Legacy keys are global, not scoped by app or user; clearCertKeys removes all of them once
     * the app is marked migrated.
     */
    private static final String[] CERT_KEYS = {"core_real_name_certification", "core_player_age", "core_player_gender", "real_name_certification_name", "real_name_certification_id_card", "real_name_certification_birthday", "real_name_certification_ai", "real_name_certification_pi", "real_name_certification_plat", "real_name_certification_reward"};
    /**
     * Maps a profile key to its parsed profile. A null value is cached too, so a missing or
     * unparsable stored profile is not read from Storage again until saveProfile replaces it.
     */
    private final Map cache = new HashMap();
    private final TimestampProvider clock;
    private final Storage storage;

    interface Storage {
        String get(String key);

        void put(String key, String value);

        void remove(String key);
    }

    interface TimestampProvider {
        String now();
    }

    RealNameStore(Storage storage, TimestampProvider timestampProvider) {
        this.storage = storage;
        this.clock = timestampProvider;
    }

    RealNameStore(Storage storage) {
        this(storage, new TimestampProvider() {
            @Override
            public String now() {
                return VerificationResult.todayString();
            }
        });
    }

    /**
     * Example: buildKey("real_name_profile", "app", 42) gives "real_name_profile:app:42".
     */
    static String buildKey(String prefix, String appKey, long userId) {
        return prefix + ":" + appKey + ":" + userId;
    }

    private String migrationKey(String appKey) {
        return "real_name_migration_completed:" + appKey;
    }

    private String realNameProfileKey(String appKey, long userId) {
        return buildKey("real_name_profile", appKey, userId);
    }

    private boolean isMigrated(String appKey) {
        return "true".equals(this.storage.get(migrationKey(appKey)));
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    synchronized VerificationResult loadProfile(String appKey, long userId) {
        VerificationResult verificationResult;
        String realNameProfileKey = realNameProfileKey(appKey, userId);
        // A cached entry is reused even when it is null. A non-null entry is refreshed with the
        // current date and written back, so later reads start from that refresh.
        if (this.cache.containsKey(realNameProfileKey)) {
            verificationResult = (VerificationResult) this.cache.get(realNameProfileKey);
            if (verificationResult != null) {
                verificationResult = verificationResult.withAgeOn(this.clock.now());
                this.cache.put(realNameProfileKey, verificationResult);
            }
        } else {
            String stored = this.storage.get(realNameProfileKey);
            verificationResult = null;
            if (stored != null) {
                // A stored value that fails to parse is treated as absent and cached as null.
                try {
                    verificationResult = VerificationResult.parse(stored);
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

    synchronized CertResult verifyAndSave(String appKey, long userId, String response) {
        boolean newlyVerified;
        try {
            // The old profile must be read before saveProfile overwrites the cache. Success then
            // carries Boolean true when no verified profile existed before, and false otherwise or
            // when reading the old one threw.
            VerificationResult previous = loadProfile(appKey, userId);
            newlyVerified = previous == null || !previous.verified;
        } catch (RuntimeException e) {
            newlyVerified = false;
        }
        if (saveProfile(appKey, userId, response)) {
            return CertResult.success(Boolean.valueOf(newlyVerified));
        }
        return CertResult.failure();
    }

    /**
     * Returns null for a blank user, a non-positive id, or when the older name and ID-card values
     * are both present. A profile must also be verified, and either hasBirthdayOnOrBefore(now)
     * holds or it was checked on today's date string.
     */
    VerificationResult getValidProfile(String appKey, long userId) {
        if (!isNotBlank(appKey) || userId <= 0 || hasNameAndIdCard(appKey)) {
            return null;
        }
        VerificationResult profile = loadProfile(appKey, userId);
        if (profile == null || !profile.verified) {
            return null;
        }
        String now = this.clock.now();
        // The profile is refreshed again even though loadProfile already did this, so the date
        // check below and the returned profile use the same now string.
        profile = profile.withAgeOn(now);
        if (!profile.hasBirthdayOnOrBefore(now) && !now.equals(profile.checkedOn)) {
            return null;
        }
        return profile;
    }

    // Legacy certification values are ignored once the user's data has been migrated.
    String getCertValue(String appKey, String key) {
        if (isMigrated(appKey)) {
            return null;
        }
        return this.storage.get(key);
    }

    /**
     * A legacy name plus ID card counts as certified even without the flag. After migration both
     * sources read null, so this returns false.
     */
    boolean isCertified(String appKey) {
        return hasNameAndIdCard(appKey) || "true".equals(getCertValue(appKey, "core_real_name_certification"));
    }

    void clearCertKeys(String appKey) {
        if (isMigrated(appKey)) {
            for (String key : CERT_KEYS) {
                this.storage.remove(key);
            }
        }
    }

    boolean hasNameAndIdCard(String appKey) {
        return isNotBlank(getCertValue(appKey, "real_name_certification_name")) && isNotBlank(getCertValue(appKey, "real_name_certification_id_card"));
    }

    // Writes the value and reads it back to confirm it was stored.
    private boolean putAndVerify(String key, String value) {
        this.storage.put(key, value);
        return value.equals(this.storage.get(key));
    }

    /**
     * Order matters: the migration flag is written only after the profile and reward are stored,
     * and clearCertKeys does nothing until that flag reads back as true, so a failed step leaves
     * the legacy keys in place.
     */
    boolean migrateProfile(String appKey, long userId, String response) {
        try {
            if (!saveProfile(appKey, userId, response)) {
                return false;
            }
            // Copies a legacy global reward flag to a per-user key such as
            // real_name_certification_reward:app:42.
            if ("true".equals(this.storage.get("real_name_certification_reward")) && !putAndVerify(buildKey("real_name_certification_reward", appKey, userId), "true")) {
                return false;
            }
            if (!putAndVerify(migrationKey(appKey), "true")) {
                return false;
            }
            clearCertKeys(appKey);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    synchronized boolean saveProfile(String appKey, long userId, String response) {
        try {
            VerificationResult profile = VerificationResult.parse(response);
            // Only a verified profile for a non-blank app and a positive user id is stored.
            // Anything else, including JSON that fails to parse, returns false without touching
            // Storage or the cache.
            if (isNotBlank(appKey) && userId > 0 && profile != null && profile.verified) {
                JSONObject json = JSON.parseObject(response);
                // The stamp is added to the raw response, so every original field is kept in the
                // stored JSON.
                json.put("localCheckedOn", this.clock.now());
                String stored = json.toJSONString();
                if (!putAndVerify(realNameProfileKey(appKey, userId), stored)) {
                    return false;
                }
                // The cache is updated only after the read-back matches, and it is built from the
                // stored text, so the cached profile includes localCheckedOn.
                this.cache.put(realNameProfileKey(appKey, userId), VerificationResult.parse(stored).withAgeOn(this.clock.now()));
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
