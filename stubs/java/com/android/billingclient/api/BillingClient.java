// Stand-in for BillingClient (Play Billing: the served library needs the store's app, which this machine lacks).
// The store is kept in memory: setup answers OK, the details query answers every item asked for with a price,
// and a launched flow ends as if the buyer closed it. Nothing is bought unless a test's own call,
// buyerPaysNextFlow(), lets the next flow be paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's price of an item no test has listed. */
    private static final String PRICE = "$0.99";
    private static final Map<String, String> prices = new HashMap<>();
    /** The store's purchases that are not consumed yet. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNextFlow;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: lists [sku] in the store at [price]. */
    public static synchronized void offer(String sku, String price) {
        prices.put(sku, price);
    }

    /** A test's own call: the next launched flow ends paid instead of closed. Nothing else completes a purchase. */
    public static synchronized void buyerPaysNextFlow() {
        payNextFlow = true;
    }

    /** A test's own call, standing for the game's server acknowledging a purchase with the store once it has counted it. */
    public static synchronized void acknowledge(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++)
            if (owned.get(i).getPurchaseToken().equals(purchaseToken))
                owned.set(i, new Purchase(owned.get(i).sku, purchaseToken, Purchase.PurchaseState.PURCHASED, true));
    }

    /** The store's purchases that are not consumed yet. */
    public static synchronized List<Purchase> purchases() {
        return new ArrayList<>(owned);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are never made here, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds with no checks; Play Billing's build throws IllegalArgumentException when no
            // listener was set or enablePendingPurchases was not called.
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** [code] while connected; a client whose connection ended answers SERVICE_DISCONNECTED. */
    private BillingResult result(int code) {
        return new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        BillingResult r = result(BillingResponseCode.OK);
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) details.add(new SkuDetails(sku, prices.getOrDefault(sku, PRICE)));
        }
        post(() -> detailsListener.onSkuDetailsResponse(r, r.getResponseCode() == BillingResponseCode.OK ? details : null));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // A client whose connection has ended gets a null list and no response code; Play
        // Billing's result carries SERVICE_DISCONNECTED.
        return new Purchase.PurchasesResult(connected ? purchases() : null);
    }

    /** The flow ends as if the buyer closed it, unless a test asked for the next one to be paid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult r = result(BillingResponseCode.OK);
        if (r.getResponseCode() != BillingResponseCode.OK) return r;
        Purchase bought = null;
        synchronized (BillingClient.class) {
            if (payNextFlow) {
                payNextFlow = false;
                bought = new Purchase(params.skuDetails.getSku(), "standin-" + (++orders) + "-" + System.nanoTime(), Purchase.PurchaseState.PURCHASED, false);
                owned.add(bought);
            }
        }
        List<Purchase> list = bought == null ? null : List.of(bought);
        post(() -> listener.onPurchasesUpdated(new BillingResult(list == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), list));
        return r;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            // The purchase is removed even after the connection has ended, though the answer is
            // then SERVICE_DISCONNECTED; Play Billing consumes nothing while not connected.
            if (owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken))) code = BillingResponseCode.OK;
        }
        BillingResult r = result(code);
        post(() -> consumeListener.onConsumeResponse(r, params.purchaseToken));
    }
}
