// Replacement of the recommended apps and, reached through the tests' proxy settings, of the Play Store's app
// pages: the page of each app the store has, with its icon where the app's scraper looks; an unknown package is not found.
package com.elnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class CrossPromoArea implements ContentServer.Area {

    private final JsonArray recommendedApps;
    private final JsonArray playStoreApps;

    CrossPromoArea(ContentServer server, JsonObject seed) {
        recommendedApps = seed.getAsJsonArray("recommendedApps");
        playStoreApps = seed.getAsJsonArray("playStoreApps");
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        if (api.equals("play.google.com/store/apps/details")) {
            String id = query.get("id");
            if (id == null || !playStoreApps.contains(new JsonPrimitive(id))) {
                return null;
            }
            String page = "<html><head><title>" + id + "</title></head><body><div class=\"details-info\">"
                    + "<div class=\"cover-container\"><img class=\"cover-image\" src=\"/icons/" + id + ".png\"></div>"
                    + "</div></body></html>";
            ContentServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return ContentServer.HANDLED;
        } else if (api.matches("config/[^/]+/recommendations\\.json")) {
            JsonArray apps = new JsonArray();
            for (JsonElement app : recommendedApps) {
                apps.add(app.deepCopy());
            }
            JsonObject answer = new JsonObject();
            answer.add("apps_v2", apps);
            return answer;
        }
        return null;
    }
}
