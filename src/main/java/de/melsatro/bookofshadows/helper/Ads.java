/*
 * Shows AdMob banner and interstitial ads, and skips each one while BillingHelper reports a
 * subscription. The constructor builds the BillingHelper with this object, then initializes
 * MobileAds and immediately creates and loads an interstitial. After a close or a failed load, the
 * interstitial requests a new one, so one is normally loading or ready. showInterstitial either
 * shows a ready ad or sets showAd, and the next load callback then shows it. The class also acts
 * as the rewarded-video listener: it requests a new video after close, completion, leaving the app
 * or failure, and passes rewards on to mListener.
 */
package de.melsatro.bookofshadows.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class Ads implements RewardedVideoAdListener {

    private static final String TAG = Ads.class.getSimpleName();

    /**
     * Pending-show flag shared by the interstitial and rewarded paths. Whichever load callback
     * fires first after a show request takes it and clears it.
     */
    private boolean showAd = false;
    private boolean initializedBanner = false;
    /**
     * Set only once the interstitial exists. If a subscription is active at construction time,
     * this stays false and showInterstitial does nothing.
     */
    private boolean initializedInterstitial = false;
    private boolean initializedRewarded = false;

    private OnCustomEventListener mListener;

    private Activity activity;
    private Context context;
    private BillingHelper billingHelper;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    private static final String UNIT_ID = "YOUR_ADMOB_APP_ID";

    private static final String BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";

    private static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private static final String REWARDED_ID = "";


    public Ads(Activity a) {
        this.activity = a;
        this.context = this.activity;
        // Created before initAdMob because initInterstitial already asks it for the subscription
        // state.
        this.billingHelper = new BillingHelper(a,this);
        initAdMob();
    }

    private void initAdMob() {
        MobileAds.initialize(this.context);
        initInterstitial(); // init Interstitial automatically
    }

    /**
     * Each call builds a new AdView and overwrites mAdView, so hideAds only affects the most
     * recently added banner.
     */
    public void initBanner(ViewGroup layout) {
        if(!billingHelper.hastSubscription()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView = newBannerAd();

            if (adRequest != null) {
                mAdView.loadAd(adRequest);
                layout.addView(mAdView);
                this.initializedBanner = true;
            }
        }
    }

    private void initInterstitial() {
        if(!billingHelper.hastSubscription()) {
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
            this.initializedInterstitial = true;
        }
    }

    private AdView newBannerAd() {
        final AdView ad = new AdView(context);
        ad.setAdUnitId(BANNER_ID);
        ad.setAdSize(AdSize.SMART_BANNER);
        // Failures are only logged; a banner that fails to load is not requested again.
        ad.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG,"Failed to load banner. Error Code: "+errorCode);
            }
            @Override
            public void onAdLoaded() { }
            @Override
            public void onAdClosed() { }

        });
        return ad;
    }

    private InterstitialAd newInterstitialAd(){
        final InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(INTERSTITIAL_ID);
        ad.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG,"Failed to load interstitial. Error Code: "+errorCode);
                // Retries right after every failure, with no delay or retry limit.
                loadInterstitial();
            }
            @Override
            public void onAdLoaded() {
                // Shows the new ad only when showInterstitial asked while none was ready. Clearing
                // the flag first keeps later reloads from popping up on their own.
                if(showAd) {
                    showAd = false;
                    mInterstitialAd.show();
                }
            }
            @Override
            public void onAdClosed() { loadInterstitial(); }
        });
        return ad;
    }

    private void loadInterstitial() {
        AdRequest req = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(req);
    }

    /**
     * Example: a call while a load is still running sets showAd to true; when the load finishes,
     * onAdLoaded clears it and shows the ad.
     */
    public void showInterstitial() {
        if(!billingHelper.hastSubscription() && initializedInterstitial) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                showAd = true;
            }
        }
    }

    /**
     * Follows the same show-now-or-defer pattern as showInterstitial, gated on
     * initializedRewarded.
     */
    public void showRewarded() {
        if(!billingHelper.hastSubscription() && initializedRewarded) {
            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                showAd = true;
            }
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if(showAd) {
            showAd = false;
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Only tells the listener that a reward was earned; the RewardItem details are not passed
        // on.
        if(mListener != null) mListener.onEvent();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.e(TAG,"Failed to load interstitial. Error Code: "+errorCode);
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdOpened() { }

    @Override
    public void onRewardedVideoStarted() { }

    @Override
    public void onRewardedVideoCompleted() {
        loadRewardedVideoAd();
    }

    private void initRewarded(OnCustomEventListener listener) {
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(REWARDED_ID,
                new AdRequest.Builder().build());
    }

    /**
     * Affects only the current banner's visibility, and does nothing before initBanner has created
     * one. GONE also frees the space the banner took in the layout.
     */
    public void hideAds(boolean hide) {
        if(mAdView != null) {
            if(hide) mAdView.setVisibility(View.GONE);
            else mAdView.setVisibility(View.VISIBLE);
        }
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

}
