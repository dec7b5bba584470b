/*
 * Tests the settings screen of a book with two pages, reached through the toolbox popup. The
 * helper tap finds a visible row by its title, clicks it and returns the newest dialog. The tests
 * cover these parts of settings: the lock switch, the skip-cover switch and custom CSS in the
 * layout dialog, the primary colour picker, the beta and privacy links, and the remove-ads row.
 * Most checks read the stored values through Settings and Layout rather than the widgets, so they
 * prove that each change was persisted and not just displayed.
 */
package de.melsatro.bookofshadows.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.Settings;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The application context is the one Settings, Layout and Page read and write, shared with the
     * activity built later.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BookActivity activity;

    @Before
    public void openSettingsOfBookWithTwoPages() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        // Final page 1 gives pages 0 and 1; each page is rewritten with its existing uid and
        // background, so only the headline and text change.
        Book.setFinalPageNumber(ctx, 1);
        for (int n = 0; n < 2; n++) {
            Page page = new Page(ctx, n);
            page.write(page.getUid(), "P" + n, page.getBackground(), "<p>page " + n + "</p>", false);
        }
        // The book is built after the pages are written, so it loads both pages.
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Settings opens from the toolbox popup: a click on the toolbox icon shows the popup, and
        // its settings entry is clicked next.
        activity.findViewById(R.id.ivToolboxBook).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.viewSettings).performClick();
        ShadowLooper.idleMainLooper();
    }

    private SettingsFragment settings() {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the visible settings row with this title and returns the latest dialog. */
    private AlertDialog tap(int title) {
        // Only rows the RecyclerView has laid out are searched, so a title scrolled out of view
        // raises the AssertionError. A row that opens no dialog still returns the newest older
        // dialog, as happens for the privacy row.
        RecyclerView list = settings().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            if (t.getText().toString().equals(activity.getString(title))) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no visible row " + activity.getString(title));
    }

    @Test
    public void lockSwitchIsStoredAtOnce() {
        // Authentication starts off and is stored the moment the switch flips, with no save button
        // involved.
        Switch lock = tap(R.string.settings_lock).findViewById(R.id.switchAuthenticationEnabled);
        assertFalse(lock.isChecked());
        lock.performClick();
        assertTrue(Settings.isAuthenticationEnabled(ctx));
        assertEquals(activity.getString(R.string.enabled), lock.getText().toString());
    }

    @Test
    public void skipCoverAndCssAsTypedReachEveryPage() {
        AlertDialog dialog = tap(R.string.settings_layout);
        ((Switch) dialog.findViewById(R.id.switchSkipCover)).performClick();
        assertTrue(Settings.skipCover(ctx));
        ((EditText) dialog.findViewById(R.id.etxtCSS)).setText("p { color: red; ");
        dialog.findViewById(R.id.btnSaveCss).performClick();
        assertEquals("p { color: red; ", Settings.getCss(ctx));
        assertEquals(activity.getString(R.string.Saved),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        // Closing the dialog and going back returns to the book pager, whose pages are checked
        // below.
        dialog.dismiss();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ViewGroup pager = activity.findViewById(R.id.viewPager_page);
        // There are two pager children, one per page, and each holds its own WebView.
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < 2; i++) {
            WebView page = pager.getChildAt(i).findViewById(R.id.webView);
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            // Each page's HTML is a style block that ends with the typed CSS, followed by the page
            // body, for example <style>p { color: red; </style><p>page 0</p>; the .* allows other
            // rules before it.
            assertTrue(html, html.matches("<style>.*p \\{ color: red; </style><p>page \\d</p>"));
        }
    }

    /** Opens the picker from the button, drags to a fully saturated hue and leaves with the given button. */
    private int pickPrimaryColour(Button button, int leaveWith) {
        // Drives the picker the button opens. A touch at the square's top-right corner sets full
        // saturation and brightness, and a touch at the middle of the hue bar moves the hue away
        // from its start. The method returns the stored primary colour rather than the button's
        // colour, so callers can compare both.
        button.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        touch(square, square.getMeasuredWidth() - 1, 0);
        touch(hue, 0, hue.getMeasuredHeight() / 2f);
        picker.getButton(leaveWith).performClick();
        ShadowLooper.idleMainLooper();
        return Layout.getColor(ctx, "COLOR_PRIMARY");
    }

    private static void touch(View v, float x, float y) {
        // The down and up events share one time and one point, so the picker views see a single
        // tap there.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colourPickerStoresColourAndRepaintsButtonCancelKeepsIt() {
        Button primary = tap(R.string.settings_layout).findViewById(R.id.btnColorPrimary);
        int before = Layout.getColor(ctx, "COLOR_PRIMARY");
        // Cancel comes first: the stored colour must stay what it was before the picker opened.
        assertEquals(before, pickPrimaryColour(primary, AlertDialog.BUTTON_NEGATIVE));
        int chosen = pickPrimaryColour(primary, AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(before, chosen);
        // Confirming stores the new colour and repaints the settings button with it as a
        // ColorDrawable.
        assertEquals(chosen, ((ColorDrawable) primary.getBackground()).getColor());
    }

    @Test
    public void betaAndPrivacyOpenTheirLinksRemoveAdsHiddenWhenSubscribed() {
        AlertDialog beta = tap(R.string.settings_beta);
        // The beta dialog's positive button starts an ACTION_VIEW intent for the app's testing
        // page.
        beta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/apps/testing/de.melsatro.bookofshadows", view.getDataString());
        // The privacy row starts its view intent directly, with no dialog in between.
        tap(R.string.settings_privacy_policies);
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://"));
        // No subscription is recorded yet, so the remove-ads row is visible.
        assertTrue(settings().findPreference("KEY_ADS_DISABLE").isVisible());

        // Settings is opened again after the status changes, and the new list hides the row.
        activity.getAds().getBillingHelper().setSubscriptionStatus(true);
        activity.openSettings();
        ShadowLooper.idleMainLooper();
        assertFalse(settings().findPreference("KEY_ADS_DISABLE").isVisible());
    }
}
