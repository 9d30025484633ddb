/*
 * Connects to Google Play Billing as soon as it is built, loads the one subscription product and
 * reports its base plans and any purchases to the WebView as calls on window.JaldeviaBilling. The
 * ready flag, the cached product details and the offerTokens map are shared between billing
 * callbacks and the UI-thread work in subscribe. subscribe can only buy a base plan after
 * emitPlans has stored that plan's offer token. A restore asked for before setup finishes is held
 * in restoreWhenReady and run once the connection is up. Purchases from the purchase flow and from
 * restore both reach the web layer through emitPurchase.
 */
package app.jaldevia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play Billing for the Jaldevia subscription. Reports plans and purchases to the
 * web layer through {@code window.JaldeviaBilling} callbacks.
 */
final class JaldeviaBilling implements PurchasesUpdatedListener {

    /**
     * Used both in the product details query and in MANAGE_URL, so the store link points at the
     * same subscription.
     */
    static final String PRODUCT_ID = "jaldevia_vip";
    static final String MANAGE_URL =
            "https://play.google.com/store/account/subscriptions?sku=" + PRODUCT_ID + "&package=app.jaldevia";

    private final Activity activity;
    private final WebView web;
    private final BillingClient client;

    /**
     * Volatile so that values written in billing callbacks are seen by code on other threads, such
     * as the UI-thread lambda in subscribe.
     */
    private volatile boolean ready = false;
    /**
     * Set by restore when it is called before the connection is ready, and cleared the first time
     * setup succeeds.
     */
    private volatile boolean restoreWhenReady = false;
    /**
     * Stays null until a query returns the product. emitPlans and subscribe copy it into a local
     * first, so a reload cannot swap it while they use it.
     */
    private volatile ProductDetails details = null;
    /** basePlanId -> offer token of the base-plan offer (offers with an offer id are skipped). */
    private final Map<String, String> offerTokens = new HashMap<>();

