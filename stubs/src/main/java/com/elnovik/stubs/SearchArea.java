// Part of the server replacement (see ContentServer): the article search and the topic autocomplete of a
// subsystem, computed from its clusters and popular topics.
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SearchArea implements ContentServer.Area {

    private static final Pattern SEARCH = Pattern.compile("api3/([^/]+)/search/(.+)\\.json");
    private static final Pattern AUTOCOMPLETE = Pattern.compile("api4/([^/]+)/autocomplete/(.+)\\.json");
    private static final String NOT_A_WORD = "[^\\p{L}\\p{N}]+";

    private final ContentServer server;

    SearchArea(ContentServer server, JsonObject seed) {
        this.server = server;
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) {
        Matcher m;
        if ((m = SEARCH.matcher(api)).matches()) {
            return search(m.group(1), ContentServer.decode(m.group(2)));
        } else if ((m = AUTOCOMPLETE.matcher(api)).matches()) {
            return autocomplete(m.group(1), ContentServer.decode(m.group(2)));
        }
        return null;
    }

    /** The subsystem's clusters in which every word of the query is a word of an item's title or preview, most prominent first. */
    private JsonObject search(String subsystem, String text) {
        List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split(NOT_A_WORD));
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject c : server.clusters) {
            if (!c.get("subsystem").getAsString().equals(subsystem)) {
                continue;
            }
            List<String> clusterWords = new ArrayList<>();
            for (JsonElement item : c.getAsJsonArray("relatedItems")) {
                JsonObject it = item.getAsJsonObject();
                String itemText = it.get("title").getAsString() + " " + it.get("previewText").getAsString();
                clusterWords.addAll(Arrays.asList(itemText.toLowerCase(Locale.ROOT).split(NOT_A_WORD)));
            }
            if (clusterWords.containsAll(words)) {
                matched.add(c);
            }
        }
        matched.sort(Comparator.comparingDouble(c -> -c.get("prominence").getAsDouble()));
        JsonArray found = new JsonArray();
        for (JsonObject c : matched) {
            found.add(server.toCluster(c));
        }
        JsonObject result = new JsonObject();
        result.add("clusters", found);
        return result;
    }

    /** The subsystem's topics (popular ones, then those of its clusters) that start with the text, case-insensitive. */
    private JsonArray autocomplete(String subsystem, String text) {
        JsonArray topics = new JsonArray();
        for (JsonElement t : server.popularTopics.get(subsystem)) {
            topics.add(t);
        }
        for (JsonObject c : server.clusters) {
            for (JsonElement t : c.getAsJsonArray("topics")) {
                if (c.get("subsystem").getAsString().equals(subsystem) && !topics.contains(t)) {
                    topics.add(t);
                }
            }
        }
        JsonArray matched = new JsonArray();
        for (JsonElement t : topics) {
            if (t.getAsString().toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT))) {
                matched.add(t);
            }
        }
        return matched;
    }
}
