// Stand-in for the Sharethrough Android SDK (com.sharethrough.sdk): its server cannot be reached, so every fetch ends with no ads.
package com.sharethrough.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class BasicAdView extends FrameLayout {

    public BasicAdView(Context context) {
        super(context);
    }

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the ad layout into this view. The view ids say where a creative's parts would go; no creative ever
     * comes (see Sharethrough.fetchAds), so only the layout is used.
     */
    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId, int advertiserViewId,
                                       int thumbnailViewId, int optoutViewId, int brandLogoViewId, int slugViewId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
    }
}
