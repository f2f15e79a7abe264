/*
 * Checks the ID-number rules in IdCardParser and the claim rules of PendingCertificationStore
 * without Android. id builds ID numbers with a correct check character, so only the case under
 * test can make one invalid. PendingCertificationStore is run over an in-memory Storage, and a
 * second store over the same map stands for another process.
 */
package com.zeus.core.impl.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class RealNameRulesTest {
    /**
     * A verified profile in the server's form; saving it is what makes a pending record claimable.
     */
    private static final String PROFILE = "{\"verified\":true,\"realName\":{\"age\":36,\"gender\":\"MALE\","
            + "\"birthday\":\"19900307\"},\"pi\":\"p1\",\"plat\":\"Nppa\"}";

    /** A made-up ID: region, birthday and sequence, with its check character. */
    private static String id(String region, LocalDate birthday, String sequence) {
        // 6 region digits, the 8-digit birthday and 3 sequence digits give the 17 weighted digits.
        String body = region + birthday.format(DateTimeFormatter.BASIC_ISO_DATE) + sequence;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The weighted sum mod 11 picks the check character: a remainder of 2 gives X, and 0 gives
        // 1.
        return body + "10X98765432".charAt(sum % 11);
    }

    @Test
    public void idNumbersFollowTheCheckCharacterBirthdayAndSequenceRules() {
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        // Born exactly 18 years ago today gives 18; one day later gives 17.
        assertEquals(18, IdCardParser.parseAge(id("330106", today.minusYears(18), "246")));
        assertEquals(17, IdCardParser.parseAge(id("330106", today.minusYears(18).plusDays(1), "246")));
        // An odd 17th digit gives 1 and an even one gives 2.
        assertEquals(1, IdCardParser.parseGender(id("110105", LocalDate.of(1990, 3, 7), "123")));
        assertEquals(2, IdCardParser.parseGender(id("110105", LocalDate.of(1990, 3, 7), "124")));

        assertTrue(IdCardParser.isValid("11010119800101103X"));
        // A lowercase x check character is accepted too.
        assertTrue(IdCardParser.isValid("11010119800101103x"));
        assertFalse(IdCardParser.isValid("110101198001011031"));
        // A birthday in the future gives -1.
        assertEquals(-1, IdCardParser.parseAge(id("330106", today.plusDays(1), "246")));
        // February 30 is rejected even though the length is right.
        assertFalse(IdCardParser.isValid("330106" + "20230230" + "2461"));
        // 15 characters are rejected.
        assertFalse(IdCardParser.isValid(id("110105", LocalDate.of(1990, 3, 7), "123").substring(0, 15)));
        assertFalse(IdCardParser.isValid(""));
        assertEquals(0, IdCardParser.parseGender(null));
    }

    private static final class MemoryStorage implements RealNameStore.Storage {
        /**
         * One map shared by every store built over this storage, so the store built at the end
         * sees the same data.
         */
        final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    private static PendingCertificationStore.CertificationRecord record(CertResult result) {
        assertTrue(result.isSuccess());
        return (PendingCertificationStore.CertificationRecord) result.getValue();
    }

    @Test
    public void onlyAVerifiedRecordOfThisProcessIsClaimedAndByTheFirstAccount() {
        MemoryStorage storage = new MemoryStorage();
        PendingCertificationStore store = new PendingCertificationStore(storage);

        // A second createPending replaces the first: saving under the old request id succeeds but
        // returns no record.
        String superseded = record(store.createPending("app", "张三", "id1")).requestId;
        String current = record(store.createPending("app", "张三", "id2")).requestId;
        assertNull(record(store.saveProfile("app", superseded, PROFILE)));
        // An unverified profile is refused, and a new pending record has to be made afterwards.
        assertFalse(store.saveProfile("app", current, "{\"verified\":false}").isSuccess());
        current = record(store.createPending("app", "张三", "id2")).requestId;
        assertNotNull(record(store.saveProfile("app", current, PROFILE)));

        assertTrue(store.bindUserId("app", 42));
        // Binding still succeeds for 43, but only 42, the first account, gets the profile.
        assertTrue(store.bindUserId("app", 43));
        assertEquals(PROFILE, record(store.getUserRecord("app", 42)).profile);
        assertNull(record(store.getUserRecord("app", 43)));

        // A record a failed verification removed, and one an earlier process left, are never claimed.
        String failed = record(store.createPending("app", "李四", "id3")).requestId;
        // A removed record leaves nothing for the next account to claim.
        assertTrue(store.removePending("app", failed));
        assertTrue(store.bindUserId("app", 44));
        assertNull(record(store.getUserRecord("app", 44)));
        // A record made by a new store over the same storage is not claimed by this store, and
        // this store reports no pending record.
        record(new PendingCertificationStore(storage).createPending("app", "王五", "id4"));
        assertTrue(store.bindUserId("app", 45));
        assertNull(record(store.getUserRecord("app", 45)));
        assertNull(record(store.getPending("app")));
    }
}
