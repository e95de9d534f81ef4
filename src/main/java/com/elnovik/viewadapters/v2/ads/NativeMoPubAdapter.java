/*
 * Serves MoPub native ads to Google mobile ads mediation as custom banner events. requestBannerAd
 * builds a static renderer from a view binder, creates a MoPubNative whose listener wraps each
 * loaded ad in a NativeAdCarrier, registers the renderer, and then makes a request for a fixed set
 * of assets. The carrier renders the ad into the row's root view at bind time. The moPubNative
 * field is shared with onDestroy, which releases it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.elnovik.R;
import com.elnovik.utilities.Constants;

import java.util.EnumSet;

public class NativeMoPubAdapter implements CustomEventBanner {
    private MoPubNative moPubNative;
    private MoPubStaticNativeAdRenderer staticNativeAdRenderer;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
                                final Bundle bundle) {
        if (!TextUtils.isEmpty(serverParameter)) {
            // Maps each ad asset to a view id in the MoPub layout; the sponsored text is bound as
            // an extra onto the description view.
            ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_mopub)
                    .mainImageId(R.id.ad_cover)
                    .iconImageId(R.id.brand_logo)
                    .titleId(R.id.ad_title)
                    .textId(R.id.ad_description)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                    .addExtra(context.getResources().getString(R.string.sponsored), R.id.description)
                    .build();
            staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            // The context must be an Activity, or this cast throws before any request is made.
            moPubNative = new MoPubNative(((Activity) context), serverParameter, new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(final com.mopub.nativeads.NativeAd nativeAd) {
                    NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
                    nativeAdCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
                        @Override
                        public void onBindViewHolder(int position, NativeAdViewHolder viewHolder) {
                            applyItemViewChanges(bundle, viewHolder);
                            // Rendering fills the row from the binder first, and prepare then
                            // attaches MoPub's impression and click handling to the same root.
                            nativeAd.renderAdView(viewHolder.root);
                            nativeAd.prepare(viewHolder.root);
                        }

                        @Override
                        public int getItemViewType() {
                            // Selects the collapsed or full MoPub layout so the inflated holder
                            // matches this ad.
                            if (isCollapsed(context, bundle))
                                return Constants.ViewTypes.MOPUB_COLLAPSED;
                            else
                                return Constants.ViewTypes.MOPUB;
                        }

                        @Override
                        public Object getRealNativeAd() {
                            return nativeAd;
                        }

                        @Override
                        String getProviderName() {
                            return "MoPub";
                        }

                        @Override
                        String priorityString() {
                            return null;
                        }
                    });
                    customEventBannerListener.onAdLoaded(nativeAdCarrier);
                }

                @Override
                public void onNativeFail(NativeErrorCode errorCode) {
                    // Every MoPub failure code is reported as no fill.
                    customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });

        } else {
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            // Returning here skips renderer registration and the request, which would otherwise
            // act on a null or leftover MoPubNative.
            return;
        }
        // The renderer is registered before the request so a loaded ad can be rendered with this
        // binder.
        moPubNative.registerAdRenderer(staticNativeAdRenderer);
        // Asks only for title, text, icon, main image and call-to-action text, matching the views
        // bound above.
        EnumSet<RequestParameters.NativeAdAsset> adAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
        RequestParameters mRequestParameters = new RequestParameters.Builder()
                .desiredAssets(adAssets)
                .build();
        moPubNative.makeRequest(mRequestParameters);
    }

    @Override
    public void onDestroy() {
        // Destroys the native loader if present and always clears the field.
        if (moPubNative != null)
            moPubNative.destroy();
        moPubNative = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

}
