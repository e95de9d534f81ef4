// Stand-in for the MobFox native ads SDK (com.mobfox.sdk): its server cannot be reached, so every load ends with no fill.
package com.mobfox.sdk.nativeads;

import com.mobfox.sdk.customevents.CustomEventNative;

public interface NativeListener {

    void onNativeReady(Native aNative, CustomEventNative event, NativeAd ad);

    void onNativeError(Exception e);

    void onNativeClick(NativeAd ad);
}
