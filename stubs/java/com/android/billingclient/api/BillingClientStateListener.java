// Stand-in for BillingClientStateListener (Play Billing: the served library needs the store's app, which this machine lacks).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
