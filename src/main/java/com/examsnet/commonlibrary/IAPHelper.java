/*
 * Wraps a Play BillingClient for one-time products. The constructor connects, and once setup
 * succeeds it fetches the details of skuIds. If purchases were asked for earlier, it also fetches
 * the owned purchases, and each result goes to the listener. Purchases made through
 * launchBillingFLow come back to onPurchasesUpdated, which acknowledges new ones and reports them.
 * The purchasesWanted flag is the only state shared between the connection callback and
 * getPurchasedItems; endConnection releases the client.
 */
package com.examsnet.commonlibrary;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;

/**
 * Connects to Play billing for the in-app products skuIds, and hands what it learns to the
 * listener.
 */
public class IAPHelper implements PurchasesUpdatedListener {
    private final Activity activity;
    private final IAPHelperListener listener;
    private final List<String> skuIds;
    private final BillingClient billingClient;
    /** Set when purchases are asked for before the client is ready. */
    private boolean purchasesWanted;

    public IAPHelper(Activity activity, IAPHelperListener listener, List<String> skuIds) {
        this.activity = activity;
        this.listener = listener;
        this.skuIds = skuIds;
        // Pending purchases are enabled here, and updates from any purchase flow come to this
        // object's onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // With any other setup code the details stay unfetched and a waiting purchases
                // request stays pending. Nothing here retries the connection.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                    // Serves a getPurchasedItems call that arrived while the client was still
                    // connecting.
                    if (purchasesWanted) {
                        getPurchasedItems();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build();
        // The reply comes back asynchronously. A failed query or a null list calls nothing, so the
        // listener only ever gets a complete map.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null) {
                HashMap<String, SkuDetails> skuDetailMap = new HashMap<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Keyed by product id so the listener can look up each id from skuIds; a
                    // repeated id keeps the last entry.
                    skuDetailMap.put(skuDetails.getSku(), skuDetails);
                }
                listener.onSkuListResponse(skuDetailMap);
            }
        });
    }

    /**
     * Hands the owned purchases to onPurchasehistoryResponse once the client is ready; null when
     * the query fails.
     */
    public void getPurchasedItems() {
        // Before setup finishes, the request is only remembered, and onBillingSetupFinished
        // replays it once the connection is OK.
        if (!billingClient.isReady()) {
            purchasesWanted = true;
            return;
        }
        // Cleared here so a replayed request is not run again by a later setup callback.
        purchasesWanted = false;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) ->
                listener.onPurchasehistoryResponse(
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                ? purchases : null));
    }

    public void launchBillingFLow(SkuDetails skuDetails) {
        billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // User cancellation and errors are treated alike, and nothing is reported for them.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped; only PURCHASED ones are acknowledged and reported.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    // The acknowledgement result is not inspected, so the listener hears of the
                    // purchase whatever that result is.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                }
                listener.onPurchaseCompleted(purchase);
            }
        }
    }

    public void endConnection() {
        billingClient.endConnection();
    }
}
