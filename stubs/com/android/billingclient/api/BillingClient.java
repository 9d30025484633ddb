// Stand-in for Google Play Billing, in which no one pays (see README).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers from a catalogue and an owned list held here. Setup succeeds; a launched flow for a
 * product not owned is cancelled, since no one can pay.
 */
public final class BillingClient {
    /** Products on sale: empty until the Play Console's part, here a test, adds to it. */
    public static final List<ProductDetails> CATALOGUE = new CopyOnWriteArrayList<>();
    /** Purchases the user owns: empty unless a test adds one. */
    public static final List<Purchase> OWNED = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Connects and reports OK before returning; Play's client connects asynchronously and can
     * report a setup failure.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Calls back before returning, as queryPurchasesAsync does too, where Play's client answers
     * asynchronously.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails d : CATALOGUE) {
                if (connected && d.productId.equals(wanted.productId)
                        && d.productType.equals(wanted.productType)) {
                    found.add(d);
                }
            }
        }
        responseListener.onProductDetailsResponse(status(), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(status(),
                connected ? new ArrayList<>(OWNED) : Collections.emptyList());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return status();
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            for (Purchase owned : OWNED) {
                if (owned.getProducts().contains(p.productDetails.productId)) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
        }
        // The flow would show Play's purchase screen; with no one to pay, the user leaves it.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private BillingResult status() {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored and nothing is enforced; Play's builder refuses to build unless
         * pending purchases are enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }
}