    JaldeviaBilling(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // With automatic reconnection the library restores the service connection itself, which is
        // why onBillingServiceDisconnected only clears ready.
        this.client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .enableAutoServiceReconnection()
                .build();
        connect();
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult r) {
                // On success the product is loaded and any deferred restore runs. On failure
                // emitPlans sends available false with an empty plan list, so the web layer still
                // gets an answer.
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ready = true;
                    loadProduct();
                    if (restoreWhenReady) {
                        restoreWhenReady = false;
                        restore();
                    }
                } else {
                    ready = false;
                    emitPlans();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                ready = false;
            }
        });
    }

    private void loadProduct() {
        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(PRODUCT_ID)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                        .build();
        // Takes the first returned product or null; a null result or an empty list leaves no
        // product, and emitPlans then reports nothing available.
        client.queryProductDetailsAsync(params, (billingResult, queryResult) -> {
            List<ProductDetails> list = queryResult == null
                    ? null : queryResult.getProductDetailsList();
            details = (list == null || list.isEmpty()) ? null : list.get(0);
            // The map is emptied before emitPlans refills it, so a base plan that is no longer
            // returned keeps no old token that subscribe could still use.
            synchronized (offerTokens) { offerTokens.clear(); } // rebuilt by emitPlans
            emitPlans();
        });
    }

    /**
     * Load the product if it is still missing, otherwise report the current plan list.
     */
    void requestPlans() {
        // When connected but without a product, a new query runs and ends in emitPlans. Otherwise
        // the current state is reported, which is an empty list while not connected.
        if (ready && details == null) { loadProduct(); return; }
        emitPlans();
    }

    /**
     * Report every base plan of the product with the price of its last pricing phase.
     */
    private void emitPlans() {
        try {
            JSONObject env = new JSONObject();
            JSONArray plans = new JSONArray();
            ProductDetails d = details;
            if (ready && d != null && d.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : d.getSubscriptionOfferDetails()) {
                    // Entries with an offer id are offers layered on a base plan, so only the base
                    // plan entries become plans.
                    if (offer.getOfferId() != null) continue; // skip offers, keep base plans
                    List<ProductDetails.PricingPhase> phases =
                            offer.getPricingPhases().getPricingPhaseList();
                    if (phases == null || phases.isEmpty()) continue;
                    // The last phase is the recurring price that applies after any earlier phases
                    // in the list.
                    ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
                    // Filling the map here is what makes a plan id reported to the web layer
                    // purchasable in subscribe.
                    synchronized (offerTokens) { offerTokens.put(offer.getBasePlanId(), offer.getOfferToken()); }
                    JSONObject o = new JSONObject();
                    o.put("basePlanId", offer.getBasePlanId());
                    o.put("price", phase.getFormattedPrice());
                    o.put("priceMicros", phase.getPriceAmountMicros());
                    o.put("currency", phase.getPriceCurrencyCode());
                    o.put("period", phase.getBillingPeriod()); // ISO-8601 e.g. P1M / P1Y
                    plans.put(o);
                }
            }
            // True only when at least one base plan with pricing phases was found, for example a
            // monthly plan whose period is P1M.
            env.put("available", plans.length() > 0);
            env.put("plans", plans);
            emit("onPlans", env.toString());
        } catch (Exception e) { Log.w("Jaldevia", "Could not report Play plans"); }
    }

    /** @param product base plan id to purchase, as reported by emitPlans. */
    void subscribe(String product, String accountHash) {
        // Runs on the UI thread because launchBillingFlow takes the activity.
        activity.runOnUiThread(() -> {
            ProductDetails d = details;
            String offer;
            synchronized (offerTokens) { offer = offerTokens.get(product); }
            // Sends unavailable when not connected, when no product is loaded, or when the plan id
            // was not in the last reported list.
            if (ready && d != null && offer != null) {
                BillingFlowParams.Builder b = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(d)
                                        .setOfferToken(offer)
                                        .build()));
                // Bind the purchase to the account hash; only a well-formed 64-hex hash is accepted.
                if (accountHash != null && accountHash.matches("[0-9a-f]{64}")) {
                    // A hash that has uppercase letters or is not exactly 64 characters long is
                    // left out, and the purchase goes ahead with no account id.
                    b.setObfuscatedAccountId(accountHash);
                }
                BillingResult result = client.launchBillingFlow(activity, b.build());
                // This is only the result of starting the flow; the purchase itself arrives later
                // in onPurchasesUpdated.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    emit("onError", JSONObject.quote("launch_" + result.getResponseCode()));
                }
            } else {
                emit("onError", JSONObject.quote("unavailable"));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // Each purchase is reported with restore set to false.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) handlePurchase(p);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            emit("onCancel", "null");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Report the existing subscription instead of an error.
            restore();
        } else {
            // Reached for every other code, and also for OK when the purchase list is null.
            emit("onError", JSONObject.quote("purchase_" + code));
        }
    }

    private void handlePurchase(Purchase purchase) {
        emitPurchase(purchase, false);
    }

    void restore() {
        // Because the flag is a boolean, several early calls still lead to only one restore.
        if (!ready) { restoreWhenReady = true; return; }
        QueryPurchasesParams q = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        client.queryPurchasesAsync(q, (r, purchases) -> {
            // When the query fails the web layer gets no callback at all.
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
            for (Purchase p : purchases) {
                // Only purchased subscriptions are reported; pending ones are skipped.
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    emitPurchase(p, true);
                }
            }
        });
    }

    private void emitPurchase(Purchase p, boolean isRestore) {
        try {
            JSONObject out = new JSONObject();
            out.put("token", p.getPurchaseToken());
            // The product ids the purchase covers, together with its token and state, let the web
            // layer tell which subscription was bought.
            out.put("products", new JSONArray(p.getProducts()));
            out.put("state", p.getPurchaseState());
            out.put("acknowledged", p.isAcknowledged());
            out.put("restore", isRestore);
            // Account hash bound at purchase time, when present.
            AccountIdentifiers ids = p.getAccountIdentifiers();
            if (ids != null && ids.getObfuscatedAccountId() != null) {
                out.put("accountHash", ids.getObfuscatedAccountId());
            }
            emit("onPurchase", out.toString());
        } catch (Exception e) {
            Log.w("Jaldevia", "Could not report a purchase");
        }
    }

    void openManage() {
        try {
            // NEW_TASK lets the view intent start from this activity context without relying on
            // the current task.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MANAGE_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w("Jaldevia", "Could not open Play subscriptions");
        }
    }

    void end() {
        // Any failure while closing the connection is ignored.
        try { client.endConnection(); } catch (Exception ignored) {}
    }

    /** Fire `window.JaldeviaBilling.<event>(json)` in the WebView. */
    private void emit(String event, String jsonArg) {
        // Without a WebView every event is dropped.
        if (web == null) return;
        activity.runOnUiThread(() -> {
            try {
                // The call runs only if the object and the handler exist. jsonArg is put in as it
                // is, so it must already be a JavaScript literal: a quoted string, null or JSON
                // object text.
                web.evaluateJavascript(
                        "window.JaldeviaBilling && window.JaldeviaBilling." + event
                                + " && window.JaldeviaBilling." + event + "(" + jsonArg + ");",
                        null);
            } catch (Exception ignored) {}
        });
    }
}
