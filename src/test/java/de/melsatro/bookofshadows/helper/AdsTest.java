/*
 * Tests the banner ad. After setup, one AdView sits in the bottom container and none in the top
 * one. Marking the subscription as bought hides the banner at once, and after the activity goes
 * through pause, stop, restart, start and resume, the bottom container is empty.
 */
package de.melsatro.bookofshadows.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AdsTest {

    @Test
    public void bannerAtTheBottomAndNoneWhileSubscribed() {
        PageEditorFragment.clearInstance();
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ViewGroup bottom = controller.get().findViewById(R.id.adViewContainerBottom);
        assertEquals(1, bottom.getChildCount());
        assertTrue(bottom.getChildAt(0) instanceof AdView);
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.adViewContainerTop)).getChildCount());

        // a subscription bought (the billing stand-in never sells one, so the test sets it)
        controller.get().getAds().getBillingHelper().setSubscriptionStatus(true);
        // Setting the status hides the existing banner at once, without waiting for a lifecycle
        // change.
        assertEquals(View.GONE, bottom.getChildAt(0).getVisibility());

        // A full trip to the background and back, after which the banner is removed instead of
        // only hidden.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, bottom.getChildCount());
    }
}
