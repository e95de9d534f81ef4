/*
 * Loads MobFox native ads for the CustomEventBanner interface and wraps each one in a
 * NativeAdCarrier. requestBannerAd uses the server parameter as the MobFox request key, starts an
 * asynchronous Native load and relays readiness or errors to the listener. The provider built in
 * createAdCarrier then fills the list item's title, description, call-to-action and cover from the
 * ad's typed text and image items. onDestroy detaches the listener, so a result that arrives later
 * is no longer delivered.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mobfox.sdk.customevents.CustomEventNative;
import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class NavieMobFoxAdapter implements CustomEventBanner {

    /**
     * Pending MobFox request, kept so onDestroy can detach its listener; it is null before a
     * request and after onDestroy.
     */
    private Native ad;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String serverParameter,
                                final AdSize size, final MediationAdRequest request, final Bundle serverBundle) {

        // An empty or null parameter fails at once with code 1, and no Native object is created.
        if (!TextUtils.isEmpty(serverParameter)) {
            ad = new Native(context);
            ad.setListener(new NativeListener() {

                @Override
                public void onNativeReady(Native aNative, CustomEventNative eventNative, com.mobfox.sdk.nativeads.NativeAd nativeAd) {
                    NativeAdCarrier adCarrier = createAdCarrier(context, serverBundle, nativeAd, eventNative);
                    listener.onAdLoaded(adCarrier);
                }

                @Override
                public void onNativeError(Exception e) {
                    listener.onAdFailedToLoad(1);
                }

                @Override
                public void onNativeClick(com.mobfox.sdk.nativeads.NativeAd ad) {

                }
            });
            ad.load(serverParameter);
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    /**
     * Static, so it needs no adapter instance; the provider uses only what it captures from the
     * arguments.
     */
    public static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final com.mobfox.sdk.nativeads.NativeAd ad, CustomEventNative event) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            // Per-carrier flag: impression trackers fire on the first bind only, while the view is
            // registered again on every bind.
            private boolean trackersFired;

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                UIUtils.getListMode(context);
                if (getAdType(bundle) == ConfigFetcher.ITEM_VIEW) {
                }

                applyItemViewChanges(bundle, holder);

                // Items are matched by type string, with "title", "desc" and "ctatext" going to
                // title, description and action; null items are skipped, and a repeated type
                // overwrites the earlier one, so the last one wins.
                if (ad.getTexts() != null) {
                    for (TextItem item : ad.getTexts()) {
                        if (item != null && "title".equals(item.getType())) {
                            String text = item.getText();
                            holder.title.setText(text);
                        }

                        if (item != null && "desc".equals(item.getType())) {
                            String text = item.getText();
                            holder.description.setText(text);
                        }

                        if (item != null && "ctatext".equals(item.getType())) {
                            String text = item.getText();
                            holder.action.setText(text);
                        }
                    }
                }
                if (ad.getImages() != null) {
                    for (ImageItem item : ad.getImages()) {
                        if (item != null && "main".equals(item.getType())) {
                            String url = item.getUrl();
                            // The cover view is cast to ImageView, and Glide loads the "main"
                            // image URL into it fit-centered.
                            Glide.with(context).load(url).fitCenter().into((ImageView) holder.cover);
                        }
                    }
                }
                // Runs on every bind, so a recycled row that shows this ad again is registered
                // anew.
                event.registerViewForInteraction(holder.itemView);
                if (!trackersFired) {
                    trackersFired = true;
                    ad.fireTrackers(context);
                }
            }

            @Override
            public int getItemViewType() {
                // Collapsed list mode selects a separate MobFox view type from the regular one.
                if (isCollapsed(context, bundle)) {
                    return Constants.ViewTypes.MOBFOX_COLLAPSED;
                } else {
                    return Constants.ViewTypes.MOBFOX;
                }
            }

            @Override
            public String getProviderName() {
                return "MobFox";
            }

            @Override
            public String priorityString() {
                return null;
            }

            @Override
            public Object getRealNativeAd() {
                return null;
            }

        });
        return carrier;
    }

    @Override
    public void onDestroy() {
        // The null check makes repeated calls harmless, and clearing the listener keeps a late
        // result from reaching the old CustomEventBannerListener.
        if (ad != null) {
            ad.setListener(null);
            ad = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
