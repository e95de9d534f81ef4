/*
 * Looks up the SoapboxManager through the application's component on each call. It works only
 * after ElnoVikApplication.onCreate has built that component, and every holder receives the
 * component's single SoapboxManager.
 */
package com.elnovik.di;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxManager;

/**
 * Hands the app-wide managers to activities and fragments
 */
public class ManagersProvider {
    private final ElnoVikApplication app;

    public ManagersProvider(ElnoVikApplication app) {
        this.app = app;
    }

    public SoapboxManager getSoapboxManager() {
        return app.getAppComponent().provideSoapboxManager();
    }
}
