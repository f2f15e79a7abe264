/*
 * Checks and reads 18-character resident IDs: isValid tests the pattern, the weighted check
 * character and the birthday, and parseAge and parseGender run it first, returning -1 or 0 when it
 * fails. The birthday check and the age count are handed to VerificationResult with characters 6
 * to 13 and today's string.
 */
package com.zeus.core.impl.realname;

/**
 * Reads an 18-character resident ID: 6 digits of region, the birthday as yyyyMMdd, 3 digits of
 * sequence (odd for men, even for women) and a check character (0-9 or X) over the first 17.
 */
public final class IdCardParser {

    /**
     * Weight of each of the first 17 digits by position; digit i adds its value times WEIGHTS[i]
     * to the sum.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Check character for each remainder of the weighted sum divided by 11; a remainder of 2, for
     * example, calls for 'X'.
     */
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private IdCardParser() {
    }

    /**
     * True for 17 digits with a real birthday not after today and the matching check character.
     */
    public static boolean isValid(String id) {
        // Null, and anything that is not 17 digits plus a digit or X in either case, stops here,
        // so the loop below only ever sees digits.
        if (id == null || !id.matches("[0-9]{17}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // Upper-casing the last character lets a lower-case x match the 'X' entry.
        return CHECK_CODES[sum % 11] == Character.toUpperCase(id.charAt(17))
                && VerificationResult.isBirthdayOnOrBefore(id.substring(6, 14), VerificationResult.todayString());
    }

    /**
     * Whole years since the birthday, in Asia/Shanghai time; -1 for an invalid ID.
     */
    public static int parseAge(String id) {
        if (!isValid(id)) {
            return -1;
        }
        return VerificationResult.ageOn(id.substring(6, 14), VerificationResult.todayString());
    }

    /**
     * 1 for a man, 2 for a woman (the 17th digit is odd for men), 0 for an invalid ID.
     */
    public static int parseGender(String id) {
        if (!isValid(id)) {
            return 0;
        }
        // Character 16 is the last sequence digit; a 7 gives 7 % 2 == 1, so 1.
        return (id.charAt(16) - '0') % 2 == 1 ? 1 : 2;
    }
}
