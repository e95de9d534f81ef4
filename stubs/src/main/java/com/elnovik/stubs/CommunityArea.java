// Replacement of the community (soapbox) part of the app's server, the paths of the app's NetworkService under
// api7/community/: mailboxes and their feeds, posts, polls, questions and answers with their votes, poll votes and
// read tokens, reports, deletes, accepted answers and the answer bot. State in memory, seeded from the seed's
// "community" key; entry comments live in ContentServer's comments (type = the entry's named type).
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CommunityArea implements ContentServer.Area {

    private static final long HOUR = 3600000L;
    private static final String BOT = "Elnovik_AnswerBot";
    private static final Pattern FEED = Pattern.compile("api7/community/get_feed/(.+)\\.json");
    private static final Pattern GET = Pattern.compile("api7/community/get_(post|question|poll_result)/(\\d+)\\.json");
    private static final Pattern COMMENTS = Pattern.compile("api7/community/get_comments/(\\w+)/(\\d+)\\.json");
    private static final Pattern CREATE = Pattern.compile("api7/community/create_(poll|post|question)\\.json");
    private static final Pattern ANSWER = Pattern.compile("api7/community/answer_question/(\\d+)\\.json");
    private static final Pattern EDIT = Pattern.compile("api7/community/edit_(post|question|answer)/(\\d+)\\.json");
    private static final Pattern ACTION = Pattern.compile("api7/community/(up_vote|down_vote|delete|report)/(\\w+)/(\\d+)\\.json");
    private static final Pattern POLL_VOTE = Pattern.compile("api7/community/cast_poll_vote/(\\d+)\\.json");
    private static final Pattern ACCEPT = Pattern.compile("api7/community/accept_answer/(\\d+)/(\\d+)\\.json");
    private static final Pattern AUTO_ANSWER = Pattern.compile("api7/community/get_auto_answer/(\\d+)\\.json");
    private static final Pattern ENGAGED = Pattern.compile("api7/community/auto_answer_engaged/(\\d+)\\.json");
    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    private final ContentServer server;
    private final List<String> mailboxes = new ArrayList<>();
    private final Set<String> badWords = new HashSet<>();
    /**
     * Every entry by id: {id, type (post, poll, question, answer), mailbox, title, body, options, expiresAt (polls),
     * questionID (answers), acceptedAnswer (questions), authorNetworkID, authorNetwork, displayName, postTime,
     * updateTime, upVotes, downVotes, voters {userName: up/down}, pollVotes {option: count}, pollVoters {userName: option},
     * readTokens [], reports [], deleted, isVisible and engaged (the bot's answers)}.
     */
    final Map<Long, JsonObject> entries = new LinkedHashMap<>();

    CommunityArea(ContentServer server, JsonObject seed) {
        this.server = server;
        JsonObject community = seed.getAsJsonObject("community");
        long now = System.currentTimeMillis();
        for (JsonElement m : community.getAsJsonArray("mailboxes")) {
            mailboxes.add(m.getAsString());
        }
        for (JsonElement w : seed.getAsJsonArray("badWords")) {
            badWords.add(w.getAsString());
        }
        for (JsonElement e : community.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            entry.addProperty("postTime", now - entry.remove("ageHours").getAsLong() * HOUR);
            entry.add("updateTime", entry.get("postTime"));
            if (entry.has("expiresInHours")) {
                entry.addProperty("expiresAt", now + entry.remove("expiresInHours").getAsLong() * HOUR);
            }
            entry.addProperty("isVisible", true);
            entries.put(entry.get("id").getAsLong(), entry);
        }
        for (JsonElement c : community.getAsJsonArray("comments")) {
            JsonObject comment = c.getAsJsonObject();
            comment.addProperty("time", now - comment.remove("ageHours").getAsLong() * HOUR);
            server.comments.add(comment);
        }
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        if (!api.startsWith("api7/community/")) {
            return null;
        }
        Matcher m;
        if (api.equals("api7/community/get_mailboxes.json")) {
            return mailboxes;
        } else if ((m = FEED.matcher(api)).matches()) {
            return feed(ContentServer.decode(m.group(1)), ex);
        } else if (api.equals("api7/community/get_user_content.json")) {
            return userContent(request(ex), ex);
        } else if ((m = GET.matcher(api)).matches()) {
            JsonObject entry = live(Long.parseLong(m.group(2)), m.group(1).equals("poll_result") ? "poll" : m.group(1));
            if (m.group(1).equals("post")) {
                return postResponse(entry, entry == null ? "Post not found" : null, ex);
            } else if (m.group(1).equals("question")) {
                return entry == null ? null : questionResponse(entry, ex);
            }
            return entry == null ? null : pollResult(entry, query.get("readToken"), ex);
        } else if ((m = COMMENTS.matcher(api)).matches()) {
            return comments(m.group(1), Long.parseLong(m.group(2)));
        } else if ((m = CREATE.matcher(api)).matches()) {
            return create(m.group(1), request(ex), ex);
        } else if ((m = ANSWER.matcher(api)).matches()) {
            return answerQuestion(Long.parseLong(m.group(1)), request(ex), ex);
        } else if ((m = EDIT.matcher(api)).matches()) {
            return edit(m.group(1), Long.parseLong(m.group(2)), request(ex), ex);
        } else if ((m = ACTION.matcher(api)).matches()) {
            return action(m.group(1), live(Long.parseLong(m.group(3)), m.group(2)), request(ex));
        } else if ((m = POLL_VOTE.matcher(api)).matches()) {
            return pollVote(live(Long.parseLong(m.group(1)), "poll"), request(ex), ex);
        } else if ((m = ACCEPT.matcher(api)).matches()) {
            return accept(live(Long.parseLong(m.group(1)), "question"), live(Long.parseLong(m.group(2)), "answer"), request(ex));
        } else if ((m = AUTO_ANSWER.matcher(api)).matches()) {
            JsonObject question = live(Long.parseLong(m.group(1)), "question");
            return question == null ? null : autoAnswer(question, ex);
        } else if ((m = ENGAGED.matcher(api)).matches()) {
            return engaged(live(Long.parseLong(m.group(1)), "answer"), request(ex));
        }
        return null;
    }

    private static JsonObject request(HttpExchange ex) throws IOException {
        return JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject();
    }

    /** The entry of this id and type, unless deleted. */
    private JsonObject live(long id, String type) {
        JsonObject entry = entries.get(id);
        return entry != null && entry.get("type").getAsString().equals(type) && !entry.has("deleted") ? entry : null;
    }

    /** A mailbox's posts, polls and questions, newest first. */
    private JsonArray feed(String mailbox, HttpExchange ex) {
        if (!mailboxes.contains(mailbox)) {
            return null;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject entry : entries.values()) {
            if (!entry.has("deleted") && mailbox.equals(entry.has("mailbox") ? entry.get("mailbox").getAsString() : null)) {
                list.add(entry);
            }
        }
        return toEntries(list, ex);
    }

    /** The posts, polls and questions of the user the request names (the profile's posts), newest first. */
    private JsonArray userContent(JsonObject request, HttpExchange ex) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject entry : entries.values()) {
            if (!entry.has("deleted") && !entry.get("type").getAsString().equals("answer")
                    && entry.get("authorNetworkID").equals(request.get("userName")) && entry.get("authorNetwork").equals(request.get("networkName"))) {
                list.add(entry);
            }
        }
        return toEntries(list, ex);
    }

    private JsonArray toEntries(List<JsonObject> list, HttpExchange ex) {
        list.sort(Comparator.comparingLong(e -> -e.get("postTime").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject entry : list) {
            out.add(toEntry(entry, ex));
        }
        return out;
    }

    /** An entry as the client reads it (the app's SoapboxEntry shapes), its counts computed. */
    private JsonObject toEntry(JsonObject entry, HttpExchange ex) {
        String type = entry.get("type").getAsString();
        long id = entry.get("id").getAsLong();
        JsonObject out = new JsonObject();
        out.addProperty(type.equals("answer") ? "answerID" : type + "ID", id);
        for (String field : new String[]{"mailbox", "title", "options", "questionID", "postTime", "updateTime",
                "upVotes", "downVotes", "authorNetworkID", "authorNetwork", "displayName"}) {
            if (entry.has(field)) {
                out.add(field, entry.get(field));
            }
        }
        if (entry.has("body")) {
            out.add(type.equals("answer") ? "body" : "previewText", entry.get("body"));
            if (type.equals("question")) {
                out.add("body", entry.get("body"));
            }
            JsonObject extras = openGraph(entry.get("body").getAsString(), ex);
            if (extras != null) {
                out.add("extras", extras);
            }
        }
        Set<String> commentators = new HashSet<>();
        int count = 0;
        for (JsonObject comment : server.comments) {
            if (comment.has("type") && comment.get("type").getAsString().equals(type) && comment.get("itemID").getAsLong() == id) {
                count++;
                commentators.add(comment.get("authorNetworkID").getAsString());
            }
        }
        out.addProperty("commentsCount", count);
        out.addProperty("commentatorsCount", commentators.size());
        if (type.equals("poll")) {
            long left = (entry.get("expiresAt").getAsLong() - System.currentTimeMillis()) / 1000;
            out.addProperty("expirationDate", Math.max(left, 0));
            int total = 0;
            for (Map.Entry<String, JsonElement> votes : entry.getAsJsonObject("pollVotes").entrySet()) {
                total += votes.getValue().getAsInt();
            }
            out.addProperty("totalVotes", total);
        } else if (type.equals("question")) {
            List<JsonObject> answers = answersOf(entry);
            out.addProperty("answers", answers.size());
            if (entry.has("acceptedAnswer")) {
                for (JsonObject answer : answers) {
                    if (answer.get("id").equals(entry.get("acceptedAnswer"))) {
                        out.add("acceptedAnswer", toAnswer(answer, entry, ex));
                    }
                }
            }
        } else if (type.equals("answer")) {
            out.add("isVisible", entry.get("isVisible"));
            out.addProperty("isAccepted", entry.get("id").equals(entries.get(entry.get("questionID").getAsLong()).get("acceptedAnswer")));
        }
        return out;
    }

    private JsonObject toAnswer(JsonObject answer, JsonObject question, HttpExchange ex) {
        JsonObject out = toEntry(answer, ex);
        out.add("mailbox", question.get("mailbox"));
        return out;
    }

    /** A post's link to one of the server's articles gives the post that article's OpenGraph card. */
    private JsonObject openGraph(String body, HttpExchange ex) {
        Matcher link = LINK.matcher(body);
        while (link.find()) {
            for (JsonObject cluster : server.clusters) {
                for (JsonElement i : cluster.getAsJsonArray("relatedItems")) {
                    JsonObject item = i.getAsJsonObject();
                    if (item.get("uri").getAsString().equals(link.group())) {
                        JsonObject og = new JsonObject();
                        og.add("og:title", item.get("title"));
                        og.addProperty("og:type", "article");
                        og.add("og:url", item.get("uri"));
                        og.add("og:description", item.get("previewText"));
                        og.add("og:site_name", item.get("associatedSource"));
                        if (item.has("moreImageNames") && item.getAsJsonArray("moreImageNames").size() > 0) {
                            og.addProperty("og:image", "http://" + ex.getRequestHeaders().getFirst("Host") + "/static/wimg/"
                                    + item.getAsJsonArray("moreImageNames").get(0).getAsString());
                        }
                        return og;
                    }
                }
            }
        }
        return null;
    }

    /** A question's answers that are shown to all: not deleted, and the bot's only once its asker kept them. */
    private List<JsonObject> answersOf(JsonObject question) {
        List<JsonObject> answers = new ArrayList<>();
        for (JsonObject entry : entries.values()) {
            if (entry.get("type").getAsString().equals("answer") && entry.get("questionID").equals(question.get("id"))
                    && !entry.has("deleted") && entry.get("isVisible").getAsBoolean()) {
                answers.add(entry);
            }
        }
        return answers;
    }

    private JsonObject postResponse(JsonObject post, String error, HttpExchange ex) {
        JsonObject out = new JsonObject();
        out.addProperty("success", error == null);
        if (error != null) {
            out.addProperty("error", error);
        } else {
            out.add("post", toEntry(post, ex));
        }
        return out;
    }

    /** The question and its answers, newest first. */
    private JsonObject questionResponse(JsonObject question, HttpExchange ex) {
        JsonObject out = new JsonObject();
        out.add("question", toEntry(question, ex));
        JsonArray answers = new JsonArray();
        for (JsonObject answer : answersOf(question)) {
            answers.add(toAnswer(answer, question, ex));
        }
        out.add("answers", answers);
        return out;
    }

    /** The poll, with its votes once it expired or for a read token its poll vote gave. */
    private JsonObject pollResult(JsonObject poll, String readToken, HttpExchange ex) {
        JsonObject out = new JsonObject();
        out.add("poll", toEntry(poll, ex));
        boolean expired = poll.get("expiresAt").getAsLong() <= System.currentTimeMillis();
        boolean voted = false;
        for (JsonElement token : poll.has("readTokens") ? poll.getAsJsonArray("readTokens") : new JsonArray()) {
            voted |= token.getAsString().equals(readToken);
        }
        if (expired || voted) {
            out.add("votes", poll.getAsJsonObject("pollVotes").deepCopy());
        } else {
            out.addProperty("error", "Poll is still open for votes");
        }
        return out;
    }

    /** An entry's comments, each with its replies. */
    private JsonObject comments(String type, long id) {
        JsonArray list = new JsonArray();
        for (JsonObject comment : server.comments) {
            if (comment.has("type") && comment.get("type").getAsString().equals(type) && comment.get("itemID").getAsLong() == id
                    && !comment.has("parentId")) {
                list.add(server.withReplies(comment, null));
            }
        }
        JsonObject out = new JsonObject();
        out.add("comments", list);
        return out;
    }

    private static JsonObject error(String error) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("error", error);
        return out;
    }

    private boolean hasBadWord(JsonElement text) {
        if (text == null || text.isJsonNull()) {
            return false;
        }
        for (String word : text.getAsString().toLowerCase().split("\\W+")) {
            if (badWords.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** The bad-word error of a title, body or poll options, or null. */
    private String badWordsIn(JsonObject fields) {
        if (hasBadWord(fields.get("title"))) {
            return "Title contains bad words";
        } else if (hasBadWord(fields.get("body")) || hasBadWord(fields.get("answer"))) {
            return "Body contains bad words";
        } else if (fields.has("options")) {
            for (JsonElement option : fields.getAsJsonArray("options")) {
                if (hasBadWord(option)) {
                    return "One of the options contains bad words";
                }
            }
        }
        return null;
    }

    private long nextId() {
        long id = 900000;
        for (long used : entries.keySet()) {
            id = Math.max(id, used + 1);
        }
        return id;
    }

    private JsonObject newEntry(String type, JsonObject author) {
        long now = System.currentTimeMillis();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId());
        entry.addProperty("type", type);
        entry.add("authorNetworkID", author.get("userName"));
        entry.add("authorNetwork", author.get("networkName"));
        entry.add("displayName", author.has("displayName") ? author.get("displayName") : author.get("userName"));
        entry.addProperty("postTime", now);
        entry.addProperty("updateTime", now);
        entry.addProperty("upVotes", 0);
        entry.addProperty("downVotes", 0);
        entry.addProperty("isVisible", true);
        entries.put(entry.get("id").getAsLong(), entry);
        return entry;
    }

    /** Creates a poll (its length in ms in expirationDate), a post or a question in the request's mailbox. */
    private JsonObject create(String type, JsonObject request, HttpExchange ex) {
        JsonObject author = server.user(request.getAsJsonObject("author"));
        JsonObject fields = request.getAsJsonObject(type);
        if (author == null) {
            return error("Unknown user");
        }
        String badWords = badWordsIn(fields);
        if (badWords != null) {
            return error(badWords);
        }
        String mailbox = request.has("mailbox") ? request.get("mailbox").getAsString() : "";
        JsonObject entry = newEntry(type, author);
        entry.addProperty("mailbox", mailboxes.contains(mailbox) ? mailbox : mailboxes.get(0));
        entry.add("title", fields.get("title"));
        if (type.equals("poll")) {
            entry.add("options", fields.get("options"));
            entry.addProperty("expiresAt", System.currentTimeMillis() + fields.get("expirationDate").getAsLong());
            JsonObject votes = new JsonObject();
            for (JsonElement option : fields.getAsJsonArray("options")) {
                votes.addProperty(option.getAsString(), 0);
            }
            entry.add("pollVotes", votes);
            JsonObject out = new JsonObject();
            out.add("poll", toEntry(entry, ex));
            return out;
        }
        entry.add("body", fields.get("body"));
        return type.equals("post") ? postResponse(entry, null, ex) : questionResponse(entry, ex);
    }

    private JsonObject answerQuestion(long questionId, JsonObject request, HttpExchange ex) {
        JsonObject question = live(questionId, "question");
        JsonObject author = server.user(request.getAsJsonObject("author"));
        if (question == null || author == null) {
            return error(question == null ? "Question not found" : "Unknown user");
        }
        String badWords = badWordsIn(request);
        if (badWords != null) {
            return error(badWords);
        }
        JsonObject answer = newEntry("answer", author);
        answer.addProperty("questionID", questionId);
        answer.add("body", request.get("answer"));
        return questionResponse(question, ex);
    }

    /** A new title and body for a post or question, or a new body for an answer, by its author only. */
    private JsonObject edit(String type, long id, JsonObject request, HttpExchange ex) {
        JsonObject entry = live(id, type);
        JsonObject author = server.user(request.getAsJsonObject("author"));
        JsonObject fields = type.equals("answer") ? request : request.getAsJsonObject(type);
        if (entry == null || author == null || !isAuthor(author, entry)) {
            return error(entry == null ? "Entry not found" : "Only the author can edit this entry");
        }
        String badWords = badWordsIn(fields);
        if (badWords != null) {
            return error(badWords);
        }
        if (type.equals("answer")) {
            entry.add("body", fields.get("answer"));
        } else {
            entry.add("title", fields.get("title"));
            entry.add("body", fields.get("body"));
        }
        entry.addProperty("updateTime", System.currentTimeMillis());
        if (type.equals("post")) {
            return postResponse(entry, null, ex);
        }
        return questionResponse(type.equals("answer") ? entries.get(entry.get("questionID").getAsLong()) : entry, ex);
    }

    private static boolean isAuthor(JsonObject user, JsonObject entry) {
        return user.get("userName").equals(entry.get("authorNetworkID")) && user.get("networkName").equals(entry.get("authorNetwork"));
    }

    /** Up/down vote (once per user), delete (by the author) or report an entry. */
    private JsonObject action(String action, JsonObject entry, JsonObject request) {
        JsonObject user = server.user(request);
        if (entry == null || user == null) {
            return error(entry == null ? "Entry not found" : "Unknown user");
        }
        String userName = user.get("userName").getAsString();
        if (action.equals("delete")) {
            if (!isAuthor(user, entry)) {
                return error("Only the author can delete this entry");
            }
            entry.addProperty("deleted", true);
        } else if (action.equals("report")) {
            if (!entry.has("reports")) {
                entry.add("reports", new JsonArray());
            }
            entry.getAsJsonArray("reports").add(userName);
        } else {
            if (!entry.has("voters")) {
                entry.add("voters", new JsonObject());
            }
            if (entry.getAsJsonObject("voters").has(userName)) {
                return error("Can't vote twice");
            }
            boolean up = action.equals("up_vote");
            entry.getAsJsonObject("voters").addProperty(userName, up ? "up" : "down");
            String field = up ? "upVotes" : "downVotes";
            entry.addProperty(field, entry.get(field).getAsInt() + 1);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("upVotes", entry.get("upVotes"));
        out.add("downVotes", entry.get("downVotes"));
        return out;
    }

    /** A user's one vote in an open poll; answers the read token that shows the poll's results to them. */
    private JsonObject pollVote(JsonObject poll, JsonObject request, HttpExchange ex) {
        JsonObject user = server.user(request);
        if (poll == null || user == null) {
            return error(poll == null ? "Poll not found" : "Unknown user");
        }
        String option = request.get("option").getAsString();
        if (poll.get("expiresAt").getAsLong() <= System.currentTimeMillis()) {
            return error("Poll is closed for votes");
        } else if (!poll.getAsJsonObject("pollVotes").has(option)) {
            return error("No such option");
        }
        if (!poll.has("pollVoters")) {
            poll.add("pollVoters", new JsonObject());
            poll.add("readTokens", new JsonArray());
        }
        String userName = user.get("userName").getAsString();
        if (poll.getAsJsonObject("pollVoters").has(userName)) {
            return error("Can't vote twice");
        }
        poll.getAsJsonObject("pollVoters").addProperty(userName, option);
        JsonObject votes = poll.getAsJsonObject("pollVotes");
        votes.addProperty(option, votes.get(option).getAsInt() + 1);
        String readToken = UUID.randomUUID().toString();
        poll.getAsJsonArray("readTokens").add(readToken);
        JsonObject result = new JsonObject();
        result.addProperty("readToken", readToken);
        JsonObject out = new JsonObject();
        out.add("poll", toEntry(poll, ex));
        out.getAsJsonObject("poll").add("pollResult", result);
        return out;
    }

    /** The question's author marks one of its answers as the accepted one. */
    private JsonObject accept(JsonObject question, JsonObject answer, JsonObject request) {
        JsonObject user = server.user(request);
        if (question == null || answer == null || !answer.get("questionID").equals(question.get("id"))) {
            return error("Answer not found");
        } else if (user == null || !isAuthor(user, question)) {
            return error("Only the question's author can accept an answer");
        }
        question.add("acceptedAnswer", answer.get("id"));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return out;
    }

    /**
     * The answer bot: for a question, the best answer (accepted, else most up-voted) of the other question that shares
     * the most words of four letters or more with it, given as the bot's answer (shown once the asker keeps it); an
     * empty answer when no question shares a word.
     */
    private JsonObject autoAnswer(JsonObject question, HttpExchange ex) {
        for (JsonObject entry : entries.values()) {
            if (entry.get("type").getAsString().equals("answer") && entry.get("questionID").equals(question.get("id"))
                    && BOT.equals(entry.get("authorNetworkID").getAsString())) {
                return entry.has("deleted") ? new JsonObject() : toAnswer(entry, question, ex);
            }
        }
        Set<String> words = words(question);
        JsonObject best = null;
        int bestShared = 0;
        for (JsonObject other : entries.values()) {
            if (other == question || !other.get("type").getAsString().equals("question") || other.has("deleted") || answersOf(other).isEmpty()) {
                continue;
            }
            Set<String> shared = words(other);
            shared.retainAll(words);
            if (shared.size() > bestShared) {
                bestShared = shared.size();
                best = other;
            }
        }
        if (best == null) {
            return new JsonObject();
        }
        JsonObject source = null;
        for (JsonObject answer : answersOf(best)) {
            if (source == null || answer.get("id").equals(best.get("acceptedAnswer"))
                    || (!source.get("id").equals(best.get("acceptedAnswer")) && answer.get("upVotes").getAsInt() > source.get("upVotes").getAsInt())) {
                source = answer;
            }
        }
        JsonObject bot = new JsonObject();
        bot.addProperty("userName", BOT);
        bot.addProperty("networkName", "Elnovik");
        bot.addProperty("displayName", "ElnoVik answer bot");
        JsonObject answer = newEntry("answer", bot);
        answer.add("questionID", question.get("id"));
        answer.add("body", source.get("body"));
        answer.addProperty("isVisible", false);
        return toAnswer(answer, question, ex);
    }

    private static Set<String> words(JsonObject entry) {
        Set<String> words = new HashSet<>();
        for (String word : (entry.get("title").getAsString() + " " + entry.get("body").getAsString()).toLowerCase().split("\\W+")) {
            if (word.length() >= 4) {
                words.add(word);
            }
        }
        return words;
    }

    /** The asker keeps the bot's answer (shown to all from then on) or dismisses it. */
    private JsonObject engaged(JsonObject answer, JsonObject request) {
        JsonObject user = server.user(request);
        if (answer == null || !BOT.equals(answer.get("authorNetworkID").getAsString())) {
            return error("Answer not found");
        } else if (user == null || !isAuthor(user, entries.get(answer.get("questionID").getAsLong()))) {
            return error("Only the question's author can engage with the bot's answer");
        }
        boolean accepted = request.get("accepted").getAsBoolean();
        answer.addProperty("engaged", accepted ? "yes" : "no");
        if (accepted) {
            answer.addProperty("isVisible", true);
        } else {
            answer.addProperty("deleted", true);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return out;
    }
}
