/*
 * Places feed native ads at one first index, at a starting index, and then every frequency rows
 * after it, taking those three values from BaseAdConsumer and skipping rows that already hold an
 * ad.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DefaultFeedConsumer extends BaseAdConsumer {

    public DefaultFeedConsumer(Context context, NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override
    public void setActive(boolean isActive) {

    }

    /**
     * For example, with firstAd 2, startingAd 5 and frequency 4 the result is 2, 5, 9, 13 and so
     * on, minus any index whose model is in adsModels. A frequency of 0 makes the modulo throw
     * ArithmeticException.
     */
    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> viewModels, List<RecyclerViewModel> adsModels) {

        ArrayList<Integer> adPositions = new ArrayList<>();
        final int firstAd = getFirstIndex();
        final int startingAd = getStartingFrequencyIndex();
        final int frequency = getFrequency();

        for (int i = 0; i < viewModels.size(); i++) {
            if (adsModels.contains(viewModels.get(i)))
                continue;
            if (i == firstAd) {
                adPositions.add(i);
            } else if (i == startingAd && i > firstAd) {
                adPositions.add(i);
            } else if ((i - startingAd) % frequency == 0 && i > startingAd) {
                adPositions.add(i);
            }
        }
        positions = adPositions;
        return positions;
    }


    @Override
    public int getAdType() {
        return ConfigFetcher.NATIVE;
    }

    @Override
    public String getTag() {
        return "Summary";
    }
}
