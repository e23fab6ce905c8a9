package com.android.billingclient.api;

/** Stand-in for Google Play Billing 2.x: answer of consumeAsync. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
