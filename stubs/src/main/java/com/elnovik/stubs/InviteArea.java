// Replacement of the server's invite challenge (config in the engagements feed): each inviter's challenge, the invites
// they sent and the installs counted from them; reaching the required installs wins it and makes the inviter ads-free.
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InviteArea implements ContentServer.Area {

    private static final long DAY = 24 * 3600000L;

    private final ContentServer server;
    private final JsonObject config = new JsonObject();
    /** Each inviter's challenge by userName: {entryDate, pending: [invite ids], installs, won}. */
    public final Map<String, JsonObject> challenges = new LinkedHashMap<>();
    /** The devices whose install from an invite was counted. */
    private final Set<String> installedDevices = new HashSet<>();

    InviteArea(ContentServer server, JsonObject seed) {
        this.server = server;
        JsonObject challenge = seed.getAsJsonObject("inviteChallenge");
        config.addProperty("allowedToJoinBy", System.currentTimeMillis() + challenge.get("joinDays").getAsLong() * DAY);
        config.add("requiredInstalls", challenge.get("requiredInstalls"));
        config.add("daysGivenToComplete", challenge.get("daysGivenToComplete"));
        config.add("customMessage", challenge.get("customMessage"));
    }

    /** The engagements feed's inviteChallengeConfig: the running challenge. */
    JsonObject config() {
        return config;
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        if (api.matches("api/[^/]+/invite_friends\\.json")) {
            return inviteFriends(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject());
        } else if (api.matches("api/[^/]+/installed_from_invite\\.json")) {
            return installedFromInvite(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject());
        }
        return null;
    }

    /** The user's status, after the invites they sent now; the first invite enters the challenge. */
    private JsonObject inviteFriends(JsonObject request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return null;
        }
        JsonObject challenge = challenges.computeIfAbsent(user.get("userName").getAsString(), name -> {
            JsonObject c = new JsonObject();
            c.addProperty("entryDate", 0L);
            c.add("pending", new JsonArray());
            c.addProperty("installs", 0);
            c.addProperty("won", false);
            return c;
        });
        if (request.has("addInviteIds") && request.getAsJsonArray("addInviteIds").size() > 0) {
            challenge.getAsJsonArray("pending").addAll(request.getAsJsonArray("addInviteIds"));
            if (challenge.get("entryDate").getAsLong() == 0) {
                challenge.addProperty("entryDate", System.currentTimeMillis());
            }
        }
        JsonObject status = new JsonObject();
        status.add("numInstallsObtained", challenge.get("installs"));
        status.addProperty("numPendingInvites", challenge.getAsJsonArray("pending").size());
        status.add("entryDate", challenge.get("entryDate"));
        status.add("achievedWinState", challenge.get("won"));
        return status;
    }

    /** An install from an invite counts for its inviter once per device; the required installs win the challenge. */
    private JsonObject installedFromInvite(JsonObject request) {
        JsonPrimitive inviteId = request.getAsJsonPrimitive("inviteId");
        for (Map.Entry<String, JsonObject> entry : challenges.entrySet()) {
            JsonObject challenge = entry.getValue();
            if (!challenge.getAsJsonArray("pending").contains(inviteId)) {
                continue;
            }
            if (installedDevices.add(request.get("deviceId").getAsString())) {
                challenge.getAsJsonArray("pending").remove(inviteId);
                challenge.addProperty("installs", challenge.get("installs").getAsInt() + 1);
                if (challenge.get("installs").getAsInt() >= config.get("requiredInstalls").getAsInt()) {
                    challenge.addProperty("won", true);
                    for (JsonObject user : server.users.values()) {
                        if (user.get("userName").getAsString().equals(entry.getKey())) {
                            user.addProperty("adsFree", true);
                        }
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            return answer;
        }
        return null;
    }
}
