// Stand-in for the MobFox native ads SDK (com.mobfox.sdk): its server cannot be reached, so every load ends with no fill.
package com.mobfox.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Native {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeListener listener;

    public Native(Context context) {
    }

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    public void load(final String inventoryHash) {
        // Always answers with an error and never requests an ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeError(new Exception("no fill for " + inventoryHash));
                }
            }
        });
    }
}
