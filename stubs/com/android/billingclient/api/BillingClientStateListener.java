package com.android.billingclient.api;

/** Stand-in for Google Play Billing 2.x: connection state. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
