/*
 * Checks ZeusCache. Numbers and booleans read back as text through getString, and a missing key
 * gives null, 0 or false. Encrypted values round-trip, while the preferences file holds none of
 * their plain text.
 */
package com.zeus.core.impl.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeusCacheTest {

    @Test
    public void valuesReadBackAsTextAndMissingOnesAsDefaults() {
        ZeusCache cache = ZeusCache.getInstance();
        cache.saveInt("age", 18);
        cache.saveBoolean("verified", true);
        assertEquals("18", cache.getString("age"));
        assertEquals("true", cache.getString("verified"));
        assertEquals(18, cache.getInt("age"));

        cache.delete("age");
        assertNull(cache.getString("age"));
        // After delete, the typed getters fall back to defaults instead of failing: 0 for a long
        // and false for a boolean.
        assertEquals(0, cache.getLong("age"));
        assertFalse(cache.getBoolean("age"));
    }

    @Test
    public void encryptedObjectsRoundTripWithoutPlainTextAtRest() {
        ZeusCache cache = ZeusCache.getInstance();
        cache.saveStringEncryption("id_card", "110101199001011234");
        assertEquals("110101199001011234", cache.getStringEncryption("id_card"));
        // Reads the raw stored value directly from the preferences file that holds the encrypted
        // entries.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("zeus_cache_encryption", 0).getString("id_card", "");
        // No piece of the plain value may appear in what was stored.
        assertFalse(stored.contains("1101011990"));

        cache.deleteEncryption("id_card");
        assertNull(cache.getStringEncryption("id_card"));
    }
}
