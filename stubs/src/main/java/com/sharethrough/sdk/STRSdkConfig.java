// Stand-in for the Sharethrough Android SDK (com.sharethrough.sdk): its server cannot be reached, so every fetch ends with no ads.
package com.sharethrough.sdk;

import android.content.Context;

public class STRSdkConfig {
    final String placementKey;

    public STRSdkConfig(Context context, String placementKey) {
        this.placementKey = placementKey;
    }
}
