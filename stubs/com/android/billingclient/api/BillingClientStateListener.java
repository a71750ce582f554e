// Stand-in for Google Play Billing 2.x (only 4.x is served): only the members this app calls. It
// answers unpaid: no purchases, and a purchase flow ends without a purchase (see BillingStandIn).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
