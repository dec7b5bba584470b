/*
 * Shows SupportUsFragment in the book activity, checks that the first child of its root view shows
 * support_us_text, and checks that back returns the content frame to BookFragment.
 */
package de.melsatro.bookofshadows.fragments;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SupportUsFragmentTest {

    @Test
    public void showsItsLayoutAndBackReturnsToTheBook() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // setFragment replaces the content frame; the fragment's view exists only after the looper
        // is idled.
        activity.setFragment(SupportUsFragment.newInstance(activity));
        ShadowLooper.idleMainLooper();
        ViewGroup shown = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The first child of the fragment's root view must be a TextView, or the cast fails before
        // the text is compared.
        assertTrue(((TextView) shown.getChildAt(0)).getText().toString().equals(activity.getString(R.string.support_us_text)));

        // Back pops SupportUs and leaves BookFragment as the shown fragment.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookFragment);
    }
}
