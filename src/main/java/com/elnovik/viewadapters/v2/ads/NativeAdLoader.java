package com.elnovik.viewadapters.v2.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Loads one native ad into an ad view.
 */
public interface NativeAdLoader {

    void setAdType(int adType);

    void loadAd(AdListener listener);

    void recordManualImpression();

    /**
     * When this is true, the loader's network should not be asked for more ads.
     */
    boolean hasReachedNetworkCapLimit();

    void destroy();

    View getAdView();

    void setAdView(View view);
}
