// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api): hears of
// purchases made through a purchase flow. The stand-in BillingClient never calls it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases may be null. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
