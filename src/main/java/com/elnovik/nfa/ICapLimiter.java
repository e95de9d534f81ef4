/*
 * Checks whether an ad impression cap is reached and records impressions.
 */
package com.elnovik.nfa;

public interface ICapLimiter {

    boolean hasReachedCap();

    void recordImpression();
}
