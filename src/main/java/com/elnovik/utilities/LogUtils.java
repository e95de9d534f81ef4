/*
 * Thin wrappers over android.util.Log with optional String.format arguments.
 */
package com.elnovik.utilities;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "Elnovik";
    public static final String TAG_MONETIZATION = "Monetization";

    public static void LOGD(String message) {
        Log.d(TAG, message);
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Java picks LOGD(tag, message) for two Strings and the tag overload below for three or more
     * arguments, so this one runs only when the second argument is not a String.
     */
    public static void LOGD(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void LOGD(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGIP(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOG_MONETIZATION(String tag, String format, Object... args) {
        // With tag "Ads", format "loaded %d" and argument 3, logs "Ads: loaded 3" under the
        // Monetization tag.
        Log.i(TAG_MONETIZATION, tag + ": " + format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is returned untouched, so a lone % in a plain message is not
        // parsed.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
