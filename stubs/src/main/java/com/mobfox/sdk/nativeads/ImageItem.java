// Stand-in for the MobFox native ads SDK (com.mobfox.sdk): its server cannot be reached, so every load ends with no fill.
package com.mobfox.sdk.nativeads;

public class ImageItem {
    private final String type;
    private final String url;

    public ImageItem(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
