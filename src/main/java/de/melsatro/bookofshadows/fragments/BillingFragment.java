/*
 * Shows a subscription purchase screen with seven buttons, one for each subscription SKU. When the
 * fragment starts, it gets the BillingHelper from the BookActivity's ads object, connects that
 * helper's billing client, and on an OK setup asks for the subscription details of all seven SKUs.
 * Each returned detail is stored in its matching field, and its button gets a price label and
 * becomes clickable. Clicking a button starts the purchase flow with that stored detail. A static
 * field keeps the instance made by newInstance until backButtonPress clears it, and bookActivity
 * must be set before onStart runs.
 */
package de.melsatro.bookofshadows.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.BillingHelper;
import de.melsatro.bookofshadows.helper.Layout;

import java.util.ArrayList;
import java.util.List;

public class BillingFragment extends ExtendedFragment{

    private static final String TAG = "BillingFragment";

    /**
     * Latest instance made by newInstance, returned by getInstance; it is null before any
     * newInstance call and after backButtonPress.
     */
    private static BillingFragment fragment;
    private BillingHelper billingHelper;
    /**
     * Assigned only through setBookActivity, which newInstance calls; onStart dereferences it, so
     * it must be set before the fragment starts.
     */
    private BookActivity bookActivity;

    private TextView txtSku;
    private TextView txtPrice;

    private Button btnPurchase_abo_1;
    private Button btnPurchase_abo_2;
    private Button btnPurchase_abo_3;
    private Button btnPurchase_abo_4;
    private Button btnPurchase_abo_5;
    private Button btnPurchase_abo_6;
    private Button btnPurchase_abo_7;
    private ImageView ivBack;

    /**
     * Each field holds the details of one subscription, matched by SKU in showSellScreen, and
     * stays null until the query returns that SKU; the click handler with the same number passes
     * it to the purchase flow.
     */
    private SkuDetails mSkuDetails1;
    private SkuDetails mSkuDetails2;
    private SkuDetails mSkuDetails3;
    private SkuDetails mSkuDetails4;
    private SkuDetails mSkuDetails5;
    private SkuDetails mSkuDetails6;
    private SkuDetails mSkuDetails7;

    /**
     * Replaces the static instance each time, so getInstance returns only the most recent
     * fragment.
     */
    public static final BillingFragment newInstance(BookActivity bookActivity) {
        fragment = new BillingFragment();
        fragment.setBookActivity(bookActivity);

        return fragment;
    }

    public static BillingFragment getInstance(){
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_billing, container, false);

        txtSku = view.findViewById(R.id.txtBillingFragment_sku);
        txtPrice = view.findViewById(R.id.txtBillingFragment_price);
        btnPurchase_abo_1 = view.findViewById(R.id.btnBillingFragment_puchase_abo_1);
        btnPurchase_abo_2 = view.findViewById(R.id.btnBillingFragment_puchase_abo_2);
        btnPurchase_abo_3 = view.findViewById(R.id.btnBillingFragment_puchase_abo_3);
        btnPurchase_abo_4 = view.findViewById(R.id.btnBillingFragment_puchase_abo_4);
        btnPurchase_abo_5 = view.findViewById(R.id.btnBillingFragment_puchase_abo_5);
        btnPurchase_abo_6 = view.findViewById(R.id.btnBillingFragment_puchase_abo_6);
        btnPurchase_abo_7 = view.findViewById(R.id.btnBillingFragment_puchase_abo_7);
        ivBack = view.findViewById(R.id.ivBack);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        // The helper is fetched again on every start, so it follows whatever ads object the
        // activity holds at that moment.
        this.billingHelper = bookActivity.getAds().getBillingHelper();

