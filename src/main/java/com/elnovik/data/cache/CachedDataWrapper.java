/*
 * Pairs cached data with a CachePolicy that decides expiry; the policy is updated on construction
 * and on each setData.
 */
package com.elnovik.data.cache;

import java.util.concurrent.TimeUnit;

public class CachedDataWrapper<T> {
    T data;
    CachePolicy policy;

    public CachedDataWrapper(T data, CachePolicy policy) {
        this.data = data;
        this.policy = policy;
        // policy must not be null, since update is called on it at once.
        policy.update();
    }

    public CachedDataWrapper(T data) {
        // Passes 600000 ms, ten minutes, to BasicCachePolicy.
        this(data, new BasicCachePolicy(TimeUnit.MINUTES.toMillis(10)));
    }

    public boolean isExpired() {
        return policy.isExpired();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        policy.update();
    }
}
