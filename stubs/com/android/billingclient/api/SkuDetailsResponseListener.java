package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing 2.x: answer of querySkuDetailsAsync. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
