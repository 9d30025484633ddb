// Stand-in for Google Play Billing, in which no one pays (see README).
package com.android.billingclient.api;

import java.util.List;

/** An owned purchase; only test code makes one, as no one pays here. */
public final class Purchase {
    private final String purchaseToken;
    private final List<String> products;
    private final int purchaseState;
    private final boolean acknowledged;
    private final AccountIdentifiers accountIdentifiers;

    /**
     * Takes the fields directly; Play's Purchase is built from the purchase JSON and its
     * signature.
     */
    public Purchase(String purchaseToken, List<String> products, int purchaseState,
            boolean acknowledged, String obfuscatedAccountId) {
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.accountIdentifiers = obfuscatedAccountId == null
                ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
