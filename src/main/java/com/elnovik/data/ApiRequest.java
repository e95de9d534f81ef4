/*
 * Base request holding fetch flags; when forceNetwork is true, CacheableApi.memory emits nothing,
 * so the fetch goes straight to the network.
 */
package com.elnovik.data;

public abstract class ApiRequest {
    public boolean forceNetwork;
    public boolean forceCache;
    public boolean isConfigChange;

    public ApiRequest() {}

    public ApiRequest(boolean forceNetwork) {
        this(forceNetwork, false);
    }

    public ApiRequest(boolean forceNetwork, boolean isConfigChange) {
        this.forceNetwork = forceNetwork;
        this.isConfigChange = isConfigChange;
    }

    /**
     * Subclasses return a string that identifies this request.
     */
    public abstract String key();
}
