/*
 * Plays a second account against the local content server. The constructor logs in with a network
 * token and keeps the returned user name and server key. Every later action posts a JSON body
 * built from identity() plus its own fields. post() is the single transport, so all calls share
 * its error rule and JSON parsing.
 */
package com.elnovik;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Another user of the server replacement, making the requests its own app would make. */
class OtherUser {

    /**
     * Plain HTTP on a fixed local port; every path is appended to this prefix.
     */
    private static final String CONTENT = "http://127.0.0.1:8089/content/";

    final String networkName;
    final String userName;
    final String serverKey;

    /** Signs in with a social network's token. */
    OtherUser(String networkName, String token) throws IOException {
        JsonObject login = new JsonObject();
        login.addProperty("networkName", networkName);
        login.addProperty("accessToken", token);
        login.addProperty("accessSecret", "");
        // A reply lacking userName or serverKey makes get return null, and the getAsString below
        // then throws.
        JsonObject answer = post("api2/login_for_comments.json?auto_name=false", login);
        this.networkName = networkName;
        this.userName = answer.get("userName").getAsString();
        this.serverKey = answer.get("serverKey").getAsString();
    }

    /** Opens an article: the item-opened report. */
    void read(String uri) throws IOException {
        JsonObject body = identity();
        body.addProperty("uri", uri);
        post("api7/news/report_item_opened.do", body);
    }

    /** Tags an article. */
    void tag(long itemId, String tag) throws IOException {
        JsonObject body = identity();
        body.addProperty("tag", tag);
        body.addProperty("forArticle", itemId);
        post("api/post_tag.json", body);
    }

    /** Comments on an article; the comment's id. */
    long comment(long itemId, String body) throws IOException {
        JsonObject request = identity();
        request.addProperty("body", body);
        request.addProperty("forArticle", itemId);
        // The answer nests the new comment under comment; its id is what reply and upVote take.
        return post("api/post_comment.json", request).getAsJsonObject("comment").get("id").getAsLong();
    }

    /** Replies to a comment. */
    void reply(long commentId, String body) throws IOException {
        JsonObject request = identity();
        request.addProperty("body", body);
        // The comment id goes in the path, not the body.
        post("api/post_reply/" + commentId + ".json", request);
    }

    /** Up-votes a comment. */
    void upVote(long commentId) throws IOException {
        post("api/up_vote/" + commentId + ".json", identity());
    }

    /**
     * Builds a new object on each call, so a caller can add its own fields without changing
     * another request's body.
     */
    JsonObject identity() {
        JsonObject identity = new JsonObject();
        identity.addProperty("networkName", networkName);
        identity.addProperty("userName", userName);
        identity.addProperty("serverKey", serverKey);
        return identity;
    }

    static JsonObject post(String path, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONTENT + path).openConnection();
        // No Content-Type header is set; the body is the JSON text encoded as UTF-8.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request. Any status of 300 or more becomes an IOException
        // naming the path and code, so a refused action fails the test at the call.
        if (connection.getResponseCode() >= 300) {
            throw new IOException(path + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole reply is parsed as one JSON object; a reply that is not an object throws
            // from getAsJsonObject.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
