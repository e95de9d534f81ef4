/*
 * Serves a Google Ad Manager native ad as a mediation banner. requestBannerAd resolves an ad unit
 * id and loads the native ad through loadNativeAd. It wraps the ad in a NativeAdCarrier from
 * createAdCarrier and hands that carrier to the mediation listener as the banner view. The two
 * static helpers are also used by NativeDFPLoader, so both paths bind rows the same way. The
 * loaded ad is kept in a field only so onDestroy can release it. DFPViewHolder attaches the ad to
 * the row's NativeAdView so its assets are tied to it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ViewUtils;

/**
 * Google Ad Manager (DFP / AdMob) native ad for a network of the ad config.
 */
public class NativeDFPAdapter implements CustomEventBanner {

    /**
     * Source of the DFP path and the fallback ad unit used by getAdUnitId.
     */
    private final Network network;
    private com.google.android.gms.ads.nativead.NativeAd nativeAd;

    public NativeDFPAdapter(Network network) {
        this.network = network;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
                                final Bundle bundle) {
        String adUnitId = getAdUnitId(serverParameter);
        // An id that is still empty after all three fallbacks fails at once with an
        // invalid-request code, and no request is sent.
        if (TextUtils.isEmpty(adUnitId)) {
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        loadNativeAd(context, adUnitId, new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd ad) {
                // Kept so onDestroy can release it; a later load replaces this reference.
                nativeAd = ad;
                customEventBannerListener.onAdLoaded(createAdCarrier(context, bundle, ad));
            }
        }, new AdListener() {
            // Failures and clicks are forwarded as they are, so the mediation layer sees the SDK's
            // own error and click events.
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                customEventBannerListener.onAdFailedToLoad(error);
            }

            @Override
            public void onAdClicked() {
                customEventBannerListener.onAdClicked();
            }
        });
    }

    // the network's DFP path, else its placement, else the ad unit its config was fetched for
    private String getAdUnitId(String serverParameter) {
        Network.CustomFields fields = network.getCustomFields();
        if (fields != null && !TextUtils.isEmpty(fields.getDfpPath())) {
            return fields.getDfpPath();
        }
        if (!TextUtils.isEmpty(serverParameter)) {
            return serverParameter;
        }
        return network.getAdUnit();
    }

    /**
     * Builds a new one-off AdLoader on each call and sends a default AdRequest. A loaded ad goes
     * to loadedListener, and failures and clicks go to adListener.
     */
    static void loadNativeAd(Context context, String adUnitId,
                             com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener loadedListener,
                             AdListener adListener) {
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(loadedListener)
                .withAdListener(adListener)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The carrier reads the bundle each time it chooses a view type or binds, so the extras decide
     * between the collapsed and full layouts at bind time. The carrier keeps the ad and exposes it
     * through getRealNativeAd.
     */
    static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle,
                                           final com.google.android.gms.ads.nativead.NativeAd ad) {
        NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
        nativeAdCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                if (isCollapsed(context, bundle))
                    return Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED;
                else
                    return Constants.ViewTypes.DFP_UNIFIED_AD;
            }

            @Override
            String getProviderName() {
                return "DFP";
            }

            @Override
            public Object getRealNativeAd() {
                return ad;
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                // The bundle's changes are applied before the text assets are set.
                applyItemViewChanges(bundle, holder);
                holder.title.setText(ad.getHeadline());
                holder.description.setText(ad.getBody());
                holder.action.setText(ad.getCallToAction());
                // Holders of any other type get only the three texts, and the ad is not attached
                // to a NativeAdView.
                if (holder instanceof DFPViewHolder) {
                    ((DFPViewHolder) holder).setNativeAd(ad);
                }
            }
        });
        return nativeAdCarrier;
    }

    @Override
    public void onDestroy() {
        // The ad is null when no ad has loaded yet or the load failed. Clearing the field
        // afterwards makes a second call harmless.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Holder for rows whose layout contains a NativeAdView. It takes the first one found under the
     * root view.
     */
    public static class DFPViewHolder extends NativeAdViewHolder {

        public NativeAdView adView;

        public DFPViewHolder(View root) {
            super(root);
            adView = ViewUtils.firstChildOfType(root, NativeAdView.class);
        }

        // registers the asset views so the ad counts its impression and clicks
        void setNativeAd(com.google.android.gms.ads.nativead.NativeAd ad) {
            // Layouts without a NativeAdView get only the texts set in the bind.
            if (adView == null) {
                return;
            }
            adView.setHeadlineView(title);
            adView.setBodyView(description);
            adView.setCallToActionView(action);
            // The ad is set last, after the headline, body and call-to-action views are
            // registered, so they are in place when it is attached.
            adView.setNativeAd(ad);
        }
    }
}
