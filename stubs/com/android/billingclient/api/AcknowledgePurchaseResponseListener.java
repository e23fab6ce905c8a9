package com.android.billingclient.api;

/** Stand-in for Google Play Billing 2.x: answer of acknowledgePurchase. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
