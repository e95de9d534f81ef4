/*
 * Places native ads among comments and keeps them filled. getPositions counts root comments (those
 * without a parent) in the new models and stores where ads go, and missingAdsCount turns those
 * positions and the share of held ads already seen into a request size. Each comment bind calls
 * onCommentBind, which posts fillRunnable to the main thread once the bound position is more than
 * 7 away from the last one that triggered; the runnable asks both the adapter and the manager to
 * fill this consumer. onDestroy cancels pending posts before dropping ads and adapter.
 */
package com.elnovik.nfa;

import android.os.Handler;
import android.os.Looper;

import com.elnovik.model.Comment;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsAdConsumerV2 implements AdConsumerV2 {
    private static final String TAG = CommentsAdConsumerV2.class.getName();
    private static final int startFrom = 6;
    private static final int firstAdPosition = 6;
    private static final int frequency = 7;
    private static final int minimumCountForAds = 3;
    private final ArrayList<NativeAd> ads;
    private NativeAdsManager adsManager;
    private boolean isVisible;
    private List<Integer> positions;
    private AdAdapterV2 adapter;
    private Handler handler;
    private Runnable fillRunnable;
    /**
     * Bind position of the last triggered fill; starts at 0.
     */
    private int lastBindPosition;


    public CommentsAdConsumerV2(final NativeAdsManager adsManager) {
        ads = new ArrayList<>();
        this.adsManager = adsManager;
        handler = new Handler(Looper.getMainLooper());

        positions = new ArrayList<>();
        fillRunnable = new Runnable() {
            @Override
            public void run() {
                // Fills only while visible and while more than half the held ads have recorded an
                // impression.
                if (isActive() && getImpressionRate() > 0.5) {
                   adapter.fillConsumer(CommentsAdConsumerV2.this);
                    adsManager.fillConsumer(CommentsAdConsumerV2.this);
                }
            }
        };
    }

    @Override
    public void consume(List<NativeAd> nativeAds) {
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeAd ad = nativeAds.get(i);
            // Comment ads always use the collapsed layout, whatever the list mode.
            ad.setLayoutMode(Constants.MODE_COLLAPSED);
            ads.add(ad);
            String adNetworkName = ad.getNetwork() != null ? ad.getNetwork().getNetworkName() : "";
            LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  %s", getTag(), i, adNetworkName));
        }

        // The adapter is told once per batch, with the batch just received.
        if (adapter != null) {
            adapter.onAdConsumed(nativeAds);
        }


    }

    @Override
    public void recycleAds() {

        Iterator<NativeAd> itr = ads.iterator();
        while (itr.hasNext()) {
            NativeAd ad = itr.next();
            // Iterator removal avoids skipping elements while recyclable ads go back to the
            // manager; null entries stay in the list.
            if (ad != null && ad.recyclable()) {
                ad.recycle(adsManager);
                itr.remove();

            }
        }
    }

    @Override
    public int missingAdsCount() {
        int missingCount = positions.size() - ads.size();
        // A low view rate stops requests only while some ads are held; with none the rate is 1.0
        // and requests go ahead.
        if (getImpressionRate() < 0.5) {
            if (!ads.isEmpty()) {
                return 0;
            }
        }
        // At most 3 ads per request: 5 positions and 1 ad give min(4, 3) = 3. A negative
        // difference passes through unchanged.
        return Math.min(missingCount, minimumCountForAds);
    }

    public double getImpressionRate() {
        double rate = 1.0;
        if (!ads.isEmpty()) {
            // For example 4 ads with 1 recorded impression give 0.25.
            rate = getImpressionCount() / (double) ads.size();
        }

        return rate;
    }

    @Override
    public void onDestroy() {
        // Cancels queued fillRunnable posts first, so none runs after the adapter is cleared
        // below.
        handler.removeCallbacksAndMessages(null);
        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
        ads.clear();
        adapter = null;

    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> newViewModels, List<RecyclerViewModel> currentModels) {
        ArrayList<Integer> adPositions = new ArrayList<>();
        LogUtils.LOGD("getting comments positions " + newViewModels.size());
        int count = 0;
        for (RecyclerViewModel model : newViewModels) {
            if (model.getModel() instanceof Comment) {
                if (((Comment) model.getModel()).getParent() == null) {
                    count++;
                }
            }
        }

        //Too few root comments for ads
        if (count < minimumCountForAds) {
            // The stored positions are left as they were.
            return adPositions;
        }
        // With 3 to 6 root comments a single ad goes after the last model.
        if (count <= startFrom) {
            adPositions.add(newViewModels.size());
            positions = adPositions;
            return adPositions;
        } else {
            int rootCommentCount = 0;
            for (int i = 0; i < newViewModels.size(); i++) {
                RecyclerViewModel model = newViewModels.get(i);
                // Non-comment models never add to the count, whether or not currentModels contains
                // them.
                if (!(model instanceof CommentModel)) {
                    if (currentModels.contains(model)) {
                        continue;
                    }
                } else {
                    Comment comment = (Comment) newViewModels.get(i).getModel();
                    if (comment.getParent() == null) {
                        rootCommentCount++;
                        // An ad follows every seventh root comment, since the counter resets after
                        // each ad.
                        if (rootCommentCount == firstAdPosition + 1) {
                            // From that root, steps forward while the comment at the current index
                            // has replies, stopping at the first comment with none or at the last
                            // model; the models passed over must hold Comment objects.
                            while (i + 1 < newViewModels.size() && comment.getReplies() != null && !comment.getReplies().isEmpty()) {
                                i++;
                                comment = (Comment) newViewModels.get(i).getModel();
                            }
                            // Each earlier ad shifts later rows by one, so their count is added:
                            // with 20 reply-free roots the ads land at 0+6+1 = 7 and 1+13+1 = 15.
                            int adPosition = adPositions.size() + i + 1;
                            LogUtils.LOGV(TAG, "Adding ad at position " + (adPosition));
                            adPositions.add(adPosition);
                            rootCommentCount = 0;
                        }
                    }
                }
            }
        }
        positions = adPositions;
        return positions;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public void setActive(boolean visible) {
        isVisible = visible;
    }

    @Override
    public void fill() {
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    public int getFilledAdsCount() {
        return ads.size();
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public NativeAdsManager getAdsManager() {
        return adsManager;
    }

    @Override
    public int canImproveAd(int priority) {
        return -1;
    }


    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int getAdType() {
        return 2;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    public void setAdapter(AdAdapterV2 adapterV2) {
        adapter = adapterV2;
    }

    @Override
    public String getTag() {
        return "Comments";
    }

    public int getImpressionCount() {

        int impressionCount = 0;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).isImpressionRecorded()) {
                impressionCount++;
            }
        }
        return impressionCount;
    }

    public void onCommentBind(int position) {
        // With lastBindPosition 0, binding position 8 triggers a fill (8 > 7), and the next
        // trigger needs a position below 1 or above 15.
        if (Math.abs(lastBindPosition - position) > frequency) {
            lastBindPosition = position;
            handler.post(fillRunnable);
        }
    }
}
