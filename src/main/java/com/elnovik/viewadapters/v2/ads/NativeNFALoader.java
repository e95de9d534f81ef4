/*
 * Loads one native ad through a CustomEventBanner adapter chosen for the current Network, and when
 * that fails walks through other networks that NativeAdsManager supplies. loadAd stores the
 * caller's AdListener, builds an internal CustomEventBannerListener and calls requestForAd. Each
 * failure reported to that listener goes through retry, which either posts another requestForAd on
 * a main-thread handler or, once no network at or below maxNetworkPriority is left, passes the
 * failure to the caller. Two CapLimiters, one per ad unit and one per network, are rebuilt
 * whenever the network changes and are fed by recordManualImpression. destroy cancels pending
 * retries and blocks further requests.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.LogUtils;

/**
 * Native ad loader that requests ads through a network specific CustomEventBanner adapter,
 * moving on to other networks when a request fails.
 */
public class NativeNFALoader implements NativeAdLoader {
    /**
     * View delivered by the adapter's onAdLoaded, or set from outside through setAdView; getAdView
     * returns it.
     */
    private View adView;
    /**
     * Adapter for the current attempt; it is null when the factory knows no adapter for the
     * network name, and retry then forces a move to another network.
     */
    private CustomEventBanner adsAdapter;
    private Context mContext;
    /**
     * Network being tried now; getNetworkWithFilledAd, retry and setNetwork all replace it.
     */
    private Network network;
    private final NativeAdsManager adsManager;
    private CustomEventBannerListener customListener;
    private Handler handler;
    private int adType;
    private AdListener adListener;
    /**
     * Failed attempts on the current network, passed to getNetworkByRetryCount and reset to 0
     * whenever retry switches network.
     */
    private int networkRetryCount;
    /**
     * Set by destroy; after that retry returns false and requestForAd reports a failure instead of
     * issuing a request.
     */
    private boolean destroyed;
    /**
     * Failed attempts over the loader's whole life, never reset; only toString shows it.
     */
    private int totalRetryCount;
    protected CapLimiter mAdUnitCapLimiter;
    protected CapLimiter mNetworkCapLimiter;
    /**
     * Upper bound on network priority numbers: retry stops when the next network's priority
     * exceeds it, and a filled-ad network must be strictly below it.
     */
    private int maxNetworkPriority;
    /**
     * Network the two cap limiters were built for, compared by reference in requestForAd to decide
     * when to rebuild them.
     */
    private Network capLimiterNetwork;

    public NativeNFALoader(Context context, NativeAdsManager adsManager) {
        // Starts from the manager's network at index 0.
        this(context, adsManager, adsManager.getNetworksAt(0));
    }

    public NativeNFALoader(Context context, NativeAdsManager adsManager, Network network) {
        this.adsManager = adsManager;
        mContext = context;
        this.network = network;
        this.mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
        this.mNetworkCapLimiter = new CapLimiter(network);
        this.capLimiterNetwork = network;
        // Bound to the main looper, so delayed retries run on the UI thread whatever thread
        // reported the failure.
        handler = new Handler(Looper.getMainLooper());

        maxNetworkPriority = adsManager.getMaxNetworkPriority();
    }

    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public void loadAd(final AdListener listener) {
        adListener = listener;

        // One listener per loadAd call, handed to every adapter request including retries, so each
        // later failure still runs through retry.
        customListener = new CustomEventBannerListener() {

            @Override
            public void onAdLoaded(View view) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loaded ad: %s %s",
                        ConfigFetcher.adTypeToString(adType), getNetworkName()));
                adView = view;
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(AdError errorCode) {
                // The caller hears of a failure only when retry can't schedule another attempt;
                // while retries continue it gets no callback.
                if (!retry()) {
                        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load ad: %s %s)", ConfigFetcher.adTypeToString(adType), getNetworkName()));
                    listener.onAdFailedToLoad((LoadAdError) errorCode);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if (!retry()) {
                  LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load ad int: %s %s)", ConfigFetcher.adTypeToString(adType), getNetworkName()));
                    // Wraps the integer code in a LoadAdError with an empty message and domain.
                    listener.onAdFailedToLoad(new LoadAdError(i,"","",null,null));

                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        };

