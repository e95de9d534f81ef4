/*
 * Static wrapper over the app's default SharedPreferences: each typed read takes a default that is
 * returned when the key is absent, and each write is committed with apply(). String lists and the
 * per-source hit counters are stored as JSON strings through Gson. The preferences field is set
 * only by init, so every other method needs init to have run first. The hit counters are cached in
 * a static map, loaded on the first lookup or whenever initializeSourceHitCount is called again.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedPreference {

    /**
     * Null until init runs; every accessor below dereferences it.
     */
    private static SharedPreferences preferences;
    /**
     * Cache of the JSON map stored under "source_hit_count"; null means it has not been loaded
     * yet.
     */
    private static Map<String, Integer> sourceHitCount;

    /**
     * Called once by the Application before anything reads or writes a preference.
     */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String readString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void writeString(String key, String value) {
        // apply() updates the in-memory value at once and writes it to disk in the background, so
        // a read straight after this call already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int readInteger(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void writeInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static long readLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void writeLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static List<String> readStringList(String key) {
        String json = preferences.getString(key, null);
        // An absent key gives a new empty list rather than null.
        if (json == null) {
            return new ArrayList<>();
        }
        List<String> list = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
        // A stored JSON null decodes to null and is replaced by an empty list, so callers never
        // receive null; malformed JSON makes Gson throw instead.
        return list == null ? new ArrayList<String>() : list;
    }

    public static void writeStringList(String key, List<String> list) {
        // A null list is stored as the JSON text null, which readStringList turns back into an
        // empty list.
        preferences.edit().putString(key, new Gson().toJson(list)).apply();
    }

    public static void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Loads the per-source hit counters (stored as a JSON map under "source_hit_count").
     */
    public static void initializeSourceHitCount() {
        String json = preferences.getString("source_hit_count", null);
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a HashMap with
        // Integer values.
        Map<String, Integer> counts = json == null ? null : new Gson().fromJson(json, new TypeToken<HashMap<String, Integer>>() {
        }.getType());
        // Falling back to an empty map keeps later get calls from dereferencing null.
        sourceHitCount = counts == null ? new HashMap<String, Integer>() : counts;
    }

    public static Integer getHitSourcesCount(String source) {
        // Loaded once on first use; counts written to the preference afterwards are not seen until
        // initializeSourceHitCount runs again.
        if (sourceHitCount == null) {
            initializeSourceHitCount();
        }
        // Null, not zero, for a source that has no stored count.
        return sourceHitCount.get(source);
    }
}
