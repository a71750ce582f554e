// Stand-in for Google Play Billing 2.x (only 4.x is served): only the members this app calls. It
// answers as a device without a paid store: the service is unavailable and there are no purchases.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
