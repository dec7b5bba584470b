// Stand-in for the Google Play Billing Library (com.android.billingclient.api).
// This is a small stand-in written for this app, not the library itself: it talks to no store.
// It behaves like a store that is reachable but where nothing is ever bought:
//  - startConnection answers OK;
//  - queryPurchases knows no purchase (OK, empty list);
//  - querySkuDetailsAsync answers with one SkuDetails per asked SKU, whose price is the
//    stand-in's own (the number at the end of the SKU in euros, "abo_3" -> "3.00 €",
//    "1.00 €" when the SKU ends in no number), not a real store price;
//  - launchBillingFlow returns OK, then the flow ends unpaid: the PurchasesUpdatedListener
//    gets USER_CANCELED with no purchases.
// Callbacks are posted to the main thread. Nothing here can make a purchase paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {

    /** Response codes of BillingResult.getResponseCode(). */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Kinds of product. */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d{1,6})$");

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted for compatibility; the stand-in has no pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isSkuType(skuType)) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.DEVELOPER_ERROR), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK),
                new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
                                     final SkuDetailsResponseListener listener) {
        final BillingResult answer;
        final List<SkuDetails> details = new ArrayList<>();
        if (params == null || !isSkuType(params.getSkuType())) {
            answer = result(BillingResponseCode.DEVELOPER_ERROR);
        } else {
            answer = result(BillingResponseCode.OK);
            for (String sku : params.getSkusList()) {
                if (sku != null) {
                    details.add(skuDetails(sku, params.getSkuType()));
                }
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(answer, details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (activity == null || params == null || params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(
                            result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static boolean isSkuType(String type) {
        return SkuType.INAPP.equals(type) || SkuType.SUBS.equals(type);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The stand-in's own price: the SKU's trailing number in euros. */
    private static SkuDetails skuDetails(String sku, String type) {
        Matcher number = TRAILING_NUMBER.matcher(sku);
        int euros = number.find() ? Integer.parseInt(number.group(1)) : 1;
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", String.format(Locale.ROOT, "%d.00 €", euros));
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
