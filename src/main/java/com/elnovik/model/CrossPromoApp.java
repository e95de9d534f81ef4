/*
 * Plain holder of an app's display name, package name and download link; iconURL is not set by the
 * constructor and stays null until assigned.
 */
package com.elnovik.model;

public class CrossPromoApp {
    public String displayName;
    public String packageName;
    public String downloadLink;
    public String iconURL;

    public CrossPromoApp(String displayName, String packageName, String downloadLink) {
        this.displayName = displayName;
        this.packageName = packageName;
        this.downloadLink = downloadLink;
    }
}
