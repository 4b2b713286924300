// Stand-in for Purchase (Play Billing: the served library needs the store's app, which this machine lacks): a purchase
// of the in-memory store in BillingClient, with the receipt the game's server reads.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final String sku;
    private final String token;
    private final int state;
    private final boolean acknowledged;
    private final String json;

    Purchase(String sku, String token, int state, boolean acknowledged) {
        this.sku = sku;
        this.token = token;
        this.state = state;
        this.acknowledged = acknowledged;
        try {
            // purchaseState here is the PurchaseState constant, 1 when bought; Play's own receipts
            // write 0 for a bought item.
            json = new JSONObject().put("orderId", "GPA." + token).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state).put("purchaseToken", token).put("acknowledged", acknowledged).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        return state;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && ((Purchase) o).json.equals(json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
