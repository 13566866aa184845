package com.examsnet.commonlibrary;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;

/**
 * What IAPHelper hands back to its activity.
 */
public interface IAPHelperListener {
    /** The products' details, by product id. */
    void onSkuListResponse(HashMap<String, SkuDetails> skuDetailMap);

    /** A purchase that has just been made. */
    void onPurchaseCompleted(Purchase purchase);

    /** The purchases owned, or null when they could not be queried. */
    void onPurchasehistoryResponse(List<Purchase> purchases);
}