        // back button
        ivBack.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Layout.popAnimation(ivBack);
                // After starting the press animation, the back arrow hands off to the activity's
                // own back handling.
                getActivity().onBackPressed();
            }
        });

        // The connection is asynchronous; only a setup result of OK goes on to load the prices,
        // while every other code is just logged.
        billingHelper.getClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                BillingHelper.logBilling(responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    showSellScreen();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On a disconnect the user only sees a toast; nothing here tries to connect again.
                AppHelper.customToast(getActivity(), "No connection", Toast.LENGTH_SHORT);
            }
        });

        // Purchase click
        btnPurchase_abo_1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // This reads mSkuDetails1 at click time, so it depends on showSellScreen's
                // callback having filled the field first; the button stays non-clickable until
                // then.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails1)
                        .build();
                // The response code of the launch call is read but not used here.
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // This must come after setOnClickListener, because setting a listener makes an Android
        // view clickable again; the button stays locked until its SKU details arrive.
        btnPurchase_abo_1.setClickable(false);

        // Purchase click
        btnPurchase_abo_2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails2)
                        .build();
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // Same pattern as the first button, bound to the second subscription's details.
        btnPurchase_abo_2.setClickable(false);

        // Purchase click
        btnPurchase_abo_3.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails3)
                        .build();
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // Locked until the third SKU is found in the query result.
        btnPurchase_abo_3.setClickable(false);

        // Purchase click
        btnPurchase_abo_4.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails4)
                        .build();
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // Locked until the fourth SKU is found in the query result.
        btnPurchase_abo_4.setClickable(false);

        // Purchase click
        btnPurchase_abo_5.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails5)
                        .build();
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // Locked until the fifth SKU is found in the query result.
        btnPurchase_abo_5.setClickable(false);

        // Purchase click
        btnPurchase_abo_6.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails6)
                        .build();
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // Locked until the sixth SKU is found in the query result.
        btnPurchase_abo_6.setClickable(false);

        // Purchase click
        btnPurchase_abo_7.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetails7)
                        .build();
                billingHelper.getClient()
                        .launchBillingFlow(getActivity(), billingFlowParams)
                        .getResponseCode();
            }
        });
        // Locked until the seventh SKU is found in the query result.
        btnPurchase_abo_7.setClickable(false);
    }

    /**
     * Runs only after a successful billing setup. It asks for the details of all seven SKUs as
     * subscriptions and fills in the matching fields and buttons when the answer arrives.
     */
    private void showSellScreen(){
        List<String> skuList = new ArrayList<> ();
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_1);
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_2);
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_3);
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_4);
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_5);
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_6);
        skuList.add(BillingHelper.SUBSCRIPTION_NO_ADS_7);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        // The result comes back in a callback, so the fields and buttons change later, not while
        // this method runs.
        billingHelper.getClient().querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // A non-OK code or a null list changes nothing. Any SKU missing from
                            // the list leaves its button without a price and non-clickable.
                            if (skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {

                                    // Each detail is checked against all seven SKU constants. For
                                    // example, a detail whose SKU equals SUBSCRIPTION_NO_ADS_3
                                    // updates only mSkuDetails3 and the third button, and a SKU
                                    // that matches none of them is ignored.
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();

                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_1.equals(sku)){
                                        mSkuDetails1 = skuDetails;
                                        // The label is the store's formatted price, a space, and
                                        // the localized per-month string. getString needs the
                                        // fragment to still be attached when the callback runs.
                                        btnPurchase_abo_1.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_1.setClickable(true);
                                    }
                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_2.equals(sku)){
                                        mSkuDetails2 = skuDetails;
                                        btnPurchase_abo_2.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_2.setClickable(true);
                                    }
                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_3.equals(sku)){
                                        mSkuDetails3 = skuDetails;
                                        btnPurchase_abo_3.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_3.setClickable(true);
                                    }
                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_4.equals(sku)){
                                        mSkuDetails4 = skuDetails;
                                        btnPurchase_abo_4.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_4.setClickable(true);
                                    }
                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_5.equals(sku)){
                                        mSkuDetails5 = skuDetails;
                                        btnPurchase_abo_5.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_5.setClickable(true);
                                    }
                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_6.equals(sku)){
                                        mSkuDetails6 = skuDetails;
                                        btnPurchase_abo_6.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_6.setClickable(true);
                                    }
                                    if(BillingHelper.SUBSCRIPTION_NO_ADS_7.equals(sku)){
                                        mSkuDetails7 = skuDetails;
                                        btnPurchase_abo_7.setText(price + " " + getString(R.string.melsatro_utils_billing_per_month));
                                        btnPurchase_abo_7.setClickable(true);
                                    }
                                }
                            }
                        }
                    }
                });

    }

    @Override
    public void backButtonPress() {
        // Swaps in a new BookFragment and then clears the static reference, so getInstance returns
        // null until newInstance is called again.
        bookActivity.setFragment(BookFragment.newInstance(bookActivity));
        fragment = null;
    }

    /**
     * Must be called before onStart, which reads bookActivity to reach the billing helper.
     */
    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }
}
