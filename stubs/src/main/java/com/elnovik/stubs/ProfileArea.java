// Part of the replacement of the app's server: profiles with points and badges, the tagline, the
// engagements and in-feed items of the engagements feed, the notification news and follows. All
// computed from the server's state: the users, their comments and what others did to them (replies, votes), tag votes,
// items read and community entries; the points and badge levels by the seed's "gamification".
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ProfileArea implements ContentServer.Area {

    private static final Pattern PROFILE = Pattern.compile("api/[^/]+/get_personal_profile\\.json");
    private static final Pattern NOTIFICATIONS = Pattern.compile("api3/[^/]+/get_notifications_summary/(\\d+)/(\\d+)\\.json");
    private static final Pattern FOLLOW_LIST = Pattern.compile("api7/community/get_(following|followers)/([^/]+)/([^/]+)\\.json");
    private static final String[] KINDS = {"commenting", "editing", "reading", "sources"};
    private static final String[] BADGES = {"reader", "commenter", "editor", "superfan"};

    private final ContentServer server;
    /** Points per action, the points of each badge level, the reading streak and the badges' subsystem. */
    private final JsonObject rules;
    private final JsonArray notificationClusters;
    /** Taglines by user name. */
    private final Map<String, String> taglines = new HashMap<>();
    /** Follows in the order made, each {from: identity, to: identity} ({networkName, userName, displayName}). */
    private final List<JsonObject> follows = new ArrayList<>();

    ProfileArea(ContentServer server, JsonObject seed) {
        this.server = server;
        rules = seed.getAsJsonObject("gamification");
        notificationClusters = seed.getAsJsonArray("notificationClusters");
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        Matcher m;
        if (PROFILE.matcher(api).matches()) {
            return profile(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject());
        } else if (api.equals("api/update_personal_profile.json")) {
            return updateTagline(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject(), ex);
        } else if ((m = NOTIFICATIONS.matcher(api)).matches()) {
            return notificationNews(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } else if ((m = FOLLOW_LIST.matcher(api)).matches()) {
            return followList(m.group(1), ContentServer.decode(m.group(3)));
        } else if (api.equals("api7/community/follow_user.json") || api.equals("api7/community/unfollow_user.json")) {
            return follow(JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject(), api.endsWith("/follow_user.json"), ex);
        }
        return null;
    }

    /** The user's points per kind and badges; with a serverKey it must be the user's own. */
    private JsonObject profile(JsonObject request) {
        JsonObject answer = new JsonObject();
        boolean known = !request.has("serverKey") || server.user(request) != null;
        answer.addProperty("success", known);
        if (known) {
            answer.add("details", profileOf(request.get("userName").getAsString()));
        }
        return answer;
    }

    JsonObject profileOf(String userName) {
        JsonObject profile = new JsonObject();
        profile.addProperty("displayName", displayNameOf(userName));
        profile.addProperty("tagline", taglines.get(userName));
        Map<String, Integer> points = new HashMap<>();
        for (JsonObject p : pointsOf(userName)) {
            points.merge(p.get("kind").getAsString(), p.get("points").getAsInt(), Integer::sum);
        }
        int total = 0;
        for (String kind : KINDS) {
            profile.addProperty(kind + "Points", points.getOrDefault(kind, 0));
            total += points.getOrDefault(kind, 0);
        }
        profile.addProperty("totalPoints", total);
        JsonArray badges = new JsonArray();
        for (String type : BADGES) {
            badges.add(badge(type, points(type, points, total)));
        }
        profile.add("badges", badges);
        return profile;
    }

    /** The badges a comment's author owns (level 1 and up), as comments carry them. */
    JsonArray ownedBadges(String userName) {
        JsonArray owned = new JsonArray();
        for (JsonElement b : profileOf(userName).getAsJsonArray("badges")) {
            if (b.getAsJsonObject().get("ownedLevel").getAsInt() > 0) {
                owned.add(b);
            }
        }
        return owned;
    }

    /** The points a badge follows: reader the reading points, commenter commenting, editor editing, superfan the total. */
    private static int points(String badgeType, Map<String, Integer> points, int total) {
        String kind = badgeType.equals("reader") ? "reading" : badgeType.equals("commenter") ? "commenting" : "editing";
        return badgeType.equals("superfan") ? total : points.getOrDefault(kind, 0);
    }

    private int level(String badgeType, int points) {
        int level = 0;
        for (JsonElement threshold : rules.getAsJsonObject("badgeLevels").getAsJsonArray(badgeType)) {
            level += points >= threshold.getAsInt() ? 1 : 0;
        }
        return level;
    }

    private JsonObject badge(String badgeType, int points) {
        JsonArray thresholds = rules.getAsJsonObject("badgeLevels").getAsJsonArray(badgeType);
        int level = level(badgeType, points);
        JsonObject badge = new JsonObject();
        badge.addProperty("badgeType", badgeType);
        if (badgeType.equals("reader") || badgeType.equals("superfan")) {
            badge.addProperty("subsystem", rules.get("subsystem").getAsString());
        }
        badge.addProperty("ownedLevel", level);
        badge.addProperty("totalPointForOwnedLevel", level == 0 ? 0 : thresholds.get(level - 1).getAsInt());
        badge.addProperty("totalPointsForNextLevel", thresholds.get(Math.min(level, thresholds.size() - 1)).getAsInt());
        badge.addProperty("dusty", false);
        return badge;
    }

    /**
     * Every action that earned the user points, oldest first, each {kind, points, time}: comments written and up-votes
     * they got (commenting), tags given (editing), items read and completed reading streaks (reading), each source
     * first read (sources).
     */
    private List<JsonObject> pointsOf(String userName) {
        JsonObject per = rules.getAsJsonObject("points");
        List<JsonObject> earned = new ArrayList<>();
        for (JsonObject comment : server.comments) {
            if (comment.get("authorNetworkID").getAsString().equals(userName)) {
                earned.add(points("commenting", per.get("comment").getAsInt(), comment.get("time").getAsLong()));
                earned.add(points("commenting", comment.get("upVotes").getAsInt() * per.get("upVote").getAsInt(), comment.get("time").getAsLong()));
            }
        }
        for (JsonObject vote : tagVotesBy(userName)) {
            earned.add(points("editing", per.get("tag").getAsInt(), vote.get("time").getAsLong()));
        }
        Set<String> sources = new HashSet<>();
        for (JsonObject read : readsBy(userName)) {
            earned.add(points("reading", per.get("read").getAsInt(), read.get("time").getAsLong()));
            JsonObject item = server.area(ItemArea.class).item(read.get("itemID").getAsLong());
            if (item != null && sources.add(item.get("associatedSource").getAsString())) {
                earned.add(points("sources", per.get("source").getAsInt(), read.get("time").getAsLong()));
            }
        }
        JsonObject streak = rules.getAsJsonObject("readingStreak");
        int run = 0;
        LocalDate previous = null;
        for (Map.Entry<LocalDate, List<Long>> day : readingDays(userName, ZoneId.of("UTC")).entrySet()) {
            run = previous != null && day.getKey().equals(previous.plusDays(1)) ? run + 1 : 1;
            previous = day.getKey();
            if (run == streak.get("days").getAsInt()) {
                earned.add(points("reading", streak.get("bonusPoints").getAsInt(), day.getValue().get(streak.get("itemsPerDay").getAsInt() - 1)));
                run = 0;
            }
        }
        earned.sort(Comparator.comparingLong(p -> p.get("time").getAsLong()));
        return earned;
    }

    private static JsonObject points(String kind, int points, long time) {
        JsonObject p = new JsonObject();
        p.addProperty("kind", kind);
        p.addProperty("points", points);
        p.addProperty("time", time);
        return p;
    }

    /** The days on which the user read enough items for the reading streak, in order, each with its read times. */
    private TreeMap<LocalDate, List<Long>> readingDays(String userName, ZoneId zone) {
        TreeMap<LocalDate, List<Long>> days = new TreeMap<>();
        for (JsonObject read : readsBy(userName)) {
            long time = read.get("time").getAsLong();
            days.computeIfAbsent(Instant.ofEpochMilli(time).atZone(zone).toLocalDate(), d -> new ArrayList<>()).add(time);
        }
        days.values().removeIf(times -> times.size() < rules.getAsJsonObject("readingStreak").get("itemsPerDay").getAsInt());
        days.values().forEach(times -> times.sort(null));
        return days;
    }

    /** The engagements: what others did to the user's content, and the badges the user reached, oldest first. */
    JsonArray engagements(JsonObject user) {
        String userName = user.get("userName").getAsString();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : server.comments) {
            if (!comment.get("authorNetworkID").getAsString().equals(userName)) {
                continue;
            }
            List<JsonObject> replies = new ArrayList<>();
            for (JsonObject reply : server.comments) {
                if (reply.has("parentId") && reply.get("parentId").getAsLong() == comment.get("id").getAsLong()
                        && !reply.get("authorNetworkID").getAsString().equals(userName)) {
                    replies.add(reply);
                }
            }
            if (!replies.isEmpty()) {
                JsonObject last = replies.get(replies.size() - 1);
                JsonObject details = commentDetails(comment);
                details.addProperty("numReplies", replies.size());
                details.add("firstUser", identity(last.get("authorNetwork").getAsString(), last.get("authorNetworkID").getAsString()));
                list.add(engagement("GOT-REPLIES-ON-COMMENT", last.get("time").getAsLong(), details));
            }
            List<JsonObject> votes = votesOn(comment);
            if (comment.get("upVotes").getAsInt() + comment.get("downVotes").getAsInt() > 0) {
                JsonObject last = votes.isEmpty() ? null : votes.get(votes.size() - 1);
                JsonObject details = commentDetails(comment);
                details.add("upvotes", comment.get("upVotes"));
                details.add("downvotes", comment.get("downVotes"));
                details.addProperty("points", comment.get("upVotes").getAsInt() * rules.getAsJsonObject("points").get("upVote").getAsInt());
                if (last != null) {
                    details.add("firstUser", identity(last.get("networkName").getAsString(), last.get("userName").getAsString()));
                }
                list.add(engagement("GOT-VOTES-ON-COMMENT", comment.get("time").getAsLong(), details));
            }
        }
        for (JsonObject entry : server.area(CommunityArea.class).entries.values()) {
            if (!entry.get("authorNetworkID").getAsString().equals(userName) || entry.has("deleted")) {
                continue;
            }
            list.addAll(entryEngagements(entry, userName));
        }
        for (JsonObject mine : tagVotesBy(userName)) {
            long itemId = mine.get("itemID").getAsLong();
            int total = 0;
            int afterMe = 0;
            long last = mine.get("time").getAsLong();
            for (JsonObject vote : tagVotesOn(itemId)) {
                if (vote.get("tag").getAsString().equals(mine.get("tag").getAsString())) {
                    total++;
                    afterMe += vote.get("time").getAsLong() > mine.get("time").getAsLong() ? 1 : 0;
                    last = Math.max(last, vote.get("time").getAsLong());
                }
            }
            JsonObject item = server.area(ItemArea.class).item(itemId);
            JsonObject details = new JsonObject();
            details.addProperty("itemId", itemId);
            details.add("headline", item.get("title"));
            details.add("moreImageNames", item.get("moreImageNames"));
            details.addProperty("points", rules.getAsJsonObject("points").get("tag").getAsInt());
            details.addProperty("upvotesTotal", total);
            details.addProperty("upvotesAfterMe", afterMe);
            list.add(engagement("TAGGED-AN-ITEM", last, details));
        }
        Map<String, Integer> points = new HashMap<>();
        int total = 0;
        for (JsonObject p : pointsOf(userName)) {
            Map<String, Integer> before = new HashMap<>(points);
            int totalBefore = total;
            points.merge(p.get("kind").getAsString(), p.get("points").getAsInt(), Integer::sum);
            total += p.get("points").getAsInt();
            for (String type : BADGES) {
                int now = points(type, points, total);
                if (level(type, now) > level(type, points(type, before, totalBefore))) {
                    list.add(engagement("BADGE-OBTAINED", p.get("time").getAsLong(), badge(type, now)));
                }
            }
        }
        list.sort(Comparator.comparingLong(e -> e.get("time").getAsLong()));
        JsonArray engagements = new JsonArray();
        list.forEach(engagements::add);
        return engagements;
    }

    /** The in-feed items: what the user's day (in the request's timezone) brought. */
    JsonArray infeeds(JsonObject user, JsonObject request) {
        String userName = user.get("userName").getAsString();
        ZoneId zone = ZoneId.of(request.has("timezone") ? request.get("timezone").getAsString() : "UTC");
        LocalDate today = LocalDate.now(zone);
        JsonArray infeeds = new JsonArray();
        JsonObject profile = profileOf(userName);
        if (profile.get("totalPoints").getAsInt() > 0) {
            infeeds.add(infeed("TOTAL-POINTS", new JsonObject()));
        }
        JsonObject streak = rules.getAsJsonObject("readingStreak");
        TreeMap<LocalDate, List<Long>> days = readingDays(userName, zone);
        int daysSoFar = 0;
        for (LocalDate day = days.containsKey(today) ? today : today.minusDays(1); days.containsKey(day); day = day.minusDays(1)) {
            daysSoFar++;
        }
        int readToday = 0;
        for (JsonObject read : readsBy(userName)) {
            readToday += Instant.ofEpochMilli(read.get("time").getAsLong()).atZone(zone).toLocalDate().equals(today) ? 1 : 0;
        }
        if (daysSoFar > 0) {
            JsonObject details = new JsonObject();
            details.addProperty("daysSoFar", daysSoFar % streak.get("days").getAsInt() == 0 ? streak.get("days").getAsInt() : daysSoFar % streak.get("days").getAsInt());
            details.addProperty("itemsReadToday", readToday);
            details.add("itemsPerDayRequiredForStreak", streak.get("itemsPerDay"));
            details.add("totalDaysToCompleteStreak", streak.get("days"));
            details.add("streakBonusPoints", streak.get("bonusPoints"));
            infeeds.add(infeed(daysSoFar % streak.get("days").getAsInt() == 0 ? "READING-STREAK-COMPLETE" : "READING-STREAK-IN-PROGRESS", details));
        }
        int votesToday = 0;
        for (JsonObject comment : server.comments) {
            if (comment.get("authorNetworkID").getAsString().equals(userName)
                    && Instant.ofEpochMilli(comment.get("time").getAsLong()).atZone(zone).toLocalDate().equals(today)) {
                votesToday += comment.get("upVotes").getAsInt();
            }
        }
        if (votesToday > 0) {
            JsonObject details = new JsonObject();
            details.addProperty("votesReceivedToday", votesToday);
            infeeds.add(infeed("UPVOTES-STREAK", details));
        }
        int popularToday = 0;
        for (JsonObject mine : tagVotesBy(userName)) {
            long itemId = mine.get("itemID").getAsLong();
            JsonArray tags = server.tagsOf(itemId, server.clusterOfItem(itemId));
            int most = 0;
            int mineCount = 0;
            for (JsonElement t : tags) {
                most = Math.max(most, t.getAsJsonObject().get("count").getAsInt());
                mineCount = t.getAsJsonObject().get("name").getAsString().equals(mine.get("tag").getAsString()) ? t.getAsJsonObject().get("count").getAsInt() : mineCount;
            }
            popularToday += mineCount == most && Instant.ofEpochMilli(mine.get("time").getAsLong()).atZone(zone).toLocalDate().equals(today) ? 1 : 0;
        }
        if (popularToday > 0) {
            JsonObject details = new JsonObject();
            details.addProperty("popularTagsToday", popularToday);
            infeeds.add(infeed("POPULAR-TAGS-STREAK", details));
        }
        return infeeds;
    }

    /** What others did to a community entry of the user: poll votes, up/down votes and comments. */
    private List<JsonObject> entryEngagements(JsonObject entry, String userName) {
        List<JsonObject> list = new ArrayList<>();
        String type = entry.get("type").getAsString();
        long time = entry.get("postTime").getAsLong();
        JsonObject pollVoters = entry.has("pollVoters") ? entry.getAsJsonObject("pollVoters") : new JsonObject();
        if (pollVoters.size() > 0) {
            int total = 0;
            for (Map.Entry<String, JsonElement> votes : entry.getAsJsonObject("pollVotes").entrySet()) {
                total += votes.getValue().getAsInt();
            }
            JsonObject details = entryDetails(entry);
            details.add("pollID", entry.get("id"));
            details.add("options", entry.get("options"));
            details.addProperty("totalVotes", total);
            list.add(engagement("POLL-VOTES", time, details));
        }
        JsonObject voters = entry.has("voters") ? entry.getAsJsonObject("voters") : new JsonObject();
        if (voters.size() > 0) {
            String last = null;
            for (String voter : voters.keySet()) {
                last = voter;
            }
            JsonObject details = entryDetails(entry);
            details.add("upvotes", entry.get("upVotes"));
            details.add("downvotes", entry.get("downVotes"));
            details.add("firstUser", identity(networkOf(last), last));
            list.add(engagement("UGC-ENTRY-VOTES", time, details));
        }
        List<JsonObject> discussion = new ArrayList<>();
        for (JsonObject comment : server.comments) {
            if (type.equals(comment.has("type") ? comment.get("type").getAsString() : null) && comment.get("itemID").equals(entry.get("id"))
                    && !comment.get("authorNetworkID").getAsString().equals(userName)) {
                discussion.add(comment);
            }
        }
        if (!discussion.isEmpty()) {
            JsonObject last = discussion.get(discussion.size() - 1);
            JsonObject details = entryDetails(entry);
            details.add("commentId", last.get("id"));
            details.addProperty("numReplies", discussion.size());
            details.add("firstUser", identity(last.get("authorNetwork").getAsString(), last.get("authorNetworkID").getAsString()));
            list.add(engagement("UGC-ENTRY-DISCUSSION", last.get("time").getAsLong(), details));
        }
        return list;
    }

    private static JsonObject entryDetails(JsonObject entry) {
        JsonObject details = new JsonObject();
        details.add("objectType", entry.get("type"));
        details.add("objectID", entry.get("id"));
        details.add("headline", entry.has("title") ? entry.get("title") : entry.get("body"));
        return details;
    }

    private static JsonObject infeed(String type, JsonObject details) {
        JsonObject infeed = new JsonObject();
        infeed.addProperty("infeedType", type);
        infeed.add("details", details);
        return infeed;
    }

    private static JsonObject engagement(String type, long time, JsonObject details) {
        JsonObject engagement = new JsonObject();
        engagement.addProperty("engagementType", type);
        engagement.addProperty("time", time);
        engagement.add("details", details);
        return engagement;
    }

    /** What a comment's engagements say of it: the comment, where it is and its headline. */
    private JsonObject commentDetails(JsonObject comment) {
        JsonObject details = new JsonObject();
        long itemId = comment.get("itemID").getAsLong();
        details.add("commentId", comment.get("id"));
        details.addProperty("itemId", itemId);
        details.addProperty("commentType", comment.has("type") ? comment.get("type").getAsString() : "article");
        JsonObject headline = comment.has("type") ? server.area(CommunityArea.class).entries.get(itemId) : server.area(ItemArea.class).item(itemId);
        details.add("headline", headline == null ? null : headline.has("title") ? headline.get("title") : headline.get("body"));
        return details;
    }

    private JsonObject identity(String networkName, String userName) {
        JsonObject user = new JsonObject();
        user.addProperty("displayName", displayNameOf(userName));
        user.addProperty("networkName", networkName);
        user.addProperty("networkUserId", userName);
        return user;
    }

    /** A user's display name: the one their record holds, else the one of their newest comment, else the user name. */
    String displayNameOf(String userName) {
        for (JsonObject user : server.users.values()) {
            if (user.get("userName").getAsString().equals(userName) && user.has("displayName")) {
                return user.get("displayName").getAsString();
            }
        }
        String name = userName;
        long newest = Long.MIN_VALUE;
        for (JsonObject comment : server.comments) {
            if (comment.get("authorNetworkID").getAsString().equals(userName) && comment.get("time").getAsLong() > newest) {
                newest = comment.get("time").getAsLong();
                name = comment.get("displayName").getAsString();
            }
        }
        return name;
    }

    /** The network of a user's identity. */
    private String networkOf(String userName) {
        for (JsonObject user : server.users.values()) {
            if (user.get("userName").getAsString().equals(userName)) {
                return user.get("networkName").getAsString();
            }
        }
        return null;
    }

    /** The votes others gave a comment, in the order given, each {userName, networkName, up}. */
    private List<JsonObject> votesOn(JsonObject comment) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> vote : server.area(CommentArea.class).votes.getOrDefault(comment.get("id").getAsLong(), new HashMap<>()).entrySet()) {
            JsonObject v = new JsonObject();
            v.addProperty("userName", vote.getKey());
            v.addProperty("networkName", networkOf(vote.getKey()));
            v.addProperty("up", vote.getValue());
            list.add(v);
        }
        return list;
    }

    /** The user's tag votes, oldest first, each {itemID, tag, time}. */
    private List<JsonObject> tagVotesBy(String userName) {
        ItemArea items = server.area(ItemArea.class);
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<Long, String> vote : items.tagVotes.getOrDefault(userName, new HashMap<>()).entrySet()) {
            JsonObject v = new JsonObject();
            v.addProperty("itemID", vote.getKey());
            v.addProperty("tag", vote.getValue());
            v.addProperty("time", items.tagVoteTimes.get(userName).get(vote.getKey()));
            list.add(v);
        }
        list.sort(Comparator.comparingLong(v -> v.get("time").getAsLong()));
        return list;
    }

    /** Every tag vote on an item, each {itemID, tag, time}. */
    private List<JsonObject> tagVotesOn(long itemId) {
        List<JsonObject> list = new ArrayList<>();
        for (String userName : server.area(ItemArea.class).tagVotes.keySet()) {
            for (JsonObject vote : tagVotesBy(userName)) {
                if (vote.get("itemID").getAsLong() == itemId) {
                    list.add(vote);
                }
            }
        }
        return list;
    }

    /** The items the user read, oldest first, each {itemID, time}. */
    private List<JsonObject> readsBy(String userName) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject read : server.area(ItemArea.class).reads.getOrDefault(userName, new ArrayList<>())) {
            if (read.has("itemID")) {
                list.add(read);
            }
        }
        return list;
    }

    /** The user's tagline, of at most 100 characters. */
    private Object updateTagline(JsonObject request, HttpExchange ex) throws IOException {
        if (server.user(request) == null) {
            ContentServer.send(ex, 403, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            return ContentServer.HANDLED;
        }
        String tagline = request.has("tagline") ? request.get("tagline").getAsString() : "";
        if (tagline.isEmpty() || tagline.length() > 100) {
            ContentServer.send(ex, 400, "application/json", "{\"success\":false,\"error\":\"Tagline too long\"}".getBytes(StandardCharsets.UTF_8));
            return ContentServer.HANDLED;
        }
        taglines.put(request.get("userName").getAsString(), tagline);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /** The clusters marked for notifications, newest first, in the feed's shape. */
    private JsonObject notificationNews(int offset, int length) {
        List<JsonObject> marked = new ArrayList<>();
        for (JsonObject c : server.clusters) {
            if (notificationClusters.contains(c.get("clusterID"))) {
                marked.add(c);
            }
        }
        marked.sort(Comparator.comparingLong(c -> -ContentServer.newest(c)));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(marked.size(), offset + length); i++) {
            page.add(server.toCluster(marked.get(i)));
        }
        JsonObject result = new JsonObject();
        result.add("clusters", page);
        result.addProperty("maxResults", marked.size());
        return result;
    }

    /** Whom the user follows, or who follows the user. */
    private JsonObject followList(String which, String userName) {
        boolean following = which.equals("following");
        JsonArray list = new JsonArray();
        for (JsonObject f : follows) {
            if (f.getAsJsonObject(following ? "from" : "to").get("userName").getAsString().equals(userName)) {
                list.add(f.get(following ? "to" : "from"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add(which, list);
        return answer;
    }

    /** The user (from, with its serverKey) follows or stops following another user (to). */
    private Object follow(JsonObject request, boolean follow, HttpExchange ex) throws IOException {
        JsonObject from = request.getAsJsonObject("from");
        JsonObject to = request.getAsJsonObject("to");
        if (server.user(from) == null) {
            ContentServer.send(ex, 403, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            return ContentServer.HANDLED;
        }
        follows.removeIf(f -> f.getAsJsonObject("from").get("userName").equals(from.get("userName"))
                && f.getAsJsonObject("to").get("userName").equals(to.get("userName")));
        if (follow) {
            JsonObject f = new JsonObject();
            f.add("from", followIdentity(from.get("networkName").getAsString(), from.get("userName").getAsString()));
            f.add("to", followIdentity(to.get("networkName").getAsString(), to.get("userName").getAsString()));
            follows.add(f);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private JsonObject followIdentity(String networkName, String userName) {
        JsonObject identity = new JsonObject();
        identity.addProperty("networkName", networkName);
        identity.addProperty("userName", userName);
        identity.addProperty("displayName", displayNameOf(userName));
        return identity;
    }
}
