package com.elnovik.grow;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides which grow items go into the feed and counts the app's sessions.
 */
public class GrowManager {

    private static final String KEY_SESSION_COUNT = "gm_session_count";
    private static final String KEY_COUNTED_SESSION = "gm_counted_session";

    // items the user removed from the feed: not offered again while the app runs
    private static final Set<Class<? extends GrowItem>> removedItems = new HashSet<>();

    /**
     * Number of foreground sessions SessionManager has recorded so far (it writes each foreground start);
     * before the first activity of a session starts, that is the number of earlier sessions.
     */
    public static int getSessionCount() {
        long lastForegroundStart = SharedPreference.readLong("lastforegroundstart", 0);
        int count = SharedPreference.readInteger(KEY_SESSION_COUNT, 0);
        // Counts at most one session per foreground start, because the start last counted is
        // stored. Repeated calls in one session return the same count, and two foreground starts
        // between calls add only 1.
        if (lastForegroundStart > 0 && lastForegroundStart != SharedPreference.readLong(KEY_COUNTED_SESSION, 0)) {
            count++;
            SharedPreference.writeLong(KEY_COUNTED_SESSION, lastForegroundStart);
            SharedPreference.writeInteger(KEY_SESSION_COUNT, count);
        }
        return count;
    }

    public static List<GrowItem> getGrowItems() {
        List<GrowItem> items = new ArrayList<>();
        addIfNotRemoved(items, new RateUsItem());
        addIfNotRemoved(items, new GPlusItem());
        addIfNotRemoved(items, new MassiveInvitePromoter());
        addIfNotRemoved(items, new MassiveInviteProgress(ElnoVikApplication.getinstance()));
        return items;
    }

    private static void addIfNotRemoved(List<GrowItem> items, GrowItem item) {
        // Keyed by class, so removing one card removes every instance of that class until the
        // process ends.
        if (!removedItems.contains(item.getClass())) {
            items.add(item);
        }
    }

    public static boolean canAddItem(InFeedItem item) {
        // A null item is not added. The removed check runs before canBeShown.
        return item != null && !removedItems.contains(item.getClass()) && item.canBeShown();
    }

    public static void removeItem(Class<? extends GrowItem> itemClass) {
        removedItems.add(itemClass);
    }
}
