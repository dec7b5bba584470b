/*
 * Keeps a locally stored no-ads flag in step with Google Play Billing subscriptions. Construction
 * connects a BillingClient; once setup reports OK, the cached subscription purchases are scanned
 * and the result is written to shared preferences and passed to the Ads object. Purchase results
 * arrive through onPurchasesUpdated, which sets the flag, shows a coloured toast and, when hosted
 * by a BookActivity, swaps in a new book fragment. Other code reads the flag through
 * hastSubscription and gets the connected client from getClient.
 */
package de.melsatro.bookofshadows.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper implements PurchasesUpdatedListener {

    private static final String TAG = BillingHelper.class.getSimpleName();

    /**
     * Used only as the shared preferences key for the no-ads flag; it is not among the SKUs that
     * isNoAdsSubscription accepts.
     */
    public static String SUBSCRIPTION_NO_ADS      = "no_ads_abo";
    /**
     * Product ids of the subscriptions that count as no-ads; isNoAdsSubscription compares each
     * purchase SKU against these seven.
     */
    public static String SUBSCRIPTION_NO_ADS_1      = "abo_1";
    public static String SUBSCRIPTION_NO_ADS_2      = "abo_2";
    public static String SUBSCRIPTION_NO_ADS_3      = "abo_3";
    public static String SUBSCRIPTION_NO_ADS_4      = "abo_4";
    public static String SUBSCRIPTION_NO_ADS_5      = "abo_5";
    public static String SUBSCRIPTION_NO_ADS_6      = "abo_6";
    public static String SUBSCRIPTION_NO_ADS_7      = "abo_7";

    private BillingClient mBillingClient;

    private Activity activity;

    private Ads ads;
    /**
     * Set only when the activity is a BookActivity and null otherwise, in which case a successful
     * purchase does not replace the book fragment.
     */
    private BookActivity bookActivity;

    /**
     * init runs at once, so the billing connection starts during construction; ads must already be
     * usable by the time setup finishes, because setSubscriptionStatus calls it.
     */
    public BillingHelper(Activity a, Ads ads) {
        this.ads = ads;
        init(a);
    }

    private void init(Activity a) {
        activity = a;
        if (a instanceof BookActivity) bookActivity = (BookActivity) a;
        // The helper registers itself as the purchase listener, so every purchase flow on this
        // client reports to onPurchasesUpdated; enablePendingPurchases lets unpaid purchases
        // through, and those arrive with a state other than PURCHASED.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // startConnection returns immediately; the status refresh runs later, inside this
        // callback.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                //Called when the setup of the BillingClient process was finished.
                int responseCode = billingResult.getResponseCode();
                // On any setup failure the stored flag is left unchanged, so hastSubscription
                // keeps returning the last persisted value.
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    refreshSubscriptionStatus();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //Called when the connection to Google Play was lost.
            }
        });
    }

    /**
     * Reads only the persisted flag and makes no billing call; it returns false until
     * setSubscriptionStatus has stored true at least once.
     */
    public boolean hastSubscription() {
        SharedPreferences prefs = activity.getSharedPreferences(
                "de.melsatro.", Context.MODE_PRIVATE);
        boolean isSubscribedNoAds = prefs.getBoolean(SUBSCRIPTION_NO_ADS, false);
        return isSubscribedNoAds;
    }

    public void setSubscriptionStatus(boolean status) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "de.melsatro.", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SUBSCRIPTION_NO_ADS, status);
        // commit writes synchronously, so a hastSubscription call made after this returns already
        // sees the new value.
        editor.commit();
        ads.hideAds(status);
    }

    private boolean refreshSubscriptionStatus() {
        boolean isSubscribedNoAds = false;
        // queryPurchases returns the subscription purchases Play Billing has cached for the user,
        // without starting a purchase flow.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = result.getPurchasesList();
        if(purchases != null) {
            for(Purchase purchase : purchases) {
                if (isNoAdsSubscription(purchase)) {

                    try {
                        // A purchase whose raw JSON cannot be parsed or has no purchaseState is
                        // skipped with a stack trace and does not count as active.
                        JSONObject jobj = new JSONObject(purchase.getOriginalJson());

                        // A purchaseState of 0 counts as an active subscription.
                        int paymentState = jobj.getInt("purchaseState");

                        // One active matching purchase is enough; example: abo_2 with state 0 and
                        // abo_5 with state 1 give true.
                        if (paymentState == 0) {
                            isSubscribedNoAds = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // The result is always persisted, so a query with no matching active purchase or a null
        // list replaces a previously stored true with false.
        setSubscriptionStatus(isSubscribedNoAds);

        return isSubscribedNoAds;
    }

    private boolean isNoAdsSubscription(Purchase purchase) {
        String sku = purchase.getSku();
        // Exact, case-sensitive match; a null SKU gives false, because equals is called on the
        // constants.
        return SUBSCRIPTION_NO_ADS_1.equals(sku) || SUBSCRIPTION_NO_ADS_2.equals(sku)
                || SUBSCRIPTION_NO_ADS_3.equals(sku) || SUBSCRIPTION_NO_ADS_4.equals(sku)
                || SUBSCRIPTION_NO_ADS_5.equals(sku) || SUBSCRIPTION_NO_ADS_6.equals(sku)
                || SUBSCRIPTION_NO_ADS_7.equals(sku);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK result with a null list falls through to the generic error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases and SKUs outside the seven no-ads ids are skipped without a
                // toast.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                        || !isNoAdsSubscription(purchase)) {
                    continue;
                }
                // Runs once per matching purchase, so two matching purchases in one callback show
                // the success toast twice.
                setSubscriptionStatus(true);
                AppHelper.customToast(activity, activity.getResources().getString(R.string.melsatro_utils_billing_purchase_success), Toast.LENGTH_LONG, 0xFF00FF00, Color.WHITE);
                if(this.bookActivity != null){
                    this.bookActivity.setFragment(BookFragment.newInstance(this.bookActivity));
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppHelper.customToast(activity, activity.getResources().getString(R.string.melsatro_utils_billing_purchase_canceled), Toast.LENGTH_LONG, 0xFFFF0000, Color.WHITE);
        } else {
            AppHelper.customToast(activity, activity.getResources().getString(R.string.melsatro_utils_billing_purchase_error), Toast.LENGTH_LONG, 0xFFFF0000, Color.WHITE);
        }
    }

    public BillingClient getClient() {
        return mBillingClient;
    }

    /**
     * Log billingClient Response.
     * @param billingResponseCode Response code
     */
    public static void logBilling( int billingResponseCode ) {
        // Every branch logs at error level, the OK case included; response codes not listed here
        // log nothing.
        if( billingResponseCode == BillingClient.BillingResponseCode.OK ) {
            Log.e(TAG, "ok");
        } else if( billingResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Log.e(TAG, "billing unavailable");
        } else if( billingResponseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "developer error");
        } else if( billingResponseCode == BillingClient.BillingResponseCode.ERROR) {
            Log.e(TAG, "error");
        } else if( billingResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.e(TAG, "service disconnected");
        } else if( billingResponseCode == -3) {
            Log.e(TAG, "billing unavailable");
        }
    }
}
