/*
 * Sends named analytics events to Flurry, converting each list of EventParameter name/value pairs
 * to a String map and echoing the event to the log first. Helper methods build the parameters for
 * revenue, ad impression opportunities and time spent in the foreground. logOutOfSession wraps a
 * single event in its own Flurry session, for code that runs with no activity on screen. User id
 * and user properties are passed straight through to Flurry.
 */
package com.elnovik.grow;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Analytics facade over Flurry (FlurryAgent ignores calls until the Application has initialised it).
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    public static void log(String event, EventParameter... parameters) {
        // Arrays.toString uses EventParameter.toString, giving for example "Revenue [item=x,
        // value=y]".
        LogUtils.LOGI(TAG, event + " " + Arrays.toString(parameters));
        FlurryAgent.logEvent(event, toMap(parameters));
    }

    /**
     * Logs an event while no activity is shown (push, widget, share receiver): opens a session around it.
     */
    public static void logOutOfSession(String event, EventParameter... parameters) {
        ElnoVikApplication app = ElnoVikApplication.getinstance();
        // The session has to be started before log and ended after it so the event falls inside
        // it.
        FlurryAgent.onStartSession(app);
        log(event, parameters);
        FlurryAgent.onEndSession(app);
    }

    public static void logRevenue(String item, String value) {
        log("Revenue", EventParameter.from("item", item), EventParameter.from("value", value));
    }

    public static void sendAdImpressionOpportunityEvent(NativeAdItem item, String adType) {
        log("Ad impression opportunity",
                EventParameter.from("ad type", adType),
                EventParameter.from("position", item.getPosition()),
                EventParameter.from("filled", item.getAssignedAd() != null));
    }

    public static void onAppGoingToBackground() {
        long now = System.currentTimeMillis();
        // Falls back to now when no foreground start is stored, so the reported duration is 0
        // rather than seconds since the epoch. For example, a start 95 500 ms ago reports 95,
        // because integer division truncates.
        long start = SharedPreference.readLong("lastforegroundstart", now);
        log("App went to background", EventParameter.from("foreground seconds", (now - start) / 1000));
    }

    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    public static void setUserProperty(String name, String value) {
        FlurryAgent.UserProperties.set(name, value);
    }

    public static void setUserProperty(String name, boolean value) {
        // Booleans are sent as "true" or "false".
        setUserProperty(name, String.valueOf(value));
    }

    private static Map<String, String> toMap(EventParameter... parameters) {
        Map<String, String> map = new HashMap<>();
        // A null varargs array (an explicit null argument) yields an empty map; when a name is
        // repeated, the last value wins.
        if (parameters != null) {
            for (EventParameter parameter : parameters) {
                map.put(parameter.name, parameter.value);
            }
        }
        return map;
    }
}