        requestForAd();
    }

    private String getNetworkName() {
        return network != null ? network.getNetworkName() : "Unknown";
    }

    private void requestForAd() {
        // A network that already has filled ads takes precedence; otherwise the factory picks an
        // adapter by the current network's name.
        adsAdapter = getNetworkWithFilledAd();

        if (adsAdapter == null) { // prefer filled ads
            adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager);
        }

        // Reference comparison: after a switch by retry or getNetworkWithFilledAd the limiters are
        // rebuilt, so counts from the previous network never carry over.
        if (network != null && network != capLimiterNetwork) {
            mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
            mNetworkCapLimiter = new CapLimiter(network);
            capLimiterNetwork = network;
        }

        // Any missing piece (no network, no adapter, network cap reached, loader destroyed)
        // becomes a failure with code 0, which runs through retry like a network error; when
        // destroyed, retry returns false and the chain ends.
        if (network!= null && adsAdapter != null && !mNetworkCapLimiter.hasReachedCap() && !destroyed) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loading ad: %s %s", ConfigFetcher.adTypeToString(adType), getNetworkName()));
            Bundle bundle = new Bundle();
            // The adapter receives the ad type in the bundle under "bundle_ad_type", and the
            // placement ID from the network's custom fields.
            bundle.putInt("bundle_ad_type", adType);
            adsAdapter.requestBannerAd(mContext, customListener, network.getCustomFields().getPlacementID(), null, null, bundle);
        } else {
            customListener.onAdFailedToLoad(0);
        }
    }

    private CustomEventBanner getNetworkWithFilledAd() {
        // The filled-ad network wins only if its priority is below maxNetworkPriority and no
        // higher than the current network's; with current priority 3 and max 5, a filled network
        // of priority 2 is taken, one of priority 4 is not. Taking it also overwrites
        // this.network.
        Network prefNetwork = adsManager.getNetworkWithFilledAds();

        if (prefNetwork != null
                && prefNetwork.getPriority() < maxNetworkPriority
                && this.network != null
                && this.network.getPriority() >= prefNetwork.getPriority()) {
            this.network = prefNetwork;
            return NativeAdAdapterFactory.getNativeAdapter(prefNetwork, adsManager);
        } else {
            return null;
        }
    }

    /**
     * retry with next network if any
     * else give up and return.
     *
     * @return true if we can retry / false when we can't anymore
     */
    private boolean retry() {
        if (destroyed)
            return false;

        // Both counters grow before the manager is asked, so the first failure on a network asks
        // with retry count 1.
        totalRetryCount++;
        networkRetryCount++;

        final Network oldNetwork = this.network;

        // Without an adapter, another try on the same network cannot succeed, so the manager is
        // asked as if two attempts had failed here.
        if (adsAdapter == null)
            networkRetryCount = 2;

        // A retry on the same network waits 2000 ms; a change of network drops the delay to 0 and
        // resets the per-network count.
        int retryDelay = 2000;
        this.network = adsManager.getNetworkByRetryCount(networkRetryCount, oldNetwork);

        if (this.network != null) {
            if (oldNetwork != this.network) {
                retryDelay = 0; // retry immediately
                networkRetryCount = 0;
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Changed network to  " + this.network.getNetworkName());
            }

            // A network beyond the priority bound ends the chain; for example, with max 3 and a
            // next priority of 4 the old network is restored, so getNetworkName and getNetwork
            // still report the last one tried.
            if (this.network.getPriority() > maxNetworkPriority) {
                this.network = oldNetwork;
                return false;
            }

            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Retrying ad request in " + retryDelay + " ms");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The previous adapter is destroyed only when the posted request runs, just
                    // before requestForAd replaces it.
                    if (adsAdapter != null) {
                        adsAdapter.onDestroy(); // remove previous ad if any
                    }
                    requestForAd();
                }
            }, retryDelay);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void recordManualImpression() {
        // Counts the impression in both limiters, though only the network limiter is checked
        // before a request.
        mNetworkCapLimiter.recordImpression();
        mAdUnitCapLimiter.recordImpression();
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return mNetworkCapLimiter.hasReachedCap();
    }

    @Override
    public void destroy() {
        // Setting the flag first means a late adapter failure goes straight to the caller instead
        // of scheduling a new retry.
        destroyed = true;
        if (adsAdapter != null)
            adsAdapter.onDestroy();

        // A null token removes every pending retry Runnable posted on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View view) {
        adView = view;
    }

    @Override
    public String toString() {
        // Shows the network name and total retries, for example "[Facebook,3]".
        return String.format("[%s,%d]", getNetworkName(), totalRetryCount);
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public int getMaxNetworkPriority() {
        return maxNetworkPriority;
    }

    public void setMaxNetworkPriority(int maxNetworkPriority) {
        this.maxNetworkPriority = maxNetworkPriority;
    }

    public static class NativeAdAdapterFactory {
        /**
         * Matches network names ignoring case; unlisted names, and SharethroughSandwich without
         * custom fields, return null, which requestForAd turns into a failure.
         */
        public static CustomEventBanner getNativeAdapter(Network network, NativeAdsManager adsManager) {
            if (network.getNetworkName().equalsIgnoreCase("Facebook")) {
                return new NativeFBAudienceAdsAdapter(adsManager.getFacebookAdFactory(), false);
            } else if (network.getNetworkName().equalsIgnoreCase("Flurry")) {
                return new NativeFlurryAdsAdapter(adsManager.getFlurryAdFactory());
            } else if (network.getNetworkName().equalsIgnoreCase("Sharethrough")) {
                return new NativeSharethroughAdsAdapter(network, adsManager.getDefaultSharethroughAdFactory());
            } else if (network.getNetworkName().equalsIgnoreCase("Admob")) {
                return new NativeDFPAdapter(network);
            } else if (network.getNetworkName().equalsIgnoreCase("MoPub")) {
                return new NativeMoPubAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("DFP_DS") ||
                    network.getNetworkName().equalsIgnoreCase("AdmobNative") ||
                    network.getNetworkName().equalsIgnoreCase("AdmobSandwich")) {
                return new NativeDFPAdapter(network);
            } else if (network.getNetworkName().equalsIgnoreCase("FacebookSandwich")) {
                return new NativeFBAudienceAdsAdapter(null, true);
            } else if (network.getNetworkName().equalsIgnoreCase("SharethroughSandwich")) {
                if (network.getCustomFields() != null) {
                    // Uses the Sharethrough factory for this network's placement key instead of
                    // the manager's default one.
                    return new NativeSharethroughAdsAdapter(network, adsManager.getSharethroughAdFactory(network.getCustomFields().getPlacementKey()));
                }
            } else if (network.getNetworkName().equalsIgnoreCase("MobFox")) {
                return new NavieMobFoxAdapter();
            }
            return null;
        }
    }
}
