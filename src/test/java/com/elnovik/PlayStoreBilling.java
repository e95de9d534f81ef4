// Stands in for the Play Store's in-app billing service (IInAppBillingService) so that Play Billing 4.0.0 can connect
// under Robolectric. It answers unpaid: billing is supported, nothing is owned, nothing was ever bought, the asked skus
// have details. A purchase is made only by a test's own call: the buy intent opens the Play Store's purchase screen,
// whose part completePurchase() plays; the bought sku is then owned and can be acknowledged. Other calls get an error.
package com.elnovik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.play_billing.zzd;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreBilling extends Binder implements zzd {
    /**
     * Package and bind action the billing client resolves; DESCRIPTOR is the interface name
     * queryLocalInterface must match.
     */
    private static final String PACKAGE = "com.android.vending";
    private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /**
     * Codes written into each reply Bundle under RESPONSE_CODE, or returned directly by the int
     * methods.
     */
    private static final int OK = 0;
    private static final int ERROR = 6;
    /**
     * Action of the activity intent wrapped in the buy intent; completePurchase plays the screen
     * it names.
     */
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    /** The skus bought, each with whether its purchase was acknowledged. */
    private static final Map<String, Boolean> owned = new LinkedHashMap<>();
    /**
     * Static like owned, so both are shared by every service instance. zzg sets it and
     * completePurchase reads it, so a buy intent must be requested first; install() clears owned
     * but leaves this as it was.
     */
    private static String skuOnScreen;

    /** Makes the billing service intent resolve to the Play Store and binding to it hand out this service. */
    public static void install() {
        // owned is static, so it is cleared here to drop purchases made before this install.
        owned.clear();
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.billing.iab.InAppBillingService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering the service and its intent filter lets the client's lookup of the bind
        // action resolve to the Play Store package.
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION));
        // bindService with this intent then connects to a new PlayStoreBilling instead of a real
        // service.
        Intent bind = new Intent(ACTION).setPackage(PACKAGE).setComponent(service);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, service, new PlayStoreBilling());
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Returning this for the billing descriptor lets the client's interface conversion use the
        // object in-process, so calls reach these methods directly without parcelling; any other
        // descriptor gets null.
        return DESCRIPTOR.equals(descriptor) ? this : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** isBillingSupported */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        return OK;
    }

    /** isBillingSupportedExtraParams */
    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    /** getPurchases */
    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuation token are ignored: every owned sku comes back in one page,
        // whatever type is asked.
        return purchases(packageName);
    }

    /** getPurchasesExtraParams */
    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return purchases(packageName);
    }

    /** getPurchaseHistory */
    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return noPurchases();
    }

    /** getSkuDetails */
    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return skuDetails(type, skusBundle);
    }

    /** getSkuDetailsExtraParams */
    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skusBundle, Bundle extraParams) {
        return skuDetails(type, skusBundle);
    }

    /** consumePurchase */
    @Override
    public int zza(int apiVersion, String packageName, String purchaseToken) {
        return ERROR;
    }

    /** acknowledgePurchaseExtraParams */
    @Override
    public Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        // purchase() makes tokens as token- plus the sku, so stripping the prefix recovers it;
        // token-premium gives premium. An unknown sku answers ERROR, and a known one is marked
        // acknowledged, which the next purchase JSON reports.
        String sku = purchaseToken.replace("token-", "");
        if (!owned.containsKey(sku)) {
            return response(ERROR);
        }
        owned.put(sku, true);
        return response(OK);
    }

    /** consumePurchaseExtraParams */
    @Override
    public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return response(ERROR);
    }

    /** getBuyIntent */
    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(ERROR);
    }

    /** getBuyIntentExtraParams */
    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String developerPayload,
                      Bundle extraParams) {
        // The sku is kept for completePurchase. The returned BUY_INTENT is an immutable
        // PendingIntent for the purchase-screen action in the Play Store package.
        skuOnScreen = sku;
        Intent screen = new Intent(PURCHASE_SCREEN).setPackage(PACKAGE);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** getSubscriptionManagementIntent (price change confirmation) */
    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        return response(ERROR);
    }

    /**
     * The Play Store's purchase screen, opened by the billing flow's activity: the user pays, the sku is owned and the
     * screen returns the purchase to that activity.
     */
    public static void completePurchase(Activity billingFlow) {
        // false means bought but not yet acknowledged, so the purchase JSON reports acknowledged
        // false until zzd runs for this sku.
        owned.put(skuOnScreen, false);
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchase(billingFlow.getPackageName(), skuOnScreen));
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        // Robolectric recorded the billing activity's last IntentSender launch; its request code
        // routes this RESULT_OK, with the purchase data and an empty signature, to that activity's
        // onActivityResult.
        shadowOf(billingFlow).callOnActivityResult(shadowOf(billingFlow).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, result);
    }

    private static String purchase(String packageName, String sku) {
        // purchaseToken takes the token- plus sku form that zzd parses, and acknowledged is read
        // from owned at the moment this is built.
        return "{\"orderId\":\"GPA.0000-" + sku + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token-"
                + sku + "\",\"acknowledged\":" + owned.get(sku) + "}";
    }

    private static Bundle purchases(String packageName) {
        // The three lists are parallel: index i of each belongs to the same sku, in owned's
        // insertion order.
        Bundle bundle = noPurchases();
        for (String sku : owned.keySet()) {
            bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(sku);
            bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase(packageName, sku));
            bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
        }
        return bundle;
    }

    private static Bundle noPurchases() {
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return bundle;
    }

    private static Bundle skuDetails(String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // Every asked sku gets the same offer with the asked type echoed; price_amount_micros
        // 1990000 divided by 1,000,000 gives the 1.99 in the price string.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$1.99\","
                    + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\","
                    + "\"title\":\"Remove ads\",\"description\":\"Read the news without ads\"}");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    private static Bundle response(int code) {
        // Only RESPONSE_CODE is set here; callers add their data keys to the returned Bundle.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
