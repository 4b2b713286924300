// Stand-in for SkuDetailsResponseListener (Play Billing: the served library needs the store's app, which this machine lacks).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
