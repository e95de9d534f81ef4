/*
 * Serves Facebook Audience Network native ads to Google mobile ads mediation as custom banner
 * events, delivering each ad inside a NativeAdCarrier. requestBannerAd either hands back an
 * already-loaded ad taken from the factory or falls through to requestSingleAd, which creates a
 * fresh NativeAd, loads it and reports success or a translated error code to the mediation
 * listener. The nativeAd field is shared by both request paths, the load callbacks and onDestroy,
 * so each new request replaces the ad the adapter tracks. The static createAdCarrier fills a
 * recycled view holder from the ad when the list binds it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class NativeFBAudienceAdsAdapter implements CustomEventBanner {

    private NativeAd nativeAd;
    /**
     * May be null, in which case every request loads its own ad through requestSingleAd.
     */
    private FacebookAdFactory adFactory;
    private boolean impressionLogged;
    /**
     * When true the factory is bypassed even if present, so each request performs its own load.
     */
    private final boolean isFacebookSandwich;

    NativeFBAudienceAdsAdapter(FacebookAdFactory facebookAdFactory, boolean isFacebookSandwich) {
        adFactory = facebookAdFactory;
        this.isFacebookSandwich = isFacebookSandwich;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener
            customEventBannerListener, final String id, AdSize adSize,
                                MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // A null or empty placement id is rejected at once as an invalid request, without creating
        // any ad.
        if (!TextUtils.isEmpty(id)) {
            if (adFactory != null && !isFacebookSandwich) {
                nativeAd = adFactory.getAd();
                // Only a prefetched ad that has finished loading is returned right away; a missing
                // or still-loading one is replaced by a fresh load.
                if (nativeAd != null && nativeAd.isAdLoaded()) {
                    customEventBannerListener.onAdLoaded(createAdCarrier(context, bundle, nativeAd));
                } else {
                    requestSingleAd(context, customEventBannerListener, id, bundle);
                }
            } else {
                requestSingleAd(context, customEventBannerListener, id, bundle);
            }
        } else {
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    /**
     * Overwrites the shared nativeAd field before loading, so an ad from an earlier request on
     * this adapter is no longer the one tracked or destroyed.
     */
    public void requestSingleAd(final Context context, final CustomEventBannerListener customEventBannerListener, String id, final
    Bundle bundle) {
        nativeAd = new NativeAd(context, id);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Maps Audience Network errors onto mediation codes: no fill stays no fill, an
                // internal error becomes a network error, and a null or any other error becomes an
                // invalid request.
                if (adError == null) {
                    customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
                    customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
                    customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                } else {
                    customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }

            @Override
            public void onAdLoaded(final Ad ad) {
                // Guards against a stale callback: if requestSingleAd ran again before this load
                // finished, the field now holds the newer ad, so this older ad is reported as
                // failed instead of delivered.
                if (ad == nativeAd) {
                    NativeAdCarrier nativeAdCarrier = createAdCarrier(context, bundle, nativeAd);
                    customEventBannerListener.onAdLoaded(nativeAdCarrier);
                } else {
                    customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                customEventBannerListener.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                impressionLogged = true;
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        AdSettings.addTestDevice("6A3BCE907CFCCA09A486FADA4DBC946F");
        AdSettings.addTestDevice("f34ab003a6998d749e7adddd2091ac3c");
        AdSettings.addTestDevice("e231b8163d24d3d347230362a2abe7c2");
        // When large images can be shown, all media is cached during the load; otherwise the
        // default load is used.
        if (ImageLoader.canDisplayLargeImages())
            nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        else
            nativeAd.loadAd();
    }


    /**
     * Static so a prefetched factory ad can be wrapped without a load; the returned carrier keeps
     * the given ad and reads the context and bundle lazily at bind time.
     */
    public static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final NativeAd nativeAd) {
        NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
        nativeAdCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public String getProviderName() {
                return "FB Audience";
            }

            @Override
            public int getItemViewType() {
                // Chooses between the collapsed and full Facebook layouts, so the list inflates a
                // holder that matches what onBindViewHolder expects.
                if (isCollapsed(context, bundle))
                    return Constants.ViewTypes.FACEBOOK_COLLAPSED;
                else
                    return Constants.ViewTypes.FACEBOOK;
            }

            @Override
            public Object getRealNativeAd() {
                return nativeAd;
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder adViewHolder) {
                getListMode(context, bundle);
                getAdType(bundle);
                adViewHolder.title.setText(nativeAd.getAdHeadline());
                adViewHolder.description.setText(nativeAd.getAdBodyText());
                // The cover view must be a MediaView in both Facebook layouts; any other view type
                // makes this cast throw.
                MediaView mediaView = (MediaView) adViewHolder.cover;

                applyItemViewChanges(bundle, adViewHolder);

                adViewHolder.action.setText(nativeAd.getAdCallToAction());
                adViewHolder.action.setAllCaps(true);
                NativeAdBase.Rating adStarRating = nativeAd.getAdStarRating();
                // Hides the star row when the ad carries no rating, so a recycled holder does not
                // keep stars from an earlier ad.
                if (adStarRating == null) {
                    adViewHolder.starsContainer.setVisibility(View.GONE);
                } else {
                    adViewHolder.starsContainer.setVisibility(View.VISIBLE);
                    NativeAdUtility.setStarsCount(adViewHolder.container, adStarRating.getValue());
                }
                // The AdChoices view is created once per holder and stored on it, inserted first
                // in the sponsor row; a reused holder only makes its existing view visible again.
                if (adViewHolder.adChoice == null) {
                    adViewHolder.adChoice = new AdChoicesView(context, nativeAd, true);
                    if (adViewHolder.sponsorContainer != null) {
                        adViewHolder.sponsorContainer.addView(adViewHolder.adChoice, 0);
                    }
                } else {
                    adViewHolder.adChoice.setVisibility(View.VISIBLE);
                }

                // Detaches the ad from any view it was registered on earlier, so clicks and
                // impressions are tracked only on the holder being bound now.
                nativeAd.unregisterView();

                nativeAd.registerViewForInteraction(adViewHolder.container, mediaView);
            }

            @Override
            public String priorityString() {
                return null;
            }
        });
        return nativeAdCarrier;
    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            // The listener is cleared first so no callback reaches the mediation listener while or
            // after the ad is torn down; the field is nulled even when nothing was held.
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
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


}
