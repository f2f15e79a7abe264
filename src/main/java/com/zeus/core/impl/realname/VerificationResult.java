/*
 * Parses a verification response JSON into an immutable result and can recompute the age from the
 * birthday for a given day. parse returns null for malformed or incomplete verified responses,
 * while an unverified response yields a result with verified false and empty fields. Dates are
 * yyyyMMdd strings in the Asia/Shanghai time zone and are checked strictly before use.
 */
package com.zeus.core.impl.realname;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class VerificationResult {
    final boolean verified;
    final int age;
    final int gender;
    final String identifierToken;
    final String platform;
    final String maskedName;
    final String maskedIdNum;
    final String birthday;
    final String checkedOn;
    /**
     * Day the age was last recomputed for; it is null after parse, so the first withAgeOn call
     * builds a new result.
     */
    private final String ageComputedOn;

    private VerificationResult(
            boolean verified,
            int age,
            int gender,
            String identifierToken,
            String platform,
            String maskedName,
            String maskedIdNum,
            String birthday,
            String checkedOn,
            String ageComputedOn
    ) {
        this.verified = verified;
        this.age = age;
        this.gender = gender;
        this.identifierToken = identifierToken;
        this.platform = platform;
        this.maskedName = maskedName;
        this.maskedIdNum = maskedIdNum;
        this.birthday = birthday;
        this.checkedOn = checkedOn;
        this.ageComputedOn = ageComputedOn;
    }

    static String todayString() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // Calendar months start at 0, hence the +1; month index 2 becomes "03".
        return String.format(Locale.US, "%04d%02d%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    static VerificationResult parse(String response) {
        try {
            return fromJson(response);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static VerificationResult fromJson(String response) {
        JSONObject root = JSON.parseObject(response);
        // The verified field must be a real boolean; a string or a missing value makes the result
        // null.
        if (root == null || !(root.get("verified") instanceof Boolean)) return null;
        if (!root.getBooleanValue("verified")) {
            return new VerificationResult(false, 0, 0, null, null, null, null, null, null, null);
        }
        JSONObject certification = root.getJSONObject("realName");
        String token = root.getString("pi");
        String platform = root.getString("plat");
        // A verified result needs a realName object with a non-negative integer age, a non-blank
        // pi token and one of three known platforms; otherwise the result is null.
        if (certification == null || !(certification.get("age") instanceof Integer)
                || certification.getIntValue("age") < 0 || token == null || token.trim().isEmpty()
                || !("Nppa".equals(platform) || "Aliyun".equals(platform) || "Legacy".equals(platform))) {
            return null;
        }
        String genderText = certification.getString("gender");
        return new VerificationResult(
                true,
                certification.getIntValue("age"),
                "MALE".equals(genderText) ? 1 : "FEMALE".equals(genderText) ? 2 : 0,
                token,
                platform,
                certification.getString("maskedName"),
                certification.getString("maskedIdNum"),
                certification.getString("birthday"),
                root.getString("localCheckedOn"),
                null
        );
    }

    VerificationResult withAgeOn(String date) {
        // Unverified results and a repeat call for the same date return this object; date must not
        // be null.
        if (!verified || date.equals(ageComputedOn)) return this;
        int value = age;
        // Without a valid birthday on or before the date, the parsed age is kept and only the date
        // is recorded.
        if (hasBirthdayOnOrBefore(date)) {
            value = ageOn(birthday, date);
        }
        return new VerificationResult(verified, value, gender, identifierToken, platform,
                maskedName, maskedIdNum, birthday, checkedOn, date);
    }

    /**
     * Age on date of a birthday on or before it, both as yyyyMMdd.
     */
    static int ageOn(String birthday, String date) {
        // Birthday 20000615 on 20240614 gives 2024 - 2000 = 24, then "0614" < "0615" drops it to
        // 23.
        int value = Integer.parseInt(date.substring(0, 4)) - Integer.parseInt(birthday.substring(0, 4));
        if (date.substring(4).compareTo(birthday.substring(4)) < 0) value--;
        return value;
    }

    boolean hasBirthdayOnOrBefore(String date) {
        return isBirthdayOnOrBefore(birthday, date);
    }

    /**
     * True for a real birthday on or before date, both as yyyyMMdd.
     */
    static boolean isBirthdayOnOrBefore(String birthday, String date) {
        // Plain string comparison orders the dates correctly because both strings are exactly
        // eight digits.
        return parseCalendar(birthday) != null
                && parseCalendar(date) != null
                && birthday.compareTo(date) <= 0;
    }

    private static Calendar parseCalendar(String value) {
        if (value == null || !value.matches("[0-9]{8}") || value.startsWith("0000")) return null;
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US);
        calendar.clear();
        // Non-lenient mode makes getTimeInMillis throw for values such as month 13 or day 31 in a
        // 30-day month, and that becomes null; year 0000 is rejected earlier.
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
                Integer.parseInt(value.substring(6, 8)));
        try {
            calendar.getTimeInMillis();
            return calendar;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
