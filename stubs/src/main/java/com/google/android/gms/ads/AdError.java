// Stand-in for Google Mobile Ads 20.x (com.google.android.gms.ads): plain ad service, no network.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;
    private final AdError cause;

    public AdError(int code, String message, String domain, AdError cause) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + ", cause=" + cause + "}";
    }
}
