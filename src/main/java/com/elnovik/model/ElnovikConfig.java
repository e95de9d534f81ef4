/*
 * Holds the app's configuration: host names and keys as public fields on the outer object, and a
 * nested AppConfig with timeouts, feature flags, share message formats, ad unit ids and URLs.
 * AppConfig fields are package-private and have only getters, so code outside this package can
 * read them but not set them. A fresh AppConfig is created along with the outer object, so
 * getAppConfig returns null only after setAppConfig is given null.
 */
package com.elnovik.model;

public class ElnovikConfig {

    /**
     * A non-static inner class, so each instance is tied to an enclosing ElnovikConfig and must be
     * created from one.
     */
    public class AppConfig {

        /**
         * Numeric and boolean settings default to 0 and false when never assigned, and their
         * getters return those defaults.
         */
        int minimalIndexCountForHiding;

        int serverTimeoutSeconds;
        int serverReconnectAttempts;
        boolean alwaysShowThumbnails;
        boolean clientMayShowAds;
        boolean clientVersionIsObsolete;
        String appURL;

        String facebookLikeURL;

        /**
         * String settings default to null, except imageBasePath, so callers of the format and URL
         * getters must handle null.
         */
        String editorTitle;
        String editorURL;
        String defaultShareFormat;
        String twitterAppShareMessageFormat;
        String twitterShareMessageFormat;
        String twitterShareMessageFormatV2;
        String emailAppShareMessageFormat;
        String emailShareMessageFormat;
        String emailShareMessageFormatV2;
        String facebookAppShareMessageFormat;
        String facebookShareMessageFormat;

        String facebookShareActionTitle;
        String facebookShareActionURL;
        String facebookShareActionMessage;

        /**
         * The image base path for the JSON returned for fullContent.
         */
        String imageBasePath = "wimg/";

        /**
         * Exposed through getDfpBannerUnitID and getDfpInterstitialUnitID, whose names drop the
         * android_ prefix.
         */
        String android_dfpBannerUnitID;

        String android_dfpInterstitialUnitID;

        /**
         * Read through isUsingDFPServer.
         */
        boolean useDFPServer;

        String scoreboardURL;

        boolean amplitudeDisabled;

        /**
         * The image base path for the JSON returned for fullContent.
         */
        public String getImageBasePath() {
            return imageBasePath;
        }

        public String getEmailShareMessageFormatV2() {
            return emailShareMessageFormatV2;
        }

        public String getTwitterShareMessageFormat() {
            return twitterShareMessageFormat;
        }

        public String getTwitterShareMessageFormatV2() {
            return twitterShareMessageFormatV2;
        }

        public String getFacebookShareMessageFormat() {
            return facebookShareMessageFormat;
        }

        public String getEmailAppShareMessageFormat() {
            return emailAppShareMessageFormat;
        }

        public String getTwitterAppShareMessageFormat() {
            return twitterAppShareMessageFormat;
        }

        public String getFacebookAppShareMessageFormat() {
            return facebookAppShareMessageFormat;
        }

        public int getServerTimeoutSeconds() {
            return serverTimeoutSeconds;
        }

        public int getServerReconnectAttempts() {
            return serverReconnectAttempts;
        }

        public boolean isClientMayShowAds() {
            return clientMayShowAds;
        }

        public boolean isClientVersionIsObsolete() {
            return clientVersionIsObsolete;
        }

        public String getAppURL() {
            return appURL;
        }

        public int getMinimalIndexCountForHiding() {
            return minimalIndexCountForHiding;
        }

        public boolean isAlwaysShowThumbnails() {
            return alwaysShowThumbnails;
        }

        public String getFacebookShareActionMessage() {
            return facebookShareActionMessage;
        }

        public String getFacebookShareActionTitle() {
            return facebookShareActionTitle;
        }

        public String getFacebookShareActionURL() {
            return facebookShareActionURL;
        }

        public String getFacebookLikeURL() {
            return facebookLikeURL;
        }

        public String getEditorTitle() {
            return editorTitle;
        }

        public String getEditorURL() {
            return editorURL;
        }

        public String getDfpBannerUnitID() {
            return android_dfpBannerUnitID;
        }

        public String getDfpInterstitialUnitID() {
            return android_dfpInterstitialUnitID;
        }

        public boolean isUsingDFPServer() {
            return useDFPServer;
        }

        public String getScoreboardURL() {
            return scoreboardURL;
        }

        public boolean isAmplitudeDisabled() {
            return amplitudeDisabled;
        }

        public String getDefaultShareFormat() {
            return defaultShareFormat;
        }
    }

    /**
     * Public fields with no getters or setters, each null until assigned.
     */
    public String staticContentHost;
    public String previewLocale;
    public String flurryKey;
    public String configDir;
    public String contentHost;
    public String socialHost;
    public String subsystem;

    /**
     * Created eagerly, with an implicit reference to this outer instance.
     */
    public AppConfig appConfig = new AppConfig();

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Replaces the whole AppConfig object; code that still holds the old instance keeps seeing the
     * old values.
     */
    public void setAppConfig(AppConfig mAppConfig) {
        this.appConfig = mAppConfig;
    }

}
