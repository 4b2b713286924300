// Stand-in for PurchasesUpdatedListener (Play Billing: the served library needs the store's app, which this machine lacks).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
