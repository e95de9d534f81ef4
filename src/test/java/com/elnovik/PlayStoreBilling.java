// Stands in for the Play Store's in-app billing service (IInAppBillingService) so that Play Billing 4.0.0 can connect
// under Robolectric. It answers unpaid: billing is supported, nothing is owned, nothing was ever bought, the asked skus
// have details; every other call (buy, consume, acknowledge ...) gets an error code.
package com.elnovik;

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

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreBilling extends Binder implements zzd {
    private static final String PACKAGE = "com.android.vending";
    private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0;
    private static final int ERROR = 6;

    /** Makes the billing service intent resolve to the Play Store and binding to it hand out this service. */
    public static void install() {
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.billing.iab.InAppBillingService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION));
        Intent bind = new Intent(ACTION).setPackage(PACKAGE).setComponent(service);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, service, new PlayStoreBilling());
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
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
        return noPurchases();
    }

    /** getPurchasesExtraParams */
    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return noPurchases();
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
        return response(ERROR);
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
        return response(ERROR);
    }

    /** getSubscriptionManagementIntent (price change confirmation) */
    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        return response(ERROR);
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
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
