/*
 * Stateless checks on request identity, commit detection, remaining cooldown time and step
 * ordering.
 */
package com.zeus.core.impl.phonechange;

public abstract class ChangeValidator {

    /**
     * Matches only when both request ids are equal and non-null, and the positive user id in text
     * form equals currentUserId. Example: 42 matches "42" but not "042".
     */
    public static boolean isMatching(String selectedRequestId, long selectedUserId,
                                     String currentRequestId, String currentUserId) {
        return selectedRequestId != null
                && selectedRequestId.equals(currentRequestId)
                && selectedUserId > 0
                && String.valueOf(selectedUserId).equals(currentUserId);
    }

    public static boolean isCommitCode(String action, int code) {
        return "commit".equals(action) || code == 71915;
    }

    /**
     * Rounds up to whole seconds. Example: 1001 ms left gives 2, 1000 ms gives 1, and any time at
     * or past expiry gives 0.
     */
    public static int remainingSeconds(long expiresAt, long now) {
        if (expiresAt <= now) {
            return 0;
        }
        return (int) ((expiresAt - now + 999) / 1000);
    }

    /**
     * Also returns false when either step is null or the candidate code is negative.
     */
    public static boolean isNewerOrEqual(PhoneBindStep current, PhoneBindStep candidate) {
        return current != null && candidate != null
                && candidate.getCode() >= 0
                && candidate.getCode() >= current.getCode();
    }
}
