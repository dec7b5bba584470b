/*
 * Tests the screen that removes ads. Each test starts from the settings list and taps the
 * KEY_ADS_DISABLE preference, which opens BillingFragment. The tests then check the seven priced
 * subscription buttons and how BillingHelper reacts when it is handed purchase updates directly.
 * The main looper is idled after each step, so queued fragment transactions and toasts have run
 * before the next lookup.
 */
package de.melsatro.bookofshadows.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.helper.BillingHelper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BillingFragmentTest {

    private BookActivity activity;

    @Before
    public void openRemoveAds() {
        // The kept editor instances are reset before the activity is built, so it starts without
        // one from an earlier test.
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        // Runs the work the new activity queued on the main looper, so the fragment manager is
        // settled before openSettings replaces the content.
        ShadowLooper.idleMainLooper();
        activity.openSettings();
        ShadowLooper.idleMainLooper();
        ((SettingsFragment) shown()).findPreference("KEY_ADS_DISABLE").performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns whichever fragment sits in the content frame, or null if there is none; callers cast
     * it or check it with instanceof.
     */
    private Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Reads the latest toast through the TextView with id R.id.text in its view; this throws a
     * NullPointerException if no toast has been shown yet.
     */
    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void sevenPricedButtonsAndATapEndsUnpaid() {
        assertTrue(shown() instanceof BillingFragment);
        // The button ids are listed in price order, so the button at index i must read i + 1; for
        // example, ids[2] reads 3.00 € per month.
        int[] ids = {R.id.btnBillingFragment_puchase_abo_1, R.id.btnBillingFragment_puchase_abo_2,
                R.id.btnBillingFragment_puchase_abo_3, R.id.btnBillingFragment_puchase_abo_4,
                R.id.btnBillingFragment_puchase_abo_5, R.id.btnBillingFragment_puchase_abo_6,
                R.id.btnBillingFragment_puchase_abo_7};
        for (int i = 0; i < 7; i++) {
            Button button = activity.findViewById(ids[i]);
            assertEquals((i + 1) + ".00 € per month", button.getText().toString());
            assertTrue(button.isClickable());
        }
        // In this environment a tap on the third button ends with the purchase-cancelled toast,
        // and no subscription is recorded.
        activity.findViewById(ids[2]).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.melsatro_utils_billing_purchase_canceled), toast());
        assertFalse(activity.getAds().getBillingHelper().hastSubscription());
    }

    @Test
    public void paidSubscriptionIsStoredAndShowsTheBookPendingOneIsNot() throws Exception {
        BillingHelper billing = activity.getAds().getBillingHelper();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A purchase with state 4 produces no toast and leaves hastSubscription false.
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"productId\":\"abo_6\",\"purchaseState\":4}", "")));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(billing.hastSubscription());

        // The same product with state 0 is taken as paid: it toasts success, records the
        // subscription and puts the book back in the content frame.
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"productId\":\"abo_6\",\"purchaseState\":0}", "")));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.melsatro_utils_billing_purchase_success), toast());
        assertTrue(billing.hastSubscription());
        assertTrue(shown() instanceof BookFragment);
    }
}
