// Stand-in for Google Mobile Ads 20.x (com.google.android.gms.ads): plain ad service, no network.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd {
}
