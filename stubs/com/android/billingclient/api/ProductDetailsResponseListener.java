// Stand-in for Google Play Billing, in which no one pays (see README).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryResult);
}
