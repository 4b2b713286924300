// Stand-in for ConsumeResponseListener (Play Billing: the served library needs the store's app, which this machine lacks).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
