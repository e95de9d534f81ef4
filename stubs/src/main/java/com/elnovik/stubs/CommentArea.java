// Part of the replacement of the app's server: the comment store's writes (post, reply, votes, report, delete)
// and the identities' (display name, link, migrate). Every request names its identity (networkName, userName,
// serverKey): one the server does not hold gets 401, a banned user 403 with the time the ban ends; the bad words come
// from the seed.
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentArea implements ContentServer.Area {

    private static final Pattern ON_COMMENT = Pattern.compile("api/(post_reply|up_vote|down_vote|report_abuse|delete_comment)/(\\d+)\\.json");

    private final ContentServer server;
    private final Set<String> badWords = new HashSet<>();
    private long nextId;
    /** The votes on each comment: comment id to {user name: up}. */
    final Map<Long, Map<String, Boolean>> votes = new HashMap<>();
    /** The users who reported each comment. */
    public final Map<Long, Set<String>> reports = new HashMap<>();

    CommentArea(ContentServer server, JsonObject seed) {
        this.server = server;
        for (JsonElement word : seed.getAsJsonArray("badWords")) {
            badWords.add(word.getAsString());
        }
        for (JsonObject comment : server.comments) {
            nextId = Math.max(nextId, comment.get("id").getAsLong());
        }
        // the seed's commenters are users with identities of their own; a ban lasts the given hours from the start
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject in = u.getAsJsonObject();
            JsonObject user = new JsonObject();
            user.addProperty("userName", in.get("userName").getAsString());
            user.addProperty("serverKey", UUID.randomUUID().toString());
            user.addProperty("networkName", in.get("networkName").getAsString());
            user.addProperty("adsFree", false);
            user.addProperty("displayName", in.get("displayName").getAsString());
            if (in.has("bannedForHours")) {
                user.addProperty("bannedUntil", System.currentTimeMillis() + in.get("bannedForHours").getAsLong() * 3600000L);
            }
            server.users.put(ContentServer.identity(in), user);
        }
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        Matcher m = ON_COMMENT.matcher(api);
        boolean onComment = m.matches();
        if (!onComment && !api.equals("api/post_comment.json") && !api.equals("api/update_display_name.json")
                && !api.equals("api/link_identity.json") && !api.equals("api/migrate_user_data.json")) {
            return null;
        }
        JsonObject request = JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject();
        if (api.equals("api/link_identity.json") || api.equals("api/migrate_user_data.json")) {
            JsonObject from = server.user(request.getAsJsonObject("from"));
            JsonObject to = server.user(request.getAsJsonObject("to"));
            if (from == null || to == null) {
                return reject(ex, 401, "Unknown identity");
            }
            return api.equals("api/link_identity.json") ? link(from, to) : migrate(from, to, request);
        }
        JsonObject user = server.user(request);
        if (user == null) {
            return reject(ex, 401, "Unknown identity");
        }
        if (user.has("bannedUntil") && user.get("bannedUntil").getAsLong() > System.currentTimeMillis()) {
            ex.getResponseHeaders().set("X-Riversip-Banned-Until", user.get("bannedUntil").getAsString());
            return reject(ex, 403, "Banned");
        }
        if (api.equals("api/post_comment.json")) {
            return post(user, request, null, query.get("type"));
        } else if (api.equals("api/update_display_name.json")) {
            return displayName(user, request.get("displayName").getAsString());
        }
        JsonObject comment = comment(Long.parseLong(m.group(2)));
        if (comment == null) {
            return reject(ex, 404, "No such comment");
        }
        switch (m.group(1)) {
            case "post_reply":
                return post(user, request, comment, query.get("type"));
            case "up_vote":
            case "down_vote":
                return vote(user, comment, m.group(1).equals("up_vote"));
            case "report_abuse":
                reports.computeIfAbsent(comment.get("id").getAsLong(), id -> new HashSet<>()).add(user.get("userName").getAsString());
                return result(true, null);
            default:
                if (!comment.get("authorNetworkID").equals(user.get("userName"))) {
                    return reject(ex, 403, "Not the comment's author");
                }
                delete(comment.get("id").getAsLong());
                return result(true, null);
        }
    }

    /** A comment on an article or community entry (type), or a reply under its parent, unless it has a bad word. */
    private JsonObject post(JsonObject user, JsonObject request, JsonObject parent, String type) {
        String body = request.get("body").getAsString();
        for (String word : body.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (badWords.contains(word)) {
                return result(false, "Comment body contains bad words");
            }
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", ++nextId);
        comment.addProperty("itemID", parent != null ? parent.get("itemID").getAsLong() : request.get("forArticle").getAsLong());
        if (type != null) {
            comment.addProperty("type", type);
        }
        if (parent != null) {
            comment.addProperty("parentId", parent.get("id").getAsLong());
        }
        comment.addProperty("body", body);
        comment.addProperty("time", System.currentTimeMillis());
        comment.addProperty("displayName", displayNameOf(user));
        comment.addProperty("upVotes", 0);
        comment.addProperty("downVotes", 0);
        comment.addProperty("authorNetwork", user.get("networkName").getAsString());
        comment.addProperty("authorNetworkID", user.get("userName").getAsString());
        server.comments.add(comment);
        JsonObject answer = result(true, null);
        answer.add("comment", server.toComment(comment, type == null ? server.clusterOfItem(comment.get("itemID").getAsLong()) : null));
        return answer;
    }

    /** One vote per user and comment (a vote the other way replaces it), none on one's own comment. */
    private JsonObject vote(JsonObject user, JsonObject comment, boolean up) {
        String userName = user.get("userName").getAsString();
        Map<String, Boolean> byUser = votes.computeIfAbsent(comment.get("id").getAsLong(), id -> new LinkedHashMap<>());
        JsonObject answer;
        if (comment.get("authorNetworkID").getAsString().equals(userName)) {
            answer = result(false, "Can't vote on your own comment");
        } else if (Boolean.valueOf(up).equals(byUser.get(userName))) {
            answer = result(false, "Can't vote twice");
        } else {
            if (byUser.containsKey(userName)) {
                count(comment, !up, -1);
            }
            byUser.put(userName, up);
            count(comment, up, 1);
            answer = result(true, null);
        }
        answer.add("upVotes", comment.get("upVotes"));
        answer.add("downVotes", comment.get("downVotes"));
        return answer;
    }

    private static void count(JsonObject comment, boolean up, int change) {
        String field = up ? "upVotes" : "downVotes";
        comment.addProperty(field, comment.get(field).getAsInt() + change);
    }

    /** Deletes the comment and the replies under it. */
    private void delete(long id) {
        for (JsonObject reply : new ArrayList<>(server.comments)) {
            if (reply.has("parentId") && reply.get("parentId").getAsLong() == id) {
                delete(reply.get("id").getAsLong());
            }
        }
        server.comments.removeIf(c -> c.get("id").getAsLong() == id);
    }

    /** Sets the display name, unique among the users. */
    private JsonObject displayName(JsonObject user, String name) {
        for (JsonObject other : server.users.values()) {
            if (other != user && other.has("displayName") && other.get("displayName").getAsString().equalsIgnoreCase(name)) {
                return result(false, "Duplicate display name");
            }
        }
        user.addProperty("displayName", name);
        return result(true, null);
    }

    /** The anonymous identity is listed with the social one at its logins (the login's linkedIdentities). */
    private JsonObject link(JsonObject anonymous, JsonObject social) {
        JsonArray linked = social.has("linkedIdentities") ? social.getAsJsonArray("linkedIdentities") : new JsonArray();
        linked.add(anonymous.get("userName"));
        social.add("linkedIdentities", linked);
        return result(true, null);
    }

    /** The comments and votes of one user become the other's, and with the invite challenge its ads-free reward. */
    private JsonObject migrate(JsonObject from, JsonObject to, JsonObject request) {
        String fromName = from.get("userName").getAsString();
        String toName = to.get("userName").getAsString();
        for (JsonObject comment : server.comments) {
            if (comment.get("authorNetworkID").getAsString().equals(fromName)) {
                comment.addProperty("authorNetwork", to.get("networkName").getAsString());
                comment.addProperty("authorNetworkID", toName);
                comment.addProperty("displayName", displayNameOf(to));
            }
        }
        for (Map<String, Boolean> byUser : votes.values()) {
            Boolean vote = byUser.remove(fromName);
            if (vote != null) {
                byUser.putIfAbsent(toName, vote);
            }
        }
        if (request.has("migrateInviteChallenge") && request.get("migrateInviteChallenge").getAsBoolean()) {
            to.addProperty("adsFree", to.get("adsFree").getAsBoolean() || from.get("adsFree").getAsBoolean());
        }
        return result(true, null);
    }

    static String displayNameOf(JsonObject user) {
        return (user.has("displayName") ? user.get("displayName") : user.get("userName")).getAsString();
    }

    /** The user name of a login identity, or null. */
    public String userName(String networkName, String accessToken) {
        JsonObject request = new JsonObject();
        request.addProperty("networkName", networkName);
        request.addProperty("accessToken", accessToken);
        JsonObject user = server.users.get(ContentServer.identity(request));
        return user == null ? null : user.get("userName").getAsString();
    }

    /** The user names of the anonymous identities linked to a login identity. */
    public List<String> linked(String networkName, String accessToken) {
        JsonObject request = new JsonObject();
        request.addProperty("networkName", networkName);
        request.addProperty("accessToken", accessToken);
        JsonObject user = server.users.get(ContentServer.identity(request));
        List<String> names = new ArrayList<>();
        if (user != null && user.has("linkedIdentities")) {
            for (JsonElement userName : user.getAsJsonArray("linkedIdentities")) {
                names.add(userName.getAsString());
            }
        }
        return names;
    }

    /** Whether the server holds this identity (with this server key). */
    public boolean knows(String networkName, String userName, String serverKey) {
        JsonObject identity = new JsonObject();
        identity.addProperty("networkName", networkName);
        identity.addProperty("userName", userName);
        identity.addProperty("serverKey", serverKey);
        return server.user(identity) != null;
    }

    /** The display name the server holds for a user. */
    public String displayName(String userName) {
        for (JsonObject user : server.users.values()) {
            if (user.get("userName").getAsString().equals(userName)) {
                return displayNameOf(user);
            }
        }
        return null;
    }

    /** The comment of this id, or null. */
    public JsonObject comment(long id) {
        for (JsonObject comment : server.comments) {
            if (comment.get("id").getAsLong() == id) {
                return comment;
            }
        }
        return null;
    }

    /** The comments a user wrote, as stored. */
    public List<JsonObject> commentsBy(String userName) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : server.comments) {
            if (comment.get("authorNetworkID").getAsString().equals(userName)) {
                list.add(comment);
            }
        }
        return list;
    }

    private static JsonObject result(boolean success, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        if (error != null) {
            answer.addProperty("error", error);
        }
        return answer;
    }

    private static Object reject(HttpExchange ex, int code, String error) throws IOException {
        ContentServer.send(ex, code, "application/json", result(false, error).toString().getBytes(StandardCharsets.UTF_8));
        return ContentServer.HANDLED;
    }
}
