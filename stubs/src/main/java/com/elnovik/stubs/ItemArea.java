// Part of the server replacement: an item's page (metadata, full content), the identities' tag votes,
// the item-opened and item-shared reports, and the share link host's ping.
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemArea implements ContentServer.Area {

    private static final Pattern ITEM = Pattern.compile("api3/[^/]+/get_item/(\\d+)\\.json");
    private static final Pattern ITEM_HTML = Pattern.compile("api3/android/get_item/(\\d+)\\.html");
    private static final Pattern REPORT = Pattern.compile("api7/[^/]+/report_item_(opened|shared)\\.do");
    private static final Pattern SHARE_PING = Pattern.compile("go\\.app\\.example/[^/]+/item/(\\d+)");

    private final ContentServer server;
    /** Per item id: its unique topic and, for proprietary items, the HTML of its full content. */
    private final JsonObject itemExtras;
    /** Per user name: the tag the identity gave each item (item id → tag name). */
    public final Map<String, Map<Long, String>> tagVotes = new ConcurrentHashMap<>();
    /** Per user name: when the identity gave each item its tag (item id → time). */
    public final Map<String, Map<Long, Long>> tagVoteTimes = new ConcurrentHashMap<>();
    /** Per user name: the items it opened, each {uri, itemID, time}. */
    public final Map<String, List<JsonObject>> reads = new ConcurrentHashMap<>();
    /** Per user name: the items it reported shared, each {uri, itemID, time}. */
    public final Map<String, List<JsonObject>> shares = new ConcurrentHashMap<>();
    /** Per item id: the shares its link's host was told of. */
    public final Map<Long, Integer> sharePings = new ConcurrentHashMap<>();

    ItemArea(ContentServer server, JsonObject seed) {
        this.server = server;
        this.itemExtras = seed.getAsJsonObject("itemExtras");
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        Matcher m;
        if ((m = ITEM.matcher(api)).matches()) {
            return metadata(Long.parseLong(m.group(1)));
        } else if ((m = ITEM_HTML.matcher(api)).matches()) {
            return fullContent(Long.parseLong(m.group(1)), ex);
        } else if ((m = SHARE_PING.matcher(api)).matches() && "PUT".equals(ex.getRequestMethod())) {
            sharePings.merge(Long.parseLong(m.group(1)), 1, Integer::sum);
            return new JsonObject();
        } else if (api.equals("api/post_tag.json")) {
            return postTag(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject(), ex);
        } else if (api.equals("api/get_user_item_tags.json")) {
            return userTags(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject(), ex);
        } else if ((m = REPORT.matcher(api)).matches()) {
            return report(m.group(1).equals("opened") ? reads : shares, JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject(), ex);
        }
        return null;
    }

    /** The item of that id in its cluster, or null. */
    JsonObject item(long itemId) {
        JsonObject cluster = server.clusterOfItem(itemId);
        if (cluster != null) {
            for (JsonElement item : cluster.getAsJsonArray("relatedItems")) {
                if (item.getAsJsonObject().get("itemID").getAsLong() == itemId) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The item's preview text, its cluster and its unique topic (the "get notified" row) when it has one. */
    private JsonObject metadata(long itemId) {
        JsonObject item = item(itemId);
        if (item == null) {
            return null;
        }
        JsonObject extras = itemExtras.getAsJsonObject(String.valueOf(itemId));
        JsonObject answer = new JsonObject();
        answer.addProperty("itemId", itemId);
        answer.add("clusterID", server.clusterOfItem(itemId).get("clusterID"));
        answer.add("previewText", item.get("previewText"));
        if (extras != null && extras.has("uniqueTopic")) {
            answer.add("uniqueTopic", extras.get("uniqueTopic"));
        }
        return answer;
    }

    /** A proprietary item's full content, its relative links resolved against the host it was asked on. */
    private Object fullContent(long itemId, HttpExchange ex) throws IOException {
        JsonObject item = item(itemId);
        JsonObject extras = itemExtras.getAsJsonObject(String.valueOf(itemId));
        if (item == null || !item.get("proprietaryContent").getAsBoolean() || extras == null || !extras.has("html")) {
            return null;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath().replaceFirst("^(/[^/]*/).*", "$1");
        String html = "<html><head><base href=\"" + base + "\"></head><body>" + extras.get("html").getAsString() + "</body></html>";
        ContentServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return ContentServer.HANDLED;
    }

    /** Sets the identity's tag on the item, replacing its earlier one, or removes it when no tag is given. */
    private Object postTag(JsonObject request, HttpExchange ex) throws IOException {
        JsonObject user = server.user(request);
        if (user == null || !request.has("forArticle") || item(request.get("forArticle").getAsLong()) == null) {
            return refuse(ex, user);
        }
        long itemId = request.get("forArticle").getAsLong();
        Map<Long, String> votes = tagVotes.computeIfAbsent(user.get("userName").getAsString(), k -> new ConcurrentHashMap<>());
        String previous = votes.remove(itemId);
        if (previous != null) {
            count(itemId, previous, -1);
        }
        if (request.has("tag")) {
            votes.put(itemId, request.get("tag").getAsString());
            tagVoteTimes.computeIfAbsent(user.get("userName").getAsString(), k -> new ConcurrentHashMap<>()).put(itemId, System.currentTimeMillis());
            count(itemId, request.get("tag").getAsString(), 1);
        }
        return new JsonObject();
    }

    /** The tag counts of the items (what ContentServer.tagsOf reads) follow each vote. */
    private void count(long itemId, String tag, int delta) {
        for (JsonElement t : server.itemTags) {
            JsonObject itemTag = t.getAsJsonObject();
            if (itemTag.get("itemID").getAsLong() == itemId && itemTag.get("tag").getAsString().equals(tag)) {
                itemTag.addProperty("count", itemTag.get("count").getAsInt() + delta);
                if (itemTag.get("count").getAsInt() <= 0) {
                    server.itemTags.remove(t);
                }
                return;
            }
        }
        JsonObject itemTag = new JsonObject();
        itemTag.addProperty("itemID", itemId);
        itemTag.addProperty("tag", tag);
        itemTag.addProperty("count", delta);
        server.itemTags.add(itemTag);
    }

    /** The identity's tags, one per item it tagged. */
    private Object userTags(JsonObject request, HttpExchange ex) throws IOException {
        JsonObject user = server.user(request);
        if (user == null) {
            return refuse(ex, user);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, String> vote : tagVotes.getOrDefault(user.get("userName").getAsString(), new ConcurrentHashMap<>()).entrySet()) {
            JsonObject out = new JsonObject();
            out.addProperty("tag", vote.getValue());
            out.addProperty("itemId", vote.getKey());
            list.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.add("userItemTags", list);
        return answer;
    }

    /** The item-opened and item-shared reports: kept per user, with the item the uri names and the time. */
    private Object report(Map<String, List<JsonObject>> kept, JsonObject request, HttpExchange ex) throws IOException {
        JsonObject user = server.user(request);
        if (user == null || !request.has("uri")) {
            return refuse(ex, user);
        }
        JsonObject entry = new JsonObject();
        entry.add("uri", request.get("uri"));
        for (JsonObject cluster : server.clusters) {
            for (JsonElement item : cluster.getAsJsonArray("relatedItems")) {
                if (item.getAsJsonObject().get("uri").equals(request.get("uri"))) {
                    entry.add("itemID", item.getAsJsonObject().get("itemID"));
                }
            }
        }
        entry.addProperty("time", System.currentTimeMillis());
        kept.computeIfAbsent(user.get("userName").getAsString(), k -> new CopyOnWriteArrayList<>()).add(entry);
        return new JsonObject();
    }

    /** An identity the server does not hold gets 401, as in CommentArea (the app then logs in again); a bad request 403. */
    private static Object refuse(HttpExchange ex, JsonObject user) throws IOException {
        ContentServer.send(ex, user == null ? 401 : 403, "application/json", "{\"error\":\"unknown identity or item\"}".getBytes(StandardCharsets.UTF_8));
        return ContentServer.HANDLED;
    }
}
