/*
 * Picks the impression limiter and default cap by app: for one fixed package name a
 * HarifCapLimiter and a null default cap, otherwise a CapLimiter keyed on the interstitial unit
 * alone with CapLimit(1, 1).
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.extras.ElnoVikApplication;

public class CapLimiterFactory {
    public static ICapLimiter getInstance(Context context, CapLimit capLimit) {
        if (isHarif(context)) {
            return new HarifCapLimiter();
        } else {
            return new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), capLimit);
        }
    }

    public static CapLimit getDefaultCapLimit(Context context) {
        return isHarif(context) ? null : new CapLimit(1, 1);
    }

    public static boolean isHarif(Context context) {
        return context.getPackageName().equals("com.conduit.app_7a14dd7451a24ce19f9e94925e80ee09.app");
    }
}
