// Stand-in for the Sharethrough Android SDK (com.sharethrough.sdk): its server cannot be reached, so every fetch ends with no ads.
package com.sharethrough.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Sharethrough {
    private static final String TAG = "Sharethrough";

    private final STRSdkConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnStatusChangeListener onStatusChangeListener;

    public interface OnStatusChangeListener {

        void newAdsToShow();

        void noAdsToShow();
    }

    public Sharethrough(STRSdkConfig config) {
        this.config = config;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        onStatusChangeListener = listener;
    }

    public void fetchAds() {
        Log.i(TAG, "no fill for placement " + config.placementKey);
        // Posts noAdsToShow on every call; no request leaves the device.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onStatusChangeListener != null) {
                    onStatusChangeListener.noAdsToShow();
                }
            }
        });
    }

    public int getNumberOfAdsReadyToShow() {
        return 0;
    }

    public boolean isAdAtPosition(int position) {
        return false;
    }

    public void putCreativeIntoAdView(BasicAdView adView, int position) {
        // no creative is ever fetched, so there is none at any position: the view keeps its empty layout
    }
}
