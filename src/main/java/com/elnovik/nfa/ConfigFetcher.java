/*
 * Loads an ad-network configuration (NFAResponse) for one ad type and an optional source,
 * answering from a SharedPreference cache first and going to the network when no valid cache
 * exists or its timestamp has expired. fetchConfig picks the ad unit and tries the cache, then
 * fetchFromNFA builds the URL and sends an async request whose callback parses the JSON with Gson,
 * falls back to the cache on bad or failed responses, and writes fresh data plus a timestamp back
 * to the cache. Every delivered response first passes through handleResponse, which stamps the
 * source and ad unit and sorts the networks. The fields nfaResponse and respondedWithCached are
 * shared between fetchConfig and the network callbacks. A cached answer reaches the listener on
 * the caller's thread, while network results are posted to the main looper.
 */
package com.elnovik.nfa;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;
import static com.elnovik.utilities.LogUtils.TAG_MONETIZATION;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ConfigFetcher {

    public static final int NATIVE = 0;
    public static final int INTERSTITIAL = 1;
    public static final int COMMENTS = 2;
    public static final int ITEM_VIEW = 3;
    public static final int FULL_CONTENT = 4;

    /**
     * Built once when the class loads, from the application's content host; fetchFromNFA fills its
     * three placeholders with the ad unit, SDK level and device type, in that order.
     */
    private static String URL_FMT = ElnoVikApplication.getinstance().config.contentHost + "v1%1s/android/%2s/%3s";
    /**
     * Age limit for the stored timestamp: two hours, or 7,200,000 ms.
     */
    private static final long CACHE_TIME = TimeUnit.HOURS.toMillis(2);
    public static final String TAG = ConfigFetcher.class.getCanonicalName();
    private HTTPSConnection client;
    private NFAResponse nfaResponse;
    private final Context context;
    private boolean isTablet;
    /**
     * Set true once fetchConfig has handed the listener a cached response; onFailure reads it so
     * that a network failure after that stays silent.
     */
    private boolean respondedWithCached;

    public interface onConfigFetchedListener {
        void onFetched(NFAResponse response);

        void onError();
    }

    /**
     * The tablet flag is read from the context that was passed in, before only its application
     * context is kept.
     */
    public ConfigFetcher(Context context) {
        client = new HTTPSConnection(context);
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        this.context = context.getApplicationContext();
    }


    public void fetchConfig(final @AdType int adType, final onConfigFetchedListener listener) {
        fetchConfig(adType, null, listener);
    }

    /**
     * With a valid cache and an expired timestamp, the listener gets onFetched twice: once right
     * away with the cache and once later with the network result. An empty ad unit calls onError
     * at once and sends no request.
     */
    public void fetchConfig(final @AdType int adType, String source, final onConfigFetchedListener listener) {
        final String adUnit = getAdUnit(adType);
        if (TextUtils.isEmpty(adUnit)) {
            LOGW(TAG, "Empty ad unit,skipping request");
            listener.onError();
            return;
        }
        respondedWithCached = false;
        NFAResponse cachedResponse = getCachedResponse(adType, source);
        // return cached response if available
        if (cachedResponse != null) {
            LOGI(TAG_MONETIZATION, String.format("Responded with cache with: adType %s, adUnit %s - %s", adTypeToString(adType), adUnit, cachedResponse.toString()));
            handleResponse(cachedResponse, adUnit, source);
            listener.onFetched(cachedResponse);
            //Cached response was sent.
            respondedWithCached = true;
        }
        // The network is used when no cache was delivered, or when CacheUtil reports the timestamp
        // under the _EXP key as older than CACHE_TIME.
        boolean cacheExpired = CacheUtil.isCacheExpired(getCacheExpirationKey(adType, source), CACHE_TIME);
        // fetch new config only if cache is broken or expired
        if (!respondedWithCached || cacheExpired)
            fetchFromNFA(adType, source, listener, adUnit);
    }

    public void fetchFromNFA(final @AdType int adType, final String source, final onConfigFetchedListener listener, final String adUnit) {
        LOGI(TAG, String.format("Fetching adType %s, adUnit %s from NFA", adTypeToString(adType), adUnit));
        final String systemVersion = getSystemVersion();
        final String deviceType = getDeviceType();
        // For example, ad unit "U" on SDK 33 on a tablet fills the format with "U", "33" and
        // "tablet".
        final String url = String.format(URL_FMT, adUnit, systemVersion, deviceType);
        // The source query parameter is added only when source is non-empty, matching how the
        // cache keys leave out an empty source.
        String urlWithParams = !TextUtils.isEmpty(source) ? CommonUtilities.addURLParameter(url, "source", source) : url;
        client.getDataAsync(urlWithParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If fetchConfig already delivered the cache, the failure is dropped. Otherwise
                // the cache is tried as a fallback, and onError is sent only when there is none.
                if (!respondedWithCached) {
                    nfaResponse = getCachedResponse(adType, source);
                    if (nfaResponse != null) {
                        handleResponse(nfaResponse, adUnit, source);
                        dispatchOnFetched(listener);
                    } else {
                        reportError(e, call.request().url().url());
                        dispatchOnError(listener);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    String responseData = response.body().string();
                    // Cleared first so that an empty body leaves null and is treated as invalid
                    // below.
                    nfaResponse = null;
                    if (!TextUtils.isEmpty(responseData)) {
                        nfaResponse = gson.fromJson(responseData, NFAResponse.class);
                    }
                    /**
                     * use the cached response if the provided one is invalid
                     */
                    boolean freshResponse = isValidResponse(nfaResponse);
                    if (!freshResponse) {
                        nfaResponse = getCachedResponse(adType, source);
                        if (nfaResponse == null) {
                            reportError(null, response.request().url().url());
                            dispatchOnError(listener);
                            return;
                        }
                    }
                    LOGI(TAG_MONETIZATION + " - " + adTypeToString(adType), nfaResponse.toString());
                    LOGI(TAG_MONETIZATION, " URL = " + response.request().url().toString());
                    handleResponse(nfaResponse, adUnit, source);

                    // Only fresh data is cached, so a cache fallback does not refresh the
                    // timestamp and the next fetchConfig call still goes to the network.
                    if (freshResponse) {
                        LOGI(TAG, String.format("Writing NFAResponse of %s to cache", adTypeToString(adType)));
                        SharedPreference.writeString(getCacheKey(adType, source), responseData);
                        SharedPreference.writeLong(getCacheExpirationKey(adType, source), System.currentTimeMillis());
                    }

                    // Unlike onFailure, this path does not check respondedWithCached, so a
                    // listener that was already given the cache gets this result as well.
                    dispatchOnFetched(listener);
                } catch (Exception e) {
                    reportError(e, response.request().url().url());
                    dispatchOnError(listener);
                }
            }

            // Builds the analytics parameters; a null exception is reported as "Empty response",
            // and a host address is added only if a DNS lookup of the request host succeeds.
            protected void reportError(Exception e, URL requestURL) {
                ArrayList<EventParameter> parameters = new ArrayList<>();

                if (e != null) {
                    parameters.add(EventParameter.from("Cause", e.getClass().getCanonicalName()));
                    parameters.add(EventParameter.from("Message", TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
                } else {
                    parameters.add(EventParameter.from("Cause", "Empty response"));
                }
                if (requestURL != null)
                    try {
                        parameters.add(EventParameter.from("IP", InetAddress.getByName(requestURL.getHost()).getHostAddress()));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                parameters.add(EventParameter.from("Has internet", NetworkUtil.hasInternet(context)));
                parameters.add(EventParameter.from("Time", System.currentTimeMillis()));

                AnalyticsManager.log("NFA Error", parameters.toArray(new EventParameter[parameters.size()]));
            }
        });
    }

    private void forceNetwork(List<Network> networksList, String name, String placementId) {
    }


    /**
     * Changes the response in place and does nothing when it has no network list; Network's
     * natural ordering decides the sort.
     */
    private void handleResponse(NFAResponse nfaResponse, String adUnit, String source) {
        if (nfaResponse == null || nfaResponse.getNetworks() == null)
            return;
        nfaResponse.sourceUsed = source;
        for (Network n : nfaResponse.getNetworks())
            n.setAdUnit(adUnit);
        Collections.sort(nfaResponse.getNetworks());
    }

    /**
     * The runnable reads the nfaResponse field when it runs on the main thread, not when it is
     * posted.
     */
    private void dispatchOnFetched(final onConfigFetchedListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(nfaResponse);
            }
        });
    }

    private void dispatchOnError(final onConfigFetchedListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    /**
     * Returns null when the entry is missing, cannot be parsed or fails isValidResponse; expiry is
     * not checked here, so a stale entry is still returned.
     */
    private NFAResponse getCachedResponse(int adType, String source) {
        LOGI(TAG, String.format("Recovering NFAResponse of %s", adTypeToString(adType)));
        String cache = SharedPreference.readString(getCacheKey(adType, source), "");
        if (TextUtils.isEmpty(cache))
            return null;
        try {
            Gson gson = new Gson();
            NFAResponse recovered = gson.fromJson(cache, NFAResponse.class);
            if (isValidResponse(recovered)) {
                LOGI(TAG, String.format("Recovered - %s", recovered.toString()));
                return recovered;
            }
        } catch (Exception e) {
            LOGI(TAG, String.format("Could not recover - %s", adTypeToString(adType)));
            return null;
        }
        return null;
    }

    private boolean isValidResponse(NFAResponse nfaResponse) {
        return !(nfaResponse == null || nfaResponse.getNetworks() == null || nfaResponse.getNetworks().isEmpty());
    }

    private String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getDeviceType() {
        return isTablet ? "tablet" : "phone";
    }

    /**
     * Starts from the native unit, which any type not listed below keeps. INTERSTITIAL prefers a
     * non-empty value stored under that preference key and otherwise uses the built-in
     * interstitial unit. COMMENTS has its own unit.
     */
    public static String getAdUnit(@AdType int adType) {
        String adUnit = ElnoVikApplication.getDFPNativeUnitID();

        if (adType == INTERSTITIAL) {
            String remote = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
            if (TextUtils.isEmpty(remote)) {
                adUnit = ElnoVikApplication.getDFPInterstitialUnitID();

            } else {
                adUnit = remote;
            }
        } else if (adType == NATIVE) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();

        } else if (adType == ITEM_VIEW) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == COMMENTS) {
            adUnit = ElnoVikApplication.getDfpCommentsUnitID();
        } else if (adType == FULL_CONTENT) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        }

        return adUnit;
    }

    /**
     * For example, COMMENTS with source "push" gives "NFA_commentspush"; an empty source gives
     * "NFA_comments".
     */
    public String getCacheKey(@AdType int adType, String source) {
        return "NFA_" + (adTypeToString(adType).concat(TextUtils.isEmpty(source) ? "" : source));
    }

    /**
     * Same key as getCacheKey with "_EXP" appended; it holds the time of the last fresh write.
     */
    public String getCacheExpirationKey(@AdType int adType, String source) {
        return "NFA_" + (adTypeToString(adType).concat(TextUtils.isEmpty(source) ? "" : source).concat("_EXP"));
    }

    /**
     * Any value that is not a known type maps to "", so such types share the cache key "NFA_".
     */
    public static String adTypeToString(@AdType int type) {
        if (type == NATIVE) return "feed";
        if (type == COMMENTS) return "comments";
        if (type == INTERSTITIAL) return "interstitial";
        if (type == ITEM_VIEW) return "itemview";
        if (type == FULL_CONTENT) return "full_content";
        return "";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }
}
