/*
 * Serves Sharethrough native ads from a shared SharethroughAdFactory through the CustomEventBanner
 * interface. requestBannerAd resolves a placement key, takes one ready ad from the factory's count
 * and reports at once, with no network wait, either a NativeAdCarrier or failure code 1. The
 * carrier's provider later binds the Sharethrough creative into the list's BasicAdView at the slot
 * number this adapter reserved. A static counter, shared by all instances, hands out those slot
 * numbers.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.BasicAdView;
import com.sharethrough.sdk.Sharethrough;

public class NativeSharethroughAdsAdapter implements CustomEventBanner {

    /**
     * Static, so every adapter instance draws from one sequence (5, 10, 15 and so on); nothing in
     * this class resets it.
     */
    private static int dummyPosition;
    private final SharethroughAdFactory factory;
    private CustomEventBannerListener listener;
    private Context context;
    private final Network network;

    /**
     * Slot this instance took from dummyPosition; it is used to check for and place the creative
     * at bind time.
     */
    private int assignedDummyPosition;
    private String serverParameter;
    private Bundle bundle;

    public NativeSharethroughAdsAdapter(Network network, SharethroughAdFactory factory) {
        this.network = network;
        this.factory = factory;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String serverParameter,
                                final AdSize size, final MediationAdRequest request, final Bundle serverBundle) {
        this.listener = listener;
        this.serverParameter = serverParameter;
        this.context = context;
        this.bundle = serverBundle;

        // The server parameter serves as the placement key; when it is empty, the network's custom
        // fields supply one.
        String placementKey = serverParameter;

        if (TextUtils.isEmpty(placementKey) && network != null) {
            placementKey = network.getCustomFields().getPlacementKey();
        }

        // With no factory or no key the request fails straight to the listener with code 1, unlike
        // onAdFailed, which tolerates a null listener.
        if (factory != null && !TextUtils.isEmpty(placementKey)) {
            if (factory.hasAds()) {
                // Marking the ad used before reporting stops hasAds from counting the same ready
                // ad for the next request.
                factory.incAdUsed();
                // Each served ad takes the next multiple of 5: the first request gets 5, the
                // second 10.
                dummyPosition = dummyPosition + 5;
                assignedDummyPosition = dummyPosition;
                onAdLoaded();
            } else {
                onAdFailed();
            }
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    public void onAdLoaded() {
        // Reads the context, bundle and factory saved by requestBannerAd, so it must run only
        // after that call.
        NativeAdCarrier adCarrier = getNativeAdCarrier(context, factory.getSharethrough(), bundle);
        if (listener != null) {
            listener.onAdLoaded(adCarrier);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    public void onAdFailed() {
        if (listener != null) {
            listener.onAdFailedToLoad(1);
        }
    }

    public NativeAdCarrier getNativeAdCarrier(final Context context, final Sharethrough sharethrough, final Bundle bundle) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public boolean readyToShowAd(int position) {
                // Besides the base check, Sharethrough must have a creative at this adapter's slot
                // or at least one ad ready; the list position plays no part in the Sharethrough
                // check.
                return super.readyToShowAd(position) && (sharethrough.isAdAtPosition(assignedDummyPosition) || sharethrough.getNumberOfAdsReadyToShow() > 0);
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                applyItemViewChanges(bundle, holder);
                LogUtils.LOG_MONETIZATION("Sharethrough ","position %d", assignedDummyPosition);
                // The holder root is cast to BasicAdView, so Sharethrough view types must inflate
                // that view; the creative is chosen by the reserved slot, not by list position.
                sharethrough.putCreativeIntoAdView((BasicAdView)holder.root, assignedDummyPosition);
                if (holder.description != null) {
                    if (TextUtils.isEmpty(holder.description.getText())) {
                        holder.description.setVisibility(View.GONE);
                    } else {
                        holder.description.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public int getItemViewType() {
                // list mode 1 gets its own Sharethrough view type
                if (getListMode(context, bundle) == 1) {
                    return Constants.ViewTypes.SHARETHROUGH_COLLAPSED;
                } else {
                    return Constants.ViewTypes.SHARETHROUGH;
                }
            }

            @Override
            public String getProviderName() {
                // The name comes from getFlurryName, which a subclass may override; here it is
                // "Sharethrough".
                return NativeSharethroughAdsAdapter.this.getFlurryName();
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

    protected String getFlurryName() {
        return "Sharethrough";
    }

    /**
     * Fills the holder's fields by resource id from an inflated BasicAdView; any id missing from
     * the layout leaves its field null.
     */
    public static void initializeSharethroughViewHolder(BasicAdView target, NativeAdViewHolder holder) {
        holder.card = (CardView) target.findViewById(R.id.ad_card);
        holder.action = (TextView) target.findViewById(R.id.ad_action);
        holder.cover = target.findViewById(R.id.ad_cover);
        holder.coverParent = target.findViewById(R.id.cover_parent);
        holder.title = (TextView) target.findViewById(R.id.ad_title);
        holder.sponsor = (TextView) target.findViewById(R.id.sponsor);
        holder.description = (TextView) target.findViewById(R.id.ad_description);
        holder.container = (ViewGroup) target.findViewById(R.id.ad_container);
        holder.bottomDivider = target.findViewById(R.id.bottom_divider);
        holder.starsContainer = target.findViewById(R.id.stars_container);
        holder.brandLogo = (ImageView) target.findViewById(R.id.brand_logo);
        holder.category = (TextView) target.findViewById(R.id.category);
    }

}
