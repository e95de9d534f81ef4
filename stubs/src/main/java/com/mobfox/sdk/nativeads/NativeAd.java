// Stand-in for the MobFox native ads SDK (com.mobfox.sdk): its server cannot be reached, so every load ends with no fill.
package com.mobfox.sdk.nativeads;

import android.content.Context;

import java.util.List;

public class NativeAd {
    private final List<TextItem> texts;
    private final List<ImageItem> images;

    public NativeAd(List<TextItem> texts, List<ImageItem> images) {
        this.texts = texts;
        this.images = images;
    }

    public List<TextItem> getTexts() {
        return texts;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public void fireTrackers(Context context) {
        // a stand-in ad carries no impression trackers to call
    }
}
