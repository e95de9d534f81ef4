package com.elnovik.data.cache;

/**
 * Expires the cached data once ttl millis passed since the last update
 */
public class BasicCachePolicy implements CachePolicy {
    private final long ttl;
    /**
     * Stays 0 until the first update(), so a new policy counts as expired.
     */
    private long lastUpdate;

    public BasicCachePolicy(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public void update() {
        lastUpdate = System.currentTimeMillis();
    }

    @Override
    public boolean isExpired() {
        // Exactly ttl is still fresh: with ttl 1000, the data expires 1001 ms after the update.
        return System.currentTimeMillis() - lastUpdate > ttl;
    }
}
