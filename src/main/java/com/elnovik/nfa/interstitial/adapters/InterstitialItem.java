/*
 * Defines the common base for interstitial network adapters. It holds shared fields for the
 * current ad, context, network config, cap limiter, loader and dismiss listener, and declares the
 * lifecycle and load/show methods that each SDK adapter fills in. Adapters report load results
 * back to the loader and count impressions on the cap limiter, which canShowAd reads. The nested
 * factory picks an adapter by network name.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public abstract class InterstitialItem<T> {
    /**
     * The type parameter is the SDK's own ad class; null means there is no ad to show.
     */
    protected T ad;
    protected Context context;
    protected CapLimiter mNetworkCapLimiter;
    protected Network mNetwork;
    protected InterstitialLoader mLoader;
    protected OnInterstitialDismissedListener dismissListener;

    public abstract void start();

    public abstract void stop();

    // starts loading an ad; the result is reported to mLoader
    public abstract void requestAd();

    public abstract boolean showAd(OnInterstitialDismissedListener listener);

    public InterstitialItem(Context context, InterstitialLoader loader, Network networkConfig) {
        this.context = context;
        this.mLoader = loader;
        this.mNetwork = networkConfig;
        // networkConfig must be non-null; the limiter is keyed by the network's ad unit and name
        // and uses its cap limit.
        mNetworkCapLimiter = new CapLimiter(mNetwork.getAdUnit(), mNetwork.getNetworkName(), mNetwork.getCapLimit());
    }

    /**
     * Leaves context, network and limiter null, so subclasses that use this constructor must set
     * them or canShowAd throws NullPointerException.
     */
    public InterstitialItem(InterstitialLoader loader) {
        this.mLoader = loader;
    }

    public InterstitialItem() {
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public boolean showAd() {
        // Passing null means no dismissal notice, and adapters that store the listener overwrite
        // any listener set earlier.
        return showAd(null);
    }

    public void destroy() {
        context = null;
    }

    public boolean canShowAd() {
        // Returns true while the limiter reports that the cap has not yet been reached.
        return !mNetworkCapLimiter.hasReachedCap();
    }


    public interface OnInterstitialDismissedListener {
        public void onDismissed();
    }

    String getPlacement() {
        // Falls back to an empty string when the network or its custom fields are absent.
        return getNetwork() != null && getNetwork().getCustomFields() != null ? getNetwork().getCustomFields().getPlacementID() : "";
    }


    public static class InterstitialItemFactory {
        public static InterstitialItem getInterstitialItem(Context context, InterstitialLoader loader, Network networkConfiguration) {
            // Matching ignores case, so "admob" or "ADMOB" both give the Admob adapter; a name
            // that matches none of the four returns null.
            if (networkConfiguration.getNetworkName().equalsIgnoreCase("Facebook")) {
                return new InterstitialFacebookAdapter(context, loader, networkConfiguration);

            } else if (networkConfiguration.getNetworkName().equalsIgnoreCase("Flurry")) {
                return new InterstitialFlurryAdapter(context, loader, networkConfiguration);

            } else if (networkConfiguration.getNetworkName().equalsIgnoreCase("Admob")) {
                return new InterstitialAdmobAdapter(context, loader, networkConfiguration);

            } else if (networkConfiguration.getNetworkName().equalsIgnoreCase("MoPub")) {
                return new InterstitialMoPubAdapter(context, loader, networkConfiguration);

            }
            return null;
        }
    }

}
