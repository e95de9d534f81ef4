/*
 * Renders grow items in a recycler list and also keeps its own list of added grow items, which it
 * splices into a feed list at computed positions. addGrowItem admits at most one item per type,
 * initializes it and re-spaces the flexible items. fillGrowItems strips earlier GrowItem entries
 * from the feed and reinserts the added ones at their feed positions. removeItemByType drops an
 * item and unregisters its class from GrowManager. The view type of each row comes from the item
 * itself, given the current list mode.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.ReadingStreakInFeed;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GrowItemDelegate implements AdapterDelegate {
    private final Context context;
    private final List<GrowItem> addedItems;
    private final LayoutInflater infalter;
    private final List<Integer> viewTypes;

    public GrowItemDelegate(Context context) {
        this.context = context;
        this.addedItems = new ArrayList<>();
        infalter = LayoutInflater.from(context);
        // Arrays.asList gives a fixed-size list, and getSupportedViewTypes hands out this same
        // instance, so callers cannot add or remove entries.
        viewTypes = Arrays.asList(Constants.ViewTypes.GPLUS, Constants.ViewTypes.GPLUS_COLLAPSED, Constants.ViewTypes.IN_FEED_GENERAL,
                Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK, Constants.ViewTypes.MASSIVE_INVITE_PROMOTER, Constants.ViewTypes.MASSIVE_INVITE_PROGRESS);
    }

    @Override
    public boolean isForViewType(Object items, int position) {
        // Only items that still report canBeShown are claimed, so an item that has become hidden
        // is left to other delegates.
        return items instanceof GrowItem && ((GrowItem) items).canBeShown();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Constants.ViewTypes.RATE_US) {
            return new RateUsItem.ViewHolder(infalter.inflate(R.layout.grow_item_2_actions, parent, false));
        } else if (viewType == Constants.ViewTypes.RATE_US_COLLAPSED) {
            return new RateUsItem.ViewHolder(infalter.inflate(R.layout.grow_item_2_actions_collapsed, parent, false));
        } else if (viewType == Constants.ViewTypes.GPLUS) {
            return new GPlusItem.ViewHolder(infalter.inflate(R.layout.grow_item_gplus, parent, false));
        } else if (viewType == Constants.ViewTypes.GPLUS_COLLAPSED) {
            return new GPlusItem.ViewHolder(infalter.inflate(R.layout.grow_item_gplus_collapsed, parent, false));
        } else if (viewType == Constants.ViewTypes.MASSIVE_INVITE_PROMOTER) {
            return new MassiveInvitePromoter.ViewHolder(infalter.inflate(R.layout.grow_item_massiveinvite_promoter, parent, false));
        } else if (viewType == Constants.ViewTypes.MASSIVE_INVITE_PROGRESS) {
            return new MassiveInviteProgress.ViewHolder(infalter.inflate(R.layout.grow_item_massive_invite_progress, parent, false));
        } else if (viewType == Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK) {
            return new ReadingStreakInFeed.ViewHolder(infalter.inflate(R.layout.list_infeed_reading_streak, parent, false));
        } else {
            // Every view type not matched above, IN_FEED_GENERAL included, gets the general
            // in-feed layout.
            return new InFeedItem.BaseInFeedViewHolder(infalter.inflate(R.layout.list_infeed_general, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(Object item, int position, RecyclerView.ViewHolder holder) {
        ((GrowItem) item).onBindViewHolder(context, holder, position);
    }

    @Override
    public int getViewType(Object items, int position) {
        // The list mode is read from the context on every call, so a mode change gives the item a
        // different view type on the next lookup.
        int listMode = UIUtils.getListMode(context);
        return ((GrowItem) items).getViewType(listMode);
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

    /**
     * Removes only the first item whose type matches and returns it, or returns null when none
     * matches. Feed positions of the remaining flexible items are not renumbered here.
     */
    public GrowItem removeItemByType(int type) {
        Iterator<GrowItem> iterator = addedItems.iterator();
        while (iterator.hasNext()) {
            GrowItem item = iterator.next();
            if (item.getType() == type) {
                LogUtils.LOGI("Adapter", " Removing GrowItem " + item);
                iterator.remove();
                GrowManager.removeItem(item.getClass());
                return item;
            }
        }
        return null;
    }

    public void addGrowItem(GrowItem growItem) {
        // only 1 per type.
        if (!hasGrowItemOfType(growItem.getType()) && growItem.canBeShown()) {
            LogUtils.LOGI("Adapter", " Adding GrowItem " + growItem);
            growItem.init(context);
            addedItems.add(growItem);
            // Renumbers the flexible items in insertion order: the first gets 5, the second 10,
            // the third 15. Items without a flexible position keep their own position and use up
            // no slot.
            int i = 1;
            for (GrowItem item : addedItems) {
                if (item.hasFlexiblePosition()) {
                    item.setFeedPosition(i * 5);
                    i++;
                }
            }
        }
    }

    public boolean hasGrowItemOfType(int type) {
        for (GrowItem item : addedItems) {
            if (item.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. Inserts run in addedItems
     * order, and each one shifts later entries. For example, in a feed of 8 with items at 5 and
     * 10, the first goes in at 5 (size becomes 9) and the second is skipped because 10 >= 9.
     */
    public void fillGrowItems(List<Object> items) {
        clearPreviousEntries(items);
        for (GrowItem item : addedItems) {
            if (item.getFeedPosition() < items.size()) {
                items.add(item.getFeedPosition(), item);
            }
        }
    }

    /**
     * Removes every GrowItem in place through the iterator, so the list passed in must support
     * removal.
     */
    public void clearPreviousEntries(List<Object> items) {
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof GrowItem) {
                iterator.remove();
            }
        }
    }
}
