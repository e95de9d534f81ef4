/*
 * Decides whether ads should be shown by combining three sources: a server-side trial check,
 * Google Play Billing purchases of the ad-removal product, and a server "adsFree" flag. A single
 * shared instance builds a BillingClient when a listener is added. Once billing setup succeeds it
 * runs checkAdRemovalStatus, which fills a fresh IABData on a background thread through
 * checkTrial, checkPurchase and checkAdsFree, in that order. Back on the UI thread it saves the
 * results to SharedPreference, notifies listeners and sends local broadcasts. Purchases start in
 * purchaseAdRemoval, return through the purchases-updated listener, and there they are
 * acknowledged and the status check runs again.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.AdsRemovalActivity;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class AdsRemovalHelper {
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Compared with the SKU details response code; it has the same value, 0, as
     * BillingResponseCode.OK.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Passed to every listener's onError when billing setup fails or a status check does not fully
     * succeed.
     */
    public static final int IABHELPER_ERROR = -1000;
    public static final int IABHELPER_OK = 1000;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static String TAG = AdsRemovalHelper.class.getName();
    /**
     * Product id of the ad-removal item; a purchase counts as removal only when its first SKU
     * equals this string.
     */
    public static final String AD_REMOVAL_SKU = "ads_removal";
    public static final String TEST_SKU = "android.test.purchased";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdsRemovalHelper instance;
    private final Context context;
    private final HTTPSConnection client;
    /**
     * Registration order is the order in which the dispatch methods call listeners; adding one can
     * start binding and removing the last one unbinds.
     */
    private ArrayList<IABEventListener> listeners;
    /**
     * Built in bindIAB and set to null when the billing service disconnects.
     */
    private BillingClient billingClient;
    private ServiceConnection mServiceConn;
    /**
     * Replaced with a new object at the start of every status check on the worker thread; volatile
     * makes the new reference visible to UI-thread readers. It stays null until the first check
     * starts.
     */
    private volatile IABData mData;
    private boolean isServiceBounded;
    /**
     * Set only when billing setup returns OK; bindIAB and checkAdRemovalStatus both return early
     * depending on it.
     */
    private boolean isIABSetupDone;
    private AdsRemovalActivity activity;
    /**
     * Last product id reported by the details query; used only in log text.
     */
    private String sku;
    /**
     * start is set when binding begins, so the total reported by the status check includes binding
     * time.
     */
    private long start, end;
    private String URL_FMT_TRIAL = "http://iap.server.example/api/android/check_trial/%1s/%2s";
    /**
     * Set together with isAdsFree by setIsAdsFree; once true, checkAdsFree uses the stored value
     * instead of calling the server.
     */
    private boolean isAdsFreeResponseAvailable;
    private boolean isAdsFree;
    /**
     * Set by beginTrial; it forces a server trial query even while on_trial is false, and it makes
     * each successful check broadcast EVENT_IAB_TRIAL_STARTED.
     */
    private boolean firstTrialRequest;
    /**
     * Previous ads-free value, kept so a change can be broadcast after each check.
     */
    private boolean lastAdsFreeState;
    /**
     * Filled by the details callback in checkPurchase; purchaseAdRemoval does nothing while it is
     * empty.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Both lists are written by billing callbacks and read by checkPurchase after it waits on the
     * latch.
     */
    private List<Purchase> purchaseQuerySkus;
    private List<PurchaseHistoryRecord> purchaseHistoryRecords;

    /**
     * Receives purchase updates from the billing client.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseResults) {
            // Results that arrive while the client is not ready are only logged with the debug
            // message.
            if (billingClient.isReady()) {
                // An OK code with a null list fails this test and falls through the chain below to
                // the "Failed to purchase" log.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseResults != null) {
                    // The SKU checked inside the loop is read from this first purchase for every
                    // entry, not from the current entry.
                    Purchase purchase = purchaseResults.get(0);
                    for (Purchase purchasesList : purchaseResults) {
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        // Only PURCHASED entries with the ad-removal SKU are acknowledged and
                        // announced; PENDING and UNSPECIFIED entries send false to listeners, and
                        // any other state does nothing.
                        if (purchasesList.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            String sk = purchase.getSkus().get(0);
                            if (sk.equals(AD_REMOVAL_SKU)) {
                                // Play Billing refunds purchases that stay unacknowledged, so the
                                // token of this entry is acknowledged here.
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchasesList.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                // Only a successful acknowledgement shows the toast;
                                                // a failure is ignored silently.
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    Toast.makeText(context.getApplicationContext(), "You have made the purchase consumed ", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                // Listeners and the status recheck run right away, without waiting
                                // for the acknowledgement result.
                                dispatchFireIAP(true);
                                onAdRemovalPurchased();
                                LogUtils.LOGI(TAG, "You have bought the " + sku + ". Excellent choice");
                            }
                        } else if (purchasesList.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            dispatchFireIAP(false);
                        } else if (purchasesList.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                            dispatchFireIAP(false);
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    LogUtils.LOGI(TAG, "Cancelled the purchase " + sku);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    LogUtils.LOGI(TAG, "Item already owned " + sku);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    LogUtils.LOGI(TAG, "Service Disconnected " + sku);
                } else {
                    LogUtils.LOGI(TAG, "Failed to purchase ad " + sku);
                }
            } else {
                LogUtils.LOGI(TAG, "Failed to purchase ad " + billingResult.getDebugMessage());
            }

        }
    };

    private AdsRemovalHelper(Context context) {
        // Only the application context is kept, so the shared instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.client = new HTTPSConnection(context);
        listeners = new ArrayList<>();
    }

    /**
     * The context from the first call builds the instance; contexts passed later are ignored.
     */
    public static AdsRemovalHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdsRemovalHelper(context);
        }
        return instance;
    }

    public void addListener(IABEventListener listener) {
        // Binding starts before the listener is stored; the setup result comes back later through
        // a callback.
        if (!isServiceBounded) {
            bindIAB();
        }
        listeners.add(listener);
    }

    public void removeListener(IABEventListener listener) {
        listeners.remove(listener);
        // ArrayList.remove of a listener that was never added changes nothing, but unbind still
        // runs if the list is empty.
        if (listeners.isEmpty()) {
            unbindIAB();
        }
    }

    public void purchaseAdRemoval(Activity activity) {

        LogUtils.LOGI(TAG, "sku details " + mSkuDetailsMap);
        // The details come from the query in checkPurchase, so a purchase can only start after at
        // least one status check has reached that query and its callback has run.
        if (mSkuDetailsMap.size() > 0) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetailsMap.get(AD_REMOVAL_SKU))
                    .build();
            LogUtils.LOGI(TAG, "billingflow params " + billingFlowParams);
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }
    }

    public void checkAdRemovalStatus() {
        // Runs only for a logged-in or silently logged-in user and only after billing setup;
        // otherwise it logs and returns.
        if (CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently()) {
            if (!isIABSetupDone) {
                LogUtils.LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");
                return;
            }
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // A new object means values from the previous check never carry over; fields
                    // the checks do not set keep Java defaults.
                    mData = new IABData();
                    // All three checks always run, even after an earlier one fails; each writes
                    // its own fields of mData.
                    boolean trialChecked = checkTrial();
                    boolean adRemovalChecked = checkPurchase();
                    boolean adsFreeChecked = checkAdsFree();
                    end = System.currentTimeMillis();
                    LogUtils.LOGI(TAG, String.format("total checkAdRemovalStatus took %d ms", end - start));
                    // Succeeds only when all three checks succeeded, for example trial true,
                    // purchase true, ads-free false gives false and an error callback.
                    return adRemovalChecked && trialChecked && adsFreeChecked;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        LogUtils.LOGI(TAG, "doneQuery - " + mData.toString());
                        // The stored value is read before it is overwritten, with the new value as
                        // default so a first run counts as unchanged. Example: stored false and
                        // new true make lastAdsFreeState false, and the test below broadcasts
                        // EVENT_ADSFREE_CHANGED.
                        lastAdsFreeState = SharedPreference.readBoolean("ads_free", mData.isAdFree);
                        // These saved flags are what canShowAdsCached and onTrial read when no
                        // live data is needed.
                        SharedPreference.writeBoolean("ad_removal", mData.purchasedRemoval);
                        SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                        SharedPreference.writeBoolean("ads_free", mData.isAdFree);
                        dispatchOnConnected();
                        if (firstTrialRequest) {
                            broadcastEvent("EVENT_IAB_TRIAL_STARTED");
                        }
                        if (lastAdsFreeState != mData.isAdFree) {
                            broadcastEvent("EVENT_ADSFREE_CHANGED");
                        }
                    } else {
                        // On failure nothing is saved, so the cached flags keep their previous
                        // values.
                        dispatchOnError(IABHELPER_ERROR);
                    }
                    // Runs on success and failure, so the next comparison uses this check's value
                    // either way.
                    lastAdsFreeState = mData.isAdFree;
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            LogUtils.LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");
        }
    }

    /**
     * Posts the base JSON from CommentsManager to the profile endpoint. A non-success HTTP status,
     * "success" false, or any exception (network, parse, missing "success" key) gives false. A
     * missing "adsFree" key means false.
     */
    private boolean checkAdsFree() {
        if (isAdsFreeResponseAvailable) {
            mData.isAdFree = isAdsFree;
            return true;
        }
        try {
            JsonObject requestJson = CommentsManager.getBaseJsonObject();
            Response response = client.post(UserProfileManager.URL_PERSONAL_ENG, requestJson.toString());
            if (response.isSuccessful()) {
                String respString = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(respString).getAsJsonObject();
                boolean isSuccess = obj.get("success").getAsBoolean();
                if (!isSuccess) {
                    return false;
                }
                boolean isAdsFree = false;
                if (obj.has("adsFree")) {
                    isAdsFree = obj.get("adsFree").getAsBoolean();
                }
                mData.isAdFree = isAdsFree;
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Static so it can be used without an instance; it reads the saved on_trial flag, false if
     * never written.
     */
    public static boolean onTrial() {
        return SharedPreference.readBoolean("on_trial", false);
    }

    /**
     * Ads are shown only when status data exists and the user is neither on trial, nor purchased
     * removal, nor ads-free; while mData is null the result is false.
     */
    public boolean showAds() {
        if (mData != null) {
            LogUtils.LOGI(TAG, "showAds() " + mData.toString());
        }
        return mData != null &&
                !mData.isInTrial &&
                !mData.purchasedRemoval &&
                !mData.isAdFree;
    }

    /**
     * False until a status check has created mData.
     */
    public boolean purchasedAdRemoval() {
        return mData != null &&
                mData.purchasedRemoval;
    }

    /**
     * Secure ANDROID_ID, used as the device key in the trial request.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getProductId() {
        // Example: a package named a.b gives the product id a.b.ads, the second value of the trial
        // request.
        return context.getPackageName().concat(".ads");
    }

    public boolean startedTrial() {
        // Written only by beginTrial, default false.
        return SharedPreference.readBoolean("started_trial", false);
    }

    private boolean checkTrial() {
        // Before a trial is started, or once it is neither cached as active nor just requested, no
        // request is made and the result is "not in trial" with success.
        if (startedTrial()) {
            if (onTrial() || firstTrialRequest) {
                // The device id and product id fill the two placeholders of the trial URL format.
                String request = String.format(URL_FMT_TRIAL, getDeviceId(), getProductId());
                String json = client.getDataFromServer(request);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        // Gson maps the response to IABData by field name; only the three trial
                        // fields are copied into this check's data.
                        IABData trialData = new Gson().fromJson(json, IABData.class);
                        mData.isInTrial = trialData.isInTrial;
                        mData.timeToExpiration = trialData.timeToExpiration;
                        mData.trialEndDate = trialData.trialEndDate;
                        // trialEndDate is compared with System.currentTimeMillis(), so the server
                        // value is read as epoch milliseconds; an end time 1000 ms in the past
                        // forces isInTrial false.
                        if (System.currentTimeMillis() >= mData.trialEndDate) {
                            mData.isInTrial = false;
                        }
                        // Saving false here means later checks stop calling the server unless
                        // firstTrialRequest is set.
                        SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // An empty response or a parse error returns false and leaves the saved on_trial
                // flag unchanged.
                return false;
            } else {
                mData.isInTrial = false;
                return true;
            }
        } else {
            mData.isInTrial = false;
            return true;
        }
    }

    private boolean checkPurchase() {
        // Runs on the status-check worker thread; each query helper may block it for up to 10
        // seconds.
        try {
            List<String> skuList = new ArrayList<>(1);
            skuList.add(AD_REMOVAL_SKU);
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            // If the client is not ready, nothing is queried, purchasedRemoval keeps its default
            // false and the method still returns true.
            if (billingClient.isReady()) {
                queryPurchasesAsync();
                queryPurchasesHistoryAsync();
                // A query that did not answer leaves its list field as before, null on the first
                // run; size() then throws and the catch returns false.
                LogUtils.LOGI(TAG, "QUE_PUR_LIST_SIZE " + purchaseQuerySkus.size());
                LogUtils.LOGI(TAG, "QUE_PUR_HISTORYLIST_SIZE " + purchaseHistoryRecords.size());
                // The first PURCHASED entry decides the result: it is acknowledged if needed,
                // removal is set from its first SKU, and the method returns at once.
                for (Purchase purchase : purchaseQuerySkus) {
                    String sk = purchase.getSkus().get(0);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                Toast.makeText(context.getApplicationContext(), "You have made the purchase consumed ", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                            // These calls run on the worker thread, so listeners receive
                            // fireIAPDialogEvent off the UI thread here.
                            dispatchFireIAP(true);
                            onAdRemovalPurchased();
                            LogUtils.LOGI(TAG, "You have bought the " + sku + ". Excellent choice");
                        }
                        if (sk.equals(AD_REMOVAL_SKU)) {
                            mData.purchasedRemoval = true;
                        } else {
                            mData.purchasedRemoval = false;
                        }
                        // Returning here skips the details query, so this check's adRemovalPrice
                        // stays null and getAdsRemovalPrice gives an empty string.
                        return true;
                    }
                }
                // Runs only when no PURCHASED entry exists; its callback arrives after this method
                // has returned and writes into whatever object mData refers to at that moment.
                billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK && skuDetailsList != null) {
                                    // The first entry sets the logged product id and the price;
                                    // the loop then stores every returned entry under its own id.
                                    SkuDetails skuDetails = skuDetailsList.get(0);
                                    mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                    sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();
                                    if (sku.equals(AD_REMOVAL_SKU)) {
                                        mData.adRemovalPrice = price;
                                    }
                                    for (SkuDetails sku : skuDetailsList) {
                                        mSkuDetailsMap.put(sku.getSku(), sku);
                                    }
                                }

                            }
                        });

                // Set before the details answer arrives, since nothing was found as purchased.
                mData.purchasedRemoval = false;
            }
            // True even when the details query later fails, because only exceptions count as
            // failure.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void beginTrial() {
        // Saved before the check so checkTrial sees the trial as started, while firstTrialRequest
        // makes it ask the server even though on_trial is still false.
        SharedPreference.writeBoolean("started_trial", true);
        firstTrialRequest = true;
        checkAdRemovalStatus();
    }

    public long getTrialEndDate() {
        // Throws NullPointerException if called before any status check has created mData.
        return mData.trialEndDate;
    }

    public String getAdsRemovalPrice() {
        // Empty string when no check has stored a price yet.
        String price = "";
        if (mData != null && mData.adRemovalPrice != null) {
            price = mData.adRemovalPrice;
        }
        return price;
    }

    public void onAdRemovalPurchased() {
        // The recheck is asynchronous, so the broadcast and the revenue log both happen before it
        // finishes, and the logged price can be empty.
        checkAdRemovalStatus();
        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
        AnalyticsManager.logRevenue(AD_REMOVAL_SKU, getAdsRemovalPrice());
    }

    public static boolean canShowAdsCached() {
        boolean onTrial = onTrial();
        boolean adsFree = SharedPreference.readBoolean("ads_free", false);
        // Purchased defaults to true, so a device with no saved status reports no ads. Example:
        // fresh install gives false, false, true, and the result is false.
        boolean purchased = SharedPreference.readBoolean("ad_removal", true);
        Log.i(TAG, String.format("canShowAdsCached: [onTrial %b,AdsFree %b,Purchased %b]", onTrial, adsFree, purchased));
        return !onTrial && !adsFree && !purchased;
    }

    public void bindIAB() {
        // Once setup has succeeded this returns early, so at most one client is built per
        // successful setup.
        if (isIABSetupDone) {
            LogUtils.LOGI(TAG, "IAB setup done, skipping binding");
            return;
        }
        LogUtils.LOGI(TAG, "Binding to service.");
        start = System.currentTimeMillis();
        if (!isIABSetupDone) {
            LogUtils.LOGI(TAG, "Starting in-app billing setup.");
            // Pending purchases are enabled and purchase updates go to purchasesUpdatedListener.
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    final String debugMessage = billingResult.getDebugMessage();
                    /**
                     * Error bindService response
                     */
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        LogUtils.LOGI(TAG, "Billing service connected with error.");
                        dispatchOnError(IABHELPER_ERROR);
                        return;
                    }
                    /**
                     * Success bindService response
                     */
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        mData.purchasedRemoval = true;
                        return;
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Must be set before the status check, which returns early while this flag
                        // is false.
                        isIABSetupDone = true;
                        end = System.currentTimeMillis();
                        LogUtils.LOGI(TAG, String.format("binding took %d ms", end - start));
                        checkAdRemovalStatus();
                    }
                    checkAdRemovalStatus();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The client is ended and dropped, but isIABSetupDone is left as it is, so
                    // bindIAB keeps returning early.
                    LogUtils.LOGI(TAG, "Billing service disconnected.");
                    billingClient.endConnection();
                    billingClient = null;
                }
            });
        } else {
            throw new IllegalStateException("IAB helper is already set up or destroyed");
        }
    }

    /**
     * Turns the callback query into a blocking call: the callback stores the list and counts down
     * the latch, and the caller waits up to 10 seconds. When the client is not ready it only logs
     * the state and leaves the list unchanged.
     */
    private void queryPurchasesAsync() {

        if (billingClient.isReady()) {
            LogUtils.LOGI(TAG, "queryPurchasesAsync");
            final CountDownLatch answered = new CountDownLatch(1);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchaseResults) {
                            LogUtils.LOGI(TAG, "queryPurchasesAsync list" + purchaseResults);
                            purchaseQuerySkus = purchaseResults;
                            answered.countDown();
                        }
                    });
            awaitAnswer(answered);
        } else {
            LogUtils.LOGI(TAG, "Billing connection state " + billingClient.getConnectionState());
        }
    }

    /**
     * Same blocking pattern as queryPurchasesAsync; the history records are only logged by count
     * in checkPurchase.
     */
    private void queryPurchasesHistoryAsync() {

        if (billingClient.isReady()) {
            LogUtils.LOGI(TAG, "queryPurchasesHistoryAsync");
            final CountDownLatch answered = new CountDownLatch(1);
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                              List<PurchaseHistoryRecord> records) {
                            LogUtils.LOGI(TAG, "PurchaseHistoryRecord list" + records);
                            purchaseHistoryRecords = records;
                            answered.countDown();
                        }
                    });
            awaitAnswer(answered);
        } else {
            LogUtils.LOGI(TAG, "Billing connection state " + billingClient.getConnectionState());
        }
    }


    /**
     * checkPurchase reads the answers of both queries on its background thread: waits for the billing client to give them
     */
    private static void awaitAnswer(CountDownLatch answered) {
        try {
            // The timeout result is ignored, so after 10 seconds the caller goes on with whatever
            // the list field holds.
            answered.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the worker thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void dispatchOnConnected() {
        // Called from onPostExecute, so listeners get onConnected on the UI thread after a fully
        // successful check.
        for (IABEventListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void dispatchFireIAP(boolean isPurchased) {
        // True means a completed ad-removal purchase, false a pending or unspecified one.
        for (IABEventListener listener : listeners) {
            listener.fireIAPDialogEvent(isPurchased);
        }
    }

    private void dispatchOnError(int error) {
        for (IABEventListener listener : listeners) {
            listener.onError(error);
        }
    }

    public void unbindIAB() {
        // The bound flag is cleared first, so the next addListener calls bindIAB again.
        if (mServiceConn != null && isServiceBounded) {
            isServiceBounded = false;
            LogUtils.LOGI(TAG, "Unbinding from service.");
            if (context != null && billingClient != null) {
                context.unbindService(mServiceConn);
            }

        }
    }

    private void broadcastEvent(String event) {
        // The event name is the Intent action; only receivers registered with
        // LocalBroadcastManager in this process get it.
        Intent i = new Intent(event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Every later checkAdsFree uses this value instead of calling the server.
     */
    public void setIsAdsFree(boolean isAdsFree) {
        LogUtils.LOGD(TAG, "Setting isAdsFree =" + isAdsFree);
        this.isAdsFreeResponseAvailable = true;
        this.isAdsFree = isAdsFree;
    }

    /**
     * Gson fills the trial fields from the server JSON by name; purchasedRemoval, adRemovalPrice
     * and isAdFree are set locally by the checks.
     */
    public static class IABData {
        public boolean isInTrial;
        public long timeToExpiration;
        public long trialEndDate;
        public boolean purchasedRemoval;
        public String adRemovalPrice;
        public boolean isAdFree;

        @Override
        public String toString() {
            return "trail " + isInTrial + "\n" +
                    "timeToExpiration " + timeToExpiration + "\n" +
                    "trialEndDate " + trialEndDate + "\n" +
                    "purchsedRemoval " + purchasedRemoval + "\n" +
                    "isAdsFree " + isAdFree;
        }
    }

    /**
     * onConnected follows a successful status check, onError receives IABHELPER_ERROR, and
     * fireIAPDialogEvent receives the purchase outcome.
     */
    public interface IABEventListener {
        void onConnected();

        void onError(int code);

        void fireIAPDialogEvent(boolean flag);
    }

}
