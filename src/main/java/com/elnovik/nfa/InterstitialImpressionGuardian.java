package com.elnovik.nfa;

import com.elnovik.utilities.SharedPreference;

/**
 * Guards against more than one interstitial in a foreground session, whatever network or ad unit shows it.
 * Sessions are the foreground starts SessionManager records.
 */
public class InterstitialImpressionGuardian implements ICapLimiter {

    private static final String KEY_LAST_SESSION = "interstitial_last_session";

    @Override
    public boolean hasReachedCap() {
        // The defaults differ on purpose: with nothing stored (-1) the cap is never reached,
        // because a session read is at least 0. If no foreground start was ever saved,
        // currentSession() is 0, so once an impression is recorded the cap holds until a session
        // is saved.
        return SharedPreference.readLong(KEY_LAST_SESSION, -1) == currentSession();
    }

    @Override
    public void recordImpression() {
        SharedPreference.writeLong(KEY_LAST_SESSION, currentSession());
    }

    private long currentSession() {
        // The session id is the stored start time of the last foreground session. A new foreground
        // start changes it and lifts the cap.
        return SharedPreference.readLong("lastforegroundstart", 0);
    }
}
