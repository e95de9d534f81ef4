/*
 * Custom banner event for Google Mobile Ads mediation; the lifecycle callbacks do nothing, and
 * requestBannerAd checks the request conditions.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.UIUtils;

public class NativeAdmobAdsAdapter implements CustomEventBanner {
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
                                final Bundle customEventExtras) {
        // TextUtils.isEmpty treats null as empty, so a missing server parameter ends the request
        // here.
        if (TextUtils.isEmpty(serverParameter)) {
            return;
        }

        // In list mode 1, which RealAdViewProvider.isCollapsed treats as collapsed, the request is
        // reported as failed with error code 0.
        if (UIUtils.getListMode(context) == 1) {
            customEventBannerListener.onAdFailedToLoad(0);
            return;
        }

        adSize = new AdSize(320, 300);
    }
}
