/*
 * Robolectric tests that drive JaldeviaBilling through MainActivity's bridge, or feed it Play
 * answers directly, against a BillingClient that answers from the static CATALOGUE and OWNED lists
 * that the tests fill. Each check idles the main looper and then reads the last JavaScript the
 * WebView evaluated, to see which window.JaldeviaBilling callback fired and with what argument.
 * Because those lists are static, clearPlay empties them after every test so that products and
 * purchases don't carry over.
 */
package app.jaldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JaldeviaBillingTest {

    private static final String HASH = "ab".repeat(32);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void clearPlay() {
        BillingClient.CATALOGUE.clear();
        BillingClient.OWNED.clear();
    }

    /** Puts jaldevia_vip on sale: monthly after a free week, yearly, and a monthly promotion. */
    private static void sellVip() {
        // Three offers for one product: the free week and the promotion let the plans test check
        // which phase and which offers get listed.
        BillingClient.CATALOGUE.add(new ProductDetails(JaldeviaBilling.PRODUCT_ID,
                BillingClient.ProductType.SUBS, Arrays.asList(
                new SubscriptionOfferDetails("monthly", null, "tok-m", Arrays.asList(
                        new PricingPhase("0", 0, "EUR", "P1W"),
                        new PricingPhase("4.99", 4990000, "EUR", "P1M"))),
                new SubscriptionOfferDetails("monthly", "promo", "tok-p", Collections.singletonList(
                        new PricingPhase("2.99", 2990000, "EUR", "P1M"))),
                new SubscriptionOfferDetails("yearly", null, "tok-y", Collections.singletonList(
                        new PricingPhase("49.99", 49990000, "EUR", "P1Y"))))));
    }

    /**
     * Acknowledged and without an account id, which is why the restore JSON below has acknowledged
     * true and no accountHash.
     */
    private static Purchase owned(String token, int state) {
        return new Purchase(token, Collections.singletonList(JaldeviaBilling.PRODUCT_ID), state,
                true, null);
    }

    private MainActivity.Bridge start() {
        // setup takes the activity through create, start and resume, so it is in the foreground.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return MainActivityTest.bridge(activity);
    }

    /** The argument of the last window.JaldeviaBilling call, which must be {@code event}. */
    private String lastEvent(String event) {
        // Runs the work posted to the main looper first, such as the stub's USER_CANCELED answer,
        // so that the callback it leads to has been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript();
        String call = "window.JaldeviaBilling." + event + "(";
        assertTrue(js, js.contains(call));
        // Cuts the call prefix and the last two characters, taken to be ");": for
        // window.JaldeviaBilling.onError("unavailable"); it returns "unavailable" with its quotes.
        return js.substring(js.indexOf(call) + call.length(), js.length() - 2);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void plansListEachBasePlanAtItsRecurringPrice() {
        sellVip();
        start().requestPlans();
        // Two plans from three offers: the promotion, which has an offerId, is left out, and
        // monthly is priced from its last phase (4.99), not from the free week.
        assertEquals("{\"available\":true,\"plans\":["
                + "{\"basePlanId\":\"monthly\",\"price\":\"4.99\",\"priceMicros\":4990000,"
                + "\"currency\":\"EUR\",\"period\":\"P1M\"},"
                + "{\"basePlanId\":\"yearly\",\"price\":\"49.99\",\"priceMicros\":49990000,"
                + "\"currency\":\"EUR\",\"period\":\"P1Y\"}]}", lastEvent("onPlans"));
    }

    @Test
    public void noPlansWhenNothingIsOnSale() {
        start().requestPlans();
        // With nothing on sale the query finds no product, which gives available false and an
        // empty list.
        assertEquals("{\"available\":false,\"plans\":[]}", lastEvent("onPlans"));
    }

    @Test
    public void subscribeRefusesUnknownPlansAndOwnedProducts() {
        sellVip();
        MainActivity.Bridge bridge = start();
        bridge.subscribe("weekly", HASH);
        // weekly is not a base plan of the product, so billing reports unavailable without
        // launching a flow.
        assertEquals("\"unavailable\"", lastEvent("onError"));
        bridge.subscribe("monthly", HASH);
        // The stub cancels every flow for a product that is not owned, and the page sees this as
        // onCancel(null).
        assertEquals("null", lastEvent("onCancel"));
        BillingClient.OWNED.add(owned("t1", Purchase.PurchaseState.PURCHASED));
        bridge.subscribe("yearly", null);
        // Once a purchase of the product is owned, the stub refuses the launch with
        // ITEM_ALREADY_OWNED (7); a null account hash still reaches the launch.
        assertEquals("\"launch_7\"", lastEvent("onError"));
    }

    @Test
    public void playAnswersBecomePurchasesRestoresOrErrors() {
        start();
        Purchase bought = new Purchase("t1", Collections.singletonList(JaldeviaBilling.PRODUCT_ID),
                Purchase.PurchaseState.PURCHASED, false, HASH);
        // The purchase's account id comes back as accountHash in the JSON.
        activity.billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(bought));
        assertEquals("{\"token\":\"t1\",\"products\":[\"jaldevia_vip\"],\"state\":1,"
                + "\"acknowledged\":false,\"restore\":false,\"accountHash\":\"" + HASH + "\"}",
                lastEvent("onPurchase"));

        // Any other code with no purchases becomes purchase_ plus the code, here purchase_6.
        activity.billing.onPurchasesUpdated(result(6), null);
        assertEquals("\"purchase_6\"", lastEvent("onError"));

        BillingClient.OWNED.add(owned("t2", Purchase.PurchaseState.PURCHASED));
        // Already owned is not treated as an error: billing looks up the owned purchases and
        // reports t2.
        activity.billing.onPurchasesUpdated(
                result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(lastEvent("onPurchase").startsWith("{\"token\":\"t2\""));
    }

    @Test
    public void restoreReportsOnlyCompletedPurchases() {
        // The pending one comes last, so a restore that reported it would end on it.
        BillingClient.OWNED.addAll(List.of(owned("paid", Purchase.PurchaseState.PURCHASED),
                owned("pending", Purchase.PurchaseState.PENDING)));
        start().restore();
        assertEquals("{\"token\":\"paid\",\"products\":[\"jaldevia_vip\"],\"state\":1,"
                + "\"acknowledged\":true,\"restore\":true}", lastEvent("onPurchase"));
    }

    @Test
    public void manageOpensPlaySubscriptions() {
        start().openManage();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(JaldeviaBilling.MANAGE_URL), intent.getData());
    }

    @Test
    public void closingEndsTheBillingConnection() {
        sellVip();
        MainActivity.Bridge bridge = start();
        // destroy runs onDestroy, which ends the billing connection, so the stub refuses the
        // launch with SERVICE_DISCONNECTED (-1).
        controller.pause().stop().destroy();
        bridge.subscribe("monthly", null);
        assertEquals("\"launch_" + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED + "\"",
                lastEvent("onError"));
    }
}
