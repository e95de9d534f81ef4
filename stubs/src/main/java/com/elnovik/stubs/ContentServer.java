// Replacement of the app's server (content host, static content host, ad config): a small HTTP server on 127.0.0.1
// holding its state in memory, seeded from stubs/seed.json. Every answer is computed from that state and the request.
package com.elnovik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ContentServer {

    /** The port the app's config (src/main/assets/config.json) points its hosts at. */
    public static final int PORT = 8089;
    private static final long HOUR = 3600000L;
    /** The images of stubs/images (a cover's size, one colour each): an image path gets one of them by its name. */
    private static final int IMAGES = 6;

    private static final Pattern ALL_NEWS = Pattern.compile("api6/([^/]+)/get_mixed_summary_global/(\\d+)/[^/]+/(\\d+)/(\\d+)\\.json");
    private static final Pattern MY_NEWS = Pattern.compile("api6/([^/]+)/get_my_news_global/(\\d+)/(\\d+)/(\\d+)/(.+)\\.json");
    private static final Pattern CLUSTER = Pattern.compile("api6/([^/]+)/get_cluster_global/(\\d+)\\.json");
    /** The popular topics of a subsystem, in its configDir ("config/{subsystem}"). */
    private static final Pattern SECTIONS = Pattern.compile(".*/([^/]+)/sections\\.json");
    private static final Pattern AD_CONFIG = Pattern.compile("v1(/.+)/android/\\d+/(phone|tablet)");
    private static final Pattern CLUSTER_COMMENTS = Pattern.compile("api3/get_cluster_comments/(\\d+)\\.json");
    private static final Pattern LATEST_COMMENTS = Pattern.compile("api3/get_clusters_latest_comment/(.+)\\.json");

    final Gson gson = new Gson();
    /** The clusters of every subsystem, each {clusterID, prominence, topics, relatedItems, subsystem}; item ids are unique across them. */
    final List<JsonObject> clusters = new ArrayList<>();
    /**
     * Every comment, each {id, itemID (the article's item id, or the community entry's id), type (absent for articles;
     * post, poll, question or answer), parentId (a reply's parent; absent at the top), body, time, displayName, upVotes,
     * downVotes, authorNetwork, authorNetworkID (the author's userName)}.
     */
    final List<JsonObject> comments = new ArrayList<>();
    final JsonArray tags;
    final JsonArray itemTags;
    /** The popular topics of each subsystem. */
    final Map<String, JsonArray> popularTopics = new HashMap<>();
    final JsonObject adUnits;
    final JsonObject adUnitCaps;
    /** Users by login identity ("networkName:token"), each {userName, serverKey, networkName, adsFree}. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** The areas of the API served beside the feeds, each in its own class of this package. */
    final List<Area> areas = new ArrayList<>();
    /** Profiles and taglines, engagements, the notification news and follows. */
    final ProfileArea profiles;
    private HttpServer server;
    private ServerSocket front;

    /** An area of the API: answers the requests it knows (an object sent as JSON, or HANDLED once it sent its own reply), else null. */
    interface Area {
        Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException;
    }

    /** What an area answers once it has sent its own reply. */
    static final Object HANDLED = new Object();

    public ContentServer() throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        // the seed's own clusters and popular topics are the news subsystem's; "subsystems" holds the other locales'
        addSubsystem("news", seed, now);
        for (Map.Entry<String, JsonElement> subsystem : seed.getAsJsonObject("subsystems").entrySet()) {
            addSubsystem(subsystem.getKey(), subsystem.getValue().getAsJsonObject(), now);
        }
        for (JsonElement c : seed.getAsJsonArray("comments")) {
            JsonObject comment = c.getAsJsonObject();
            comment.addProperty("time", now - comment.remove("ageHours").getAsLong() * HOUR);
            comments.add(comment);
        }
        tags = seed.getAsJsonArray("tags");
        itemTags = seed.getAsJsonArray("itemTags");
        adUnits = seed.getAsJsonObject("adUnits");
        adUnitCaps = seed.getAsJsonObject("adUnitCaps");
        // each area of the API registers here: areas.add(new SomeArea(this, seed));
        areas.add(new CommunityArea(this, seed));
        areas.add(new InviteArea(this, seed));
        areas.add(new CrossPromoArea(this, seed));
        areas.add(new DeviceArea(this, seed));
        areas.add(new SearchArea(this, seed));
        areas.add(new ItemArea(this, seed));
        areas.add(new CommentArea(this, seed));
        areas.add(profiles = new ProfileArea(this, seed));
    }

    /** A subsystem's clusters (their items' ages made dates) and popular topics, from its part of the seed. */
    private void addSubsystem(String subsystem, JsonObject part, long now) {
        for (JsonElement c : part.getAsJsonArray("clusters")) {
            for (JsonElement item : c.getAsJsonObject().getAsJsonArray("relatedItems")) {
                JsonObject it = item.getAsJsonObject();
                it.addProperty("publicationDate", now - it.remove("ageHours").getAsLong() * HOUR);
            }
            c.getAsJsonObject().addProperty("subsystem", subsystem);
            clusters.add(c.getAsJsonObject());
        }
        popularTopics.put(subsystem, part.getAsJsonArray("popularTopics"));
    }

    public static ContentServer start() throws Exception {
        ContentServer s = new ContentServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        s.front = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "changeit".toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        daemon(() -> s.accept(tls.getSocketFactory()));
        return s;
    }

    /** The area of the given class: tests read through it what the server now holds. */
    public <T> T area(Class<T> type) {
        for (Area area : areas) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        return null;
    }

    public void stop() throws IOException {
        front.close();
        server.stop(0);
    }

    /**
     * The app reaches the content host over http and over https (its code swaps the scheme), on one port: each
     * connection is told apart by its first byte (a TLS handshake starts with 22) and piped to the HTTP server.
     */
    private void accept(SSLSocketFactory tls) {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                daemon(() -> pipe(client, tls));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pipe(Socket client, SSLSocketFactory tls) {
        try (Socket c = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            int first = client.getInputStream().read();
            if (first < 0) {
                return;
            }
            Socket conversation = client;
            InputStream fromClient = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), client.getInputStream());
            if (first == 'C') {
                // a proxy's CONNECT to an outside https host (the tests' proxy settings): the tunnel ends here, in TLS
                // with this server's certificate, which names the outside hosts it serves
                String head = "C";
                for (int b = 0; b >= 0 && !head.endsWith("\r\n\r\n"); head += (char) b) {
                    b = client.getInputStream().read();
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket ssl = (SSLSocket) tls.createSocket(client, null, true);
                ssl.setUseClientMode(false);
                conversation = ssl;
                fromClient = ssl.getInputStream();
            } else if (first == 22) {
                SSLSocket ssl = (SSLSocket) tls.createSocket(client, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                ssl.setUseClientMode(false);
                conversation = ssl;
                fromClient = ssl.getInputStream();
            }
            InputStream from = fromClient;
            daemon(() -> copy(from, backend));
            backend.getInputStream().transferTo(conversation.getOutputStream());
            conversation.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void respond(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        // the first path segment names the host (content / static); the rest is the API path. Outside hosts reach
        // this server through the JVM's proxy settings: their path is named with the request's Host in front.
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String api = host.equals("127.0.0.1") || host.equals("localhost") ? path.replaceFirst("^/[^/]*/", "") : host + path;
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Object answer = null;
        Matcher m;
        if (api.matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
            send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/images/" + Math.floorMod(api.hashCode(), IMAGES) + ".png")));
            return;
        } else if ((m = ALL_NEWS.matcher(api)).matches()) {
            answer = feed(m.group(1), Integer.parseInt(m.group(2)), null, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), query.get("sortBy"));
        } else if ((m = MY_NEWS.matcher(api)).matches()) {
            List<String> topics = new ArrayList<>();
            for (String t : m.group(5).split("/")) {
                topics.add(decode(t));
            }
            answer = feed(m.group(1), Integer.parseInt(m.group(2)), topics, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), query.get("sortBy"));
        } else if ((m = CLUSTER.matcher(api)).matches()) {
            JsonObject cluster = clusterOfItem(Long.parseLong(m.group(2)));
            answer = cluster == null || !cluster.get("subsystem").getAsString().equals(m.group(1)) ? null : toCluster(cluster);
        } else if ((m = CLUSTER_COMMENTS.matcher(api)).matches()) {
            answer = clusterComments(Long.parseLong(m.group(1)));
        } else if ((m = LATEST_COMMENTS.matcher(api)).matches()) {
            answer = latestComments(m.group(1).split("/"));
        } else if ((m = AD_CONFIG.matcher(api)).matches()) {
            answer = adConfig(m.group(1));
        } else if (api.equals("api2/login_for_comments.json")) {
            answer = login(JsonParser.parseString(body(ex)).getAsJsonObject(), ex);
        } else if (api.matches("api/[^/]+/get_personal_engagements_feed\\.json")) {
            answer = engagements(JsonParser.parseString(body(ex)).getAsJsonObject());
        } else if (api.equals("api/tags.json")) {
            answer = tags;
        } else if ((m = SECTIONS.matcher(api)).matches()) {
            answer = popularTopics.get(m.group(1));
        }
        for (int i = 0; answer == null && i < areas.size(); i++) {
            answer = areas.get(i).answer(api, query, ex);
        }
        if (answer == HANDLED) {
            return;
        } else if (answer == null) {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The subsystem's clusters within the time window, of the given topics, ordered by the perspective, paged. */
    JsonObject feed(String subsystem, int hours, List<String> topics, int offset, int length, String sortBy) {
        long now = System.currentTimeMillis();
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject c : clusters) {
            if (!c.get("subsystem").getAsString().equals(subsystem)) {
                continue;
            }
            boolean inWindow = hours == 0 || now - newest(c) <= hours * HOUR;
            boolean inTopics = topics == null;
            for (JsonElement t : c.getAsJsonArray("topics")) {
                inTopics |= topics != null && topics.contains(t.getAsString());
            }
            if (inWindow && inTopics) {
                matched.add(c);
            }
        }
        Comparator<JsonObject> order = Comparator.comparingDouble(c -> -c.get("prominence").getAsDouble());
        if ("newest".equals(sortBy)) {
            order = Comparator.comparingLong(c -> -newest(c));
        } else if ("discussed".equals(sortBy)) {
            order = Comparator.<JsonObject>comparingInt(c -> -commentsOf(c).size()).thenComparing(order);
        }
        matched.sort(order);
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(matched.size(), offset + length); i++) {
            page.add(toCluster(matched.get(i)));
        }
        JsonObject result = new JsonObject();
        result.add("clusters", page);
        result.addProperty("maxResults", matched.size());
        return result;
    }

    /** The key of a login identity: the network and its token (the device id for the anonymous one). */
    static String identity(JsonObject request) {
        String network = request.get("networkName").getAsString();
        return network + ":" + ("AndroidDevice".equals(network) ? request.get("accessSecret") : request.get("accessToken"));
    }

    /**
     * The user of this identity, made on its first login, with the anonymous identities linked to it;
     * bad credentials (no access token; the anonymous identity's, its display name, may be empty) get 401.
     */
    Object login(JsonObject request, HttpExchange ex) throws IOException {
        String network = request.get("networkName").getAsString();
        JsonElement token = request.get("accessToken");
        if (!"AndroidDevice".equals(network) && (token == null || token.isJsonNull() || token.getAsString().isEmpty())) {
            send(ex, 401, "application/json", "{\"error\":\"bad credentials\"}".getBytes(StandardCharsets.UTF_8));
            return HANDLED;
        }
        String identity = identity(request);
        JsonObject user = users.get(identity);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("userName", "user" + (users.size() + 1));
            user.addProperty("serverKey", UUID.randomUUID().toString());
            user.addProperty("networkName", network);
            user.addProperty("adsFree", false);
            users.put(identity, user);
        }
        JsonObject answer = new JsonObject();
        answer.add("userName", user.get("userName"));
        answer.add("serverKey", user.get("serverKey"));
        if (user.has("linkedIdentities")) {
            JsonArray linked = new JsonArray();
            for (JsonElement userName : user.getAsJsonArray("linkedIdentities")) {
                for (JsonObject other : users.values()) {
                    if (other.get("userName").equals(userName)) {
                        JsonObject id = new JsonObject();
                        id.add("userName", userName);
                        id.add("networkName", other.get("networkName"));
                        id.add("serverKey", other.get("serverKey"));
                        id.addProperty("displayName", CommentArea.displayNameOf(other));
                        id.addProperty("rootIdentity", false);
                        linked.add(id);
                    }
                }
            }
            answer.add("linkedIdentities", linked);
        }
        return answer;
    }

    /** The user a request's identity (networkName, userName, serverKey) names, or null. */
    JsonObject user(JsonObject request) {
        for (JsonObject user : users.values()) {
            if (user.get("userName").equals(request.get("userName")) && user.get("networkName").equals(request.get("networkName"))
                    && user.get("serverKey").equals(request.get("serverKey"))) {
                return user;
            }
        }
        return null;
    }

    /** The user's engagements and in-feed items, and whether they are ads-free. */
    JsonObject engagements(JsonObject request) {
        JsonObject user = user(request);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", user != null);
        if (user != null) {
            answer.add("engagements", profiles.engagements(user));
            answer.add("infeeds", profiles.infeeds(user, request));
            answer.add("adsFree", user.get("adsFree"));
            answer.add("inviteChallengeConfig", area(InviteArea.class).config());
        }
        return answer;
    }

    /** The networks configured for the ad unit asked for, in priority order, and the unit's cap if it has one. */
    private JsonObject adConfig(String adUnit) {
        if (!adUnits.has(adUnit)) {
            return null;
        }
        JsonArray networks = new JsonArray();
        for (JsonElement n : adUnits.getAsJsonArray(adUnit)) {
            JsonObject in = n.getAsJsonObject();
            JsonObject customFields = new JsonObject();
            customFields.addProperty("placementID", in.get("placementID").getAsString());
            customFields.addProperty("placementKey", in.get("placementID").getAsString());
            customFields.addProperty("dfpPath", adUnit);
            JsonObject out = new JsonObject();
            out.addProperty("networkName", in.get("networkName").getAsString());
            out.addProperty("priority", in.get("priority").getAsInt());
            out.add("slotReservation", new JsonArray());
            out.add("customFields", customFields);
            networks.add(out);
        }
        JsonObject result = new JsonObject();
        result.add("networks", networks);
        result.add("capLimit", adUnitCaps.get(adUnit));
        return result;
    }

    JsonObject clusterOfItem(long itemId) {
        for (JsonObject c : clusters) {
            for (JsonElement item : c.getAsJsonArray("relatedItems")) {
                if (item.getAsJsonObject().get("itemID").getAsLong() == itemId) {
                    return c;
                }
            }
        }
        return null;
    }

    /** For each requested item, the newest comment of its cluster and the count; the tags of the clusters' items. */
    JsonObject latestComments(String[] itemIds) {
        Map<Long, JsonObject> byCluster = new LinkedHashMap<>();
        JsonArray latest = new JsonArray();
        for (String id : itemIds) {
            JsonObject c = clusterOfItem(Long.parseLong(id));
            if (c == null || byCluster.containsKey(c.get("clusterID").getAsLong())) {
                continue;
            }
            byCluster.put(c.get("clusterID").getAsLong(), c);
            List<JsonObject> list = commentsOf(c);
            JsonObject lc = new JsonObject();
            lc.addProperty("clusterID", c.get("clusterID").getAsLong());
            lc.addProperty("requestedItemID", Long.parseLong(id));
            lc.addProperty("maxCommentsInCluster", list.size());
            list.stream().max(Comparator.comparingLong(x -> x.get("time").getAsLong()))
                    .ifPresent(x -> lc.add("lastComment", toComment(x, c)));
            latest.add(lc);
        }
        JsonArray items = new JsonArray();
        for (JsonObject c : byCluster.values()) {
            for (JsonElement item : c.getAsJsonArray("relatedItems")) {
                long itemId = item.getAsJsonObject().get("itemID").getAsLong();
                JsonObject out = new JsonObject();
                out.addProperty("itemID", itemId);
                out.addProperty("clusterID", c.get("clusterID").getAsLong());
                out.add("tags", tagsOf(itemId, c));
                items.add(out);
            }
        }
        JsonObject result = new JsonObject();
        result.add("clusters", latest);
        result.add("items", items);
        return result;
    }

    /** The tags of an item, with their counts. */
    JsonArray tagsOf(long itemId, JsonObject cluster) {
        JsonArray itemTagList = new JsonArray();
        for (JsonElement t : itemTags) {
            JsonObject tag = t.getAsJsonObject();
            if (tag.get("itemID").getAsLong() == itemId) {
                JsonObject out = new JsonObject();
                out.addProperty("name", tag.get("tag").getAsString());
                out.addProperty("count", tag.get("count").getAsInt());
                out.addProperty("itemId", itemId);
                out.addProperty("clusterId", cluster.get("clusterID").getAsLong());
                out.addProperty("hexColor", colorOf(tag.get("tag").getAsString()));
                itemTagList.add(out);
            }
        }
        return itemTagList;
    }

    /** The article comments of the item's cluster, per item, each with its replies, and each item's tags. */
    JsonObject clusterComments(long itemId) {
        JsonObject c = clusterOfItem(itemId);
        if (c == null) {
            return null;
        }
        JsonArray items = new JsonArray();
        for (JsonElement item : c.getAsJsonArray("relatedItems")) {
            long id = item.getAsJsonObject().get("itemID").getAsLong();
            JsonArray list = new JsonArray();
            for (JsonObject comment : comments) {
                if (!comment.has("type") && comment.get("itemID").getAsLong() == id && !comment.has("parentId")) {
                    list.add(withReplies(comment, c));
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("itemID", id);
            out.add("comments", list);
            out.add("tags", tagsOf(id, c));
            items.add(out);
        }
        JsonObject result = new JsonObject();
        result.addProperty("clusterID", c.get("clusterID").getAsLong());
        result.addProperty("maxCommentsInCluster", commentsOf(c).size());
        result.add("items", items);
        return result;
    }

    /** A comment as the client reads it, its replies (comments whose parentId is its id) nested under it. */
    JsonObject withReplies(JsonObject comment, JsonObject cluster) {
        JsonObject out = toComment(comment, cluster);
        JsonArray replies = new JsonArray();
        for (JsonObject reply : comments) {
            if (reply.has("parentId") && reply.get("parentId").getAsLong() == comment.get("id").getAsLong()) {
                replies.add(withReplies(reply, cluster));
            }
        }
        out.add("replies", replies);
        return out;
    }

    String colorOf(String tagName) {
        for (JsonElement t : tags) {
            if (t.getAsJsonObject().get("name").getAsString().equals(tagName)) {
                return t.getAsJsonObject().get("hexColor").getAsString();
            }
        }
        return "#000000";
    }

    JsonObject toCluster(JsonObject c) {
        JsonObject out = new JsonObject();
        out.addProperty("clusterID", c.get("clusterID").getAsLong());
        out.addProperty("prominence", c.get("prominence").getAsDouble());
        out.addProperty("maxItemsCount", c.getAsJsonArray("relatedItems").size());
        JsonArray filedUnder = new JsonArray();
        for (JsonElement t : c.getAsJsonArray("topics")) {
            JsonObject f = new JsonObject();
            f.addProperty("_1", t.getAsString());
            f.addProperty("_2", t.getAsString());
            filedUnder.add(f);
        }
        out.add("filedUnder", filedUnder);
        out.add("relatedItems", c.getAsJsonArray("relatedItems").deepCopy());
        return out;
    }

    JsonObject toComment(JsonObject comment, JsonObject cluster) {
        JsonObject out = comment.deepCopy();
        out.addProperty("articleId", out.remove("itemID").getAsLong());
        out.add("badges", profiles.ownedBadges(comment.get("authorNetworkID").getAsString()));
        if (cluster != null) {
            out.addProperty("clusterId", cluster.get("clusterID").getAsLong());
        }
        out.add("replies", new JsonArray());
        return out;
    }

    List<JsonObject> commentsOf(JsonObject cluster) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : comments) {
            if (!comment.has("type") && cluster.equals(clusterOfItem(comment.get("itemID").getAsLong()))) {
                list.add(comment);
            }
        }
        return list;
    }

    static long newest(JsonObject cluster) {
        long newest = 0;
        for (JsonElement item : cluster.getAsJsonArray("relatedItems")) {
            newest = Math.max(newest, item.getAsJsonObject().get("publicationDate").getAsLong());
        }
        return newest;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return map;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
