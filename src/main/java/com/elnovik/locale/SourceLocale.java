package com.elnovik.locale;

import com.elnovik.extras.ElnoVikApplication;

/**
 * One content edition of the app: its language and the hosts and subsystem that serve it.
 * Loaded with Gson from the app config (see ElnoVikApplication).
 */
public class SourceLocale {
    private String lang;
    private String nativeLang;
    private String staticContentHost;
    private String contentHost;
    private String subsystem;
    private String configDir;

    /**
     * nativeLang starts equal to lang. configDir is copied from the application config at
     * construction, so the application instance and its config must already exist.
     */
    public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
        this.lang = lang;
        this.nativeLang = lang;
        this.staticContentHost = staticContentHost;
        this.contentHost = contentHost;
        this.subsystem = subsystem;
        this.configDir = ElnoVikApplication.getinstance().config.configDir;
    }

    public String getLang() {
        return lang;
    }

    public String getNativeLang() {
        return nativeLang;
    }

    public String getStaticContentHost() {
        return staticContentHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public String getSubsystem() {
        return subsystem;
    }

    /**
     * @return path, relative to the static content host, of the locale's config files (e.g. sections.json)
     */
    public String configDir() {
        return configDir;
    }
}
