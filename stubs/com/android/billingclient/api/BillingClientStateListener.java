// Stand-in for the Google Play Billing Library (com.android.billingclient.api).
// This is a small stand-in written for this app, not the library itself: it talks to no store.
package com.android.billingclient.api;

/** Told when the connection to the (stand-in) store is ready or lost. */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
