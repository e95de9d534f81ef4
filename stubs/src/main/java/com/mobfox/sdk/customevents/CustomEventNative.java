// Stand-in for the MobFox native ads SDK (com.mobfox.sdk): its server cannot be reached, so every load ends with no fill.
package com.mobfox.sdk.customevents;

import android.view.View;

public interface CustomEventNative {

    void registerViewForInteraction(View view);
}
