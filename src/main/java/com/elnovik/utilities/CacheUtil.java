/*
 * Decides when cached data should be refreshed by keeping a per-key timestamp in SharedPreference,
 * with a default window of Constants.HOUR_MILLIS.
 */
package com.elnovik.utilities;

public class CacheUtil {
    private static final long timerPeriod = Constants.HOUR_MILLIS;

    public static boolean isCacheExpired(final String key) {
        return isCacheExpired(key, timerPeriod);
    }

    public static boolean isCacheExpired(final String key, long timerPeriod) {

        boolean result;

        long time = SharedPreference.readLong(key, 0);

        // A stored 0 means no timestamp yet, or one cleared by unExpire; the current time is saved
        // and the cache counts as expired.
        if (0 == time) {
            SharedPreference.writeLong(key, System.currentTimeMillis());
            result = true;
        } else {
            long deltaTime = System.currentTimeMillis()
                    - SharedPreference.readLong(key, 0);
            // For example, a period of 3600000 and a delta of 3600001 gives -1, so the timestamp
            // resets and true is returned; a delta equal to the period still counts as fresh.
            if (timerPeriod - deltaTime < 0) {
                SharedPreference.writeLong(key, System.currentTimeMillis());
                result = true;
            } else
                result = false;
        }
        return result;
    }

    public static void forceExpiration(final String key) {
        SharedPreference.writeLong(key, System.currentTimeMillis());
    }

    public static void unExpire(String key) {
        SharedPreference.writeLong(key, 0);
    }
}
