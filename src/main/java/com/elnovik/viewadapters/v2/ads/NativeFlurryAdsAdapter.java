/*
 * Serves Flurry native ads to Google mobile ads mediation as custom banner events wrapped in a
 * NativeAdCarrier. requestBannerAd resolves an ad key, prefers a ready factory ad or the one
 * already held, and otherwise fetches a new FlurryAdNative whose listener reports success, clicks
 * or a mapped error. The nativeAd field is shared by the request, the fetch callback, every
 * carrier built here and onDestroy. At bind time the carrier picks image assets by quality, loads
 * them with Glide and attaches Flurry tracking to the row.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class NativeFlurryAdsAdapter implements CustomEventBanner {

    private FlurryAdNative nativeAd;
    /**
     * May be null; the adapter then reuses whatever ad an earlier request left in nativeAd.
     */
    private FlurryAdFactory adFactory;
    private boolean impressionLogged;


    public NativeFlurryAdsAdapter(FlurryAdFactory facebookAdFactory) {
        adFactory = facebookAdFactory;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener
            customEventBannerListener, String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // An empty server parameter falls back to the application-wide key; only if that is empty
        // too is the request rejected.
        if (TextUtils.isEmpty(serverParameter)) {
            serverParameter = ElnoVikApplication.getAndroidNativeAdFlurryKey();
        }

        if (!TextUtils.isEmpty(serverParameter)) {
            if (adFactory != null) {
                nativeAd = adFactory.getAd();
            }
            // A held ad is reused only while it is unexpired and ready; for example a factory ad
            // that has expired causes a new fetch with the resolved key.
            if (nativeAd == null || nativeAd.isExpired() || !nativeAd.isReady()) {
                nativeAd = new FlurryAdNative(context.getApplicationContext(),
                        serverParameter);
                nativeAd.setListener(new FlurryAdNativeListener() {
                    @Override
                    public void onFetched(FlurryAdNative flurryAdNative) {
                        // Stores the fetched instance so the carrier built next reads this ad.
                        nativeAd = flurryAdNative;
                        NativeAdCarrier nativeAdCarrier = getNativeAdCarrier(context,
                                bundle);
                        customEventBannerListener.onAdLoaded(nativeAdCarrier);
                    }

                    @Override
                    public void onCollapsed(FlurryAdNative flurryAdNative) {

                    }

                    @Override
                    public void onExpanded(FlurryAdNative flurryAdNative) {

                    }

                    @Override
                    public void onAppExit(FlurryAdNative flurryAdNative) {

                    }

                    @Override
                    public void onClicked(FlurryAdNative flurryAdNative) {
                        customEventBannerListener.onAdClicked();
                    }

                    @Override
                    public void onImpressionLogged(FlurryAdNative flurryAdNative) {
                        if (!impressionLogged) {
                            impressionLogged = true;
                        }
                    }

                    @Override
                    public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int i) {
                        // A fetch error becomes no fill; any other Flurry error type becomes an
                        // invalid request.
                        if (flurryAdErrorType.equals(FlurryAdErrorType.FETCH)) {
                            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        } else {
                            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        }
                    }

                    @Override
                    public void onShowFullscreen(FlurryAdNative flurryAdNative) {

                    }

                    @Override
                    public void onCloseFullscreen(FlurryAdNative flurryAdNative) {

                    }
                });
                nativeAd.fetchAd();
            } else {
                // A ready ad is reported synchronously, without waiting for a fetch callback.
                NativeAdCarrier nativeAdCarrier = getNativeAdCarrier(context, bundle);
                customEventBannerListener.onAdLoaded(nativeAdCarrier);
            }
        } else {
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    /**
     * The provider reads the nativeAd field when called rather than capturing it, so a carrier
     * binds whichever ad the adapter holds at that moment.
     */
    public NativeAdCarrier getNativeAdCarrier(final Context context, final Bundle bundle) {
        NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
        nativeAdCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public String getProviderName() {
                return "Flurry";
            }

            @Override
            public int getItemViewType() {
                if (isCollapsed(context, bundle))
                    return Constants.ViewTypes.FLURRY_COLLAPSED;
                else
                    return Constants.ViewTypes.FLURRY;
            }

            @Override
            public Object getRealNativeAd() {
                return nativeAd;
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder adViewHolder) {
                int listMode = UIUtils.getListMode(context);
                // Ad type 3 or list mode 0 asks for the high-quality image; all other combinations
                // use the original image asset.
                boolean highQuality = getAdType(bundle) == 3 || listMode == 0;

                applyItemViewChanges(bundle, adViewHolder);
                if (nativeAd.getAsset("headline") != null)
                    nativeAd.getAsset("headline").loadAssetIntoView(adViewHolder.title);
                adViewHolder.action.setText(context.getString(R.string.open_link));
                if (nativeAd.getAsset("summary") != null)
                    nativeAd.getAsset("summary").loadAssetIntoView(adViewHolder.description);

                String imageUrl;
                // Falls back to the high-quality image when the requested one is absent: with
                // highQuality false and no original image asset, the high-quality asset is tried;
                // if that too is missing the cover is hidden.
                String requestedAsset = highQuality ? "secHqImage" : "secOrigImg";
                if (nativeAd.getAsset(requestedAsset) != null)
                    imageUrl = requestedAsset;
                else
                    imageUrl = "secHqImage";

                if (nativeAd.getAsset(imageUrl) != null) {
                    String url = nativeAd.getAsset(imageUrl).getValue();
                    Glide.with(context).load(url)
                            .fitCenter()
                            .into((ImageView) adViewHolder.cover);
                } else {
                    adViewHolder.cover.setVisibility(View.GONE);
                }

                if (nativeAd.getAsset("secHqBrandingLogo") != null) {
                    adViewHolder.brandLogo.setVisibility(View.VISIBLE);
                    String imageUrl2 = nativeAd.getAsset("secHqBrandingLogo").getValue();
                    // On devices that cannot show large images the logo is requested at 0.7 of its
                    // size.
                    if (ImageLoader.canDisplayLargeImages()) {
                        Glide.with(context).load(imageUrl2).into(adViewHolder.brandLogo);
                    } else {
                        Glide.with(context).load(imageUrl2).sizeMultiplier(0.7f).into(adViewHolder.brandLogo);
                    }
                }
                // The category row is made visible only for ads that provide a source asset.
                if (nativeAd.getAsset("source") != null) {
                    adViewHolder.category.setVisibility(View.VISIBLE);
                    nativeAd.getAsset("source").loadAssetIntoView(adViewHolder.category);
                }
                // Removes tracking from any previous view before attaching it to this row's root,
                // so the ad tracks only the holder just bound.
                nativeAd.removeTrackingView();
                nativeAd.setTrackingView(adViewHolder.root);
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
        // The field is cleared whether or not an ad was held.
        if (nativeAd != null)
            nativeAd.destroy();
        nativeAd = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

}
