/*
 * Describes one ad network entry from the response, with field names mapped by Gson, including a
 * priority used for ordering and a flag recording a failed load. The nested CustomFields holds the
 * placement values that NFADelegate passes to each ad factory. compareTo sorts by ascending
 * priority, so a lower number comes first.
 */
package com.elnovik.nfa;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Network implements Comparable<Network> {

    private String networkName;

    private int priority;

    private ArrayList<Integer> slotReservation;

    private CapLimit capLimit;

    private CustomFields customFields;

    private String adUnit;

    private boolean failedToLoadAds;

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public int getPriority() {
        return priority;
    }

    public ArrayList<Integer> getSlotReservation() {
        return slotReservation;
    }

    public void setCustomFields(CustomFields customFields) {
        this.customFields = customFields;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setCapLimit(CapLimit capLimit) {
        this.capLimit = capLimit;
    }

    public boolean isFailedToLoadAds() {
        return failedToLoadAds;
    }

    public void setFailedToLoadAds(boolean failedToLoadAds) {
        this.failedToLoadAds = failedToLoadAds;
    }

    public static class CustomFields {

        /**
         * Gson maps the JSON keys that contain a space onto these two fields; the other fields use
         * their own names as keys.
         */
        @SerializedName("Client secret")
        private String clientSecret;

        @SerializedName("Client key")
        private String clientKey;

        private String placementID;

        private String placementKey;

        private String dfpPath;

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getClientKey() {
            return clientKey;
        }

        public void setClientKey(String clientKey) {
            this.clientKey = clientKey;
        }

        public void setPlacementKey(String placementKey) {
            this.placementKey = placementKey;
        }

        public void setPlacementID(String placementID) {
            this.placementID = placementID;
        }

        public String getDfpPath() {
            return dfpPath;
        }

        public void setDfpPath(String dfpPath) {
            this.dfpPath = dfpPath;
        }

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }
    }

    /**
     * True only for Facebook and Sharethrough, matched case-insensitively; Flurry, any other name,
     * or a null name gives false.
     */
    public boolean isValuble(){
        return "Facebook".equalsIgnoreCase(networkName)
                || "Sharethrough".equalsIgnoreCase(networkName);
    }

    @Override
    public String toString() {
        return networkName + "," + priority;
    }

    @Override
    public int compareTo(Network other) {
        // Difference of the priorities: 2 compared with 5 gives -3, so the network with priority 2
        // sorts first.
        return this.getPriority() - other.getPriority();
    }
}
