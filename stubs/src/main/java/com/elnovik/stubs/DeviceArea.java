// Part of the replacement of the app's server: the devices registered for push notifications. A registration keeps
// the device's FCM token, its subsystem, the identity it was sent with and its followed and blocked topics; it is
// known by the deviceHash the server gives it (its deletion forgets it).
package com.elnovik.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceArea implements ContentServer.Area {

    private static final Pattern REGISTER = Pattern.compile("api7/([^/]+)/register_android_device_token\\.do");
    private static final Pattern DELETE = Pattern.compile("api7/([^/]+)/delete_android_device_token\\.do");

    /** Each {deviceHash, deviceToken, subsystem, networkName, userName, topics, blockedTopics, timezone, locale}. */
    private final List<JsonObject> devices = new ArrayList<>();
    private final ContentServer server;
    private long lastHash;

    DeviceArea(ContentServer server, JsonObject seed) {
        this.server = server;
    }

    @Override
    public Object answer(String api, Map<String, String> query, HttpExchange ex) throws IOException {
        Matcher m;
        if ((m = REGISTER.matcher(api)).matches() && ex.getRequestMethod().equals("POST")) {
            return register(m.group(1), JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject());
        } else if ((m = DELETE.matcher(api)).matches()) {
            // POST from the comment settings, DELETE from a language change
            return forget(m.group(1), JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject());
        }
        return null;
    }

    /** Registers the device's token, or updates the registration of its hash (or token) in the subsystem. */
    private JsonObject register(String subsystem, JsonObject request) {
        String token = request.get("deviceToken").getAsString();
        JsonObject device = null;
        for (JsonObject d : devices) {
            boolean sameHash = request.has("deviceHash") && d.get("deviceHash").getAsLong() == request.get("deviceHash").getAsLong();
            if (d.get("subsystem").getAsString().equals(subsystem) && (sameHash || d.get("deviceToken").getAsString().equals(token))) {
                device = d;
            }
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("deviceHash", ++lastHash);
            device.addProperty("subsystem", subsystem);
            devices.add(device);
        }
        device.addProperty("deviceToken", token);
        for (String key : new String[]{"networkName", "userName", "topics", "blockedTopics", "timezone", "locale"}) {
            device.add(key, request.get(key));
        }
        JsonObject answer = new JsonObject();
        answer.add("deviceHash", device.get("deviceHash"));
        return answer;
    }

    /** Forgets the registration of this hash and token in the subsystem; 404 when there is none. */
    private JsonObject forget(String subsystem, JsonObject request) {
        for (JsonObject d : devices) {
            if (d.get("subsystem").getAsString().equals(subsystem) && d.get("deviceHash").getAsLong() == request.get("deviceHash").getAsLong()
                    && d.get("deviceToken").equals(request.get("deviceToken"))) {
                devices.remove(d);
                return new JsonObject();
            }
        }
        return null;
    }

    /** The registration of a device token, or null: what the server would push to. */
    public JsonObject device(String deviceToken) {
        synchronized (server) {
            for (JsonObject d : devices) {
                if (d.get("deviceToken").getAsString().equals(deviceToken)) {
                    return d.deepCopy();
                }
            }
            return null;
        }
    }
}
