package com.elnovik.nfa;

import java.util.List;

/**
 * Ad configuration of one ad unit: the networks to walk in priority order and the ad unit's cap.
 */
public class NFAResponse {

    private List<Network> networks;

    private CapLimit capLimit;

    /**
     * transient, so Gson leaves it out when parsing and serializing. It is set after parsing to
     * record where the config came from.
     */
    transient String sourceUsed;

    public List<Network> getNetworks() {
        return networks;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    @Override
    public String toString() {
        return "NFAResponse{networks=" + networks + ", capLimit=" + capLimit + ", source=" + sourceUsed + "}";
    }
}
