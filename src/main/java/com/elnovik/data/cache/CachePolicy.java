/*
 * Expiry contract for cached data: update marks the data fresh, and isExpired reports staleness.
 */
package com.elnovik.data.cache;

public interface CachePolicy {
    void update();

    boolean isExpired();
}
