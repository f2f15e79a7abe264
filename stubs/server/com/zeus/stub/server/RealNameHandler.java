// Stand-in backend server: real-name verification, binding (migration), status query and the online/offline report.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.realname.IdCardParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An ID number passes when its check character is right and its birthday is real; the first name
 * given for an ID stays that person's name. Profiles are kept per app key and user: a verify that
 * names a user (or a migration) stores one, a verify before login only answers it. The profile is
 * sent as the data string {verified, realName{age, gender, maskedName, maskedIdNum, birthday}, pi,
 * plat}.
 */
public final class RealNameHandler implements StubHandler {
    /** The code of a name and ID number that do not belong together. */
    static final int MISMATCH = 35007;

    private StubState state;
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Map<String, String> namesById = new HashMap<>();
    private final Map<String, String> personIds = new HashMap<>();

    @Override
    public void register(StubServer server) {
        state = server.state();
        server.on("zeus_real_name_profile_verify", request -> verify(request, false));
        server.onUser("zeus_real_name_profile_migrate", (request, user) -> verify(request, true));
        server.onUser("zeus_real_name_profile_status", this::status);
        server.on("zeus_real_name_certification_report", this::report);
    }

    private StubReply verify(StubRequest request, boolean migration) {
        JSONObject in = request.payload("realInfo");
        if (in == null || SessionHandler.isEmpty(in.getString("appKey"))) {
            return StubReply.fail("realInfo无效");
        }
        if (!migration && SessionHandler.isEmpty(in.getString("ai"))) {
            return StubReply.fail("ai为空");
        }
        Long userId = in.getLong("userId");
        StubState.Account user = state.userForToken(request.header("token"));
        if ((migration || userId != null) && (user == null || userId == null || user.userId != userId)) {
            return StubReply.status(401, "Token Expired");
        }
        String name = in.getString("name");
        String idNum = in.getString("idNum");
        if (SessionHandler.isEmpty(name) || !IdCardParser.isValid(idNum)
                || !name.equals(namesById.getOrDefault(idNum.toUpperCase(), name))) {
            return StubReply.c(MISMATCH, "姓名与身份证号码不匹配", null);
        }
        idNum = idNum.toUpperCase();
        namesById.put(idNum, name);
        JSONObject profile = profileOf(name, idNum);
        if (userId != null) {
            profiles.put(in.getString("appKey") + ":" + userId, profile);
        }
        return StubReply.ok(profile.toJSONString());
    }

    private JSONObject profileOf(String name, String idNum) {
        JSONObject realName = new JSONObject(true);
        realName.put("age", IdCardParser.parseAge(idNum));
        realName.put("gender", IdCardParser.parseGender(idNum) == 1 ? "MALE" : "FEMALE");
        realName.put("maskedName", name.charAt(0) + "*".repeat(name.length() - 1));
        realName.put("maskedIdNum", idNum.substring(0, 3) + "*".repeat(11) + idNum.substring(14));
        realName.put("birthday", idNum.substring(6, 14));
        JSONObject profile = new JSONObject(true);
        profile.put("verified", true);
        profile.put("realName", realName);
        profile.put("pi", personIds.computeIfAbsent(idNum, id -> UUID.randomUUID().toString().replace("-", "")));
        profile.put("plat", "Nppa");
        return profile;
    }

    private StubReply status(StubRequest request, StubState.Account user) {
        if (!String.valueOf(user.userId).equals(request.query("userId"))) {
            return StubReply.status(401, "Token Expired");
        }
        JSONObject profile = profiles.get(request.query("appKey") + ":" + user.userId);
        if (profile == null) {
            profile = new JSONObject();
            profile.put("verified", false);
        }
        return StubReply.ok(profile.toJSONString());
    }

    private StubReply report(StubRequest request) {
        JSONObject in = request.bodyJson();
        if (in == null || SessionHandler.isEmpty(in.getString("appKey")) || SessionHandler.isEmpty(in.getString("si"))
                || SessionHandler.isEmpty(in.getString("di")) || SessionHandler.isEmpty(in.getString("pi"))
                || !(in.get("bt") instanceof Integer) || in.getIntValue("bt") > 1) {
            return StubReply.fail("上报参数无效");
        }
        state.record("zeus_real_name_certification_report", request.body);
        return StubReply.ok(null);
    }

    /** Whether the user's profile under the app key is the person with this ID number (phone change). */
    boolean isPerson(String appKey, long userId, String idNum) {
        JSONObject profile = profiles.get(appKey + ":" + userId);
        return profile != null && idNum != null
                && profile.getString("pi").equals(personIds.get(idNum.toUpperCase()));
    }

    // ---- test-side calls ----

    /** The profile the server keeps for an account, or null. */
    public JSONObject profile(String appKey, long userId) {
        synchronized (state) {
            return profiles.get(appKey + ":" + userId);
        }
    }
}
