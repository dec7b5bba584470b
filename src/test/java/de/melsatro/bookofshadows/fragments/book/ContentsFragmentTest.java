/*
 * Checks the book's contents list. Three pages are written straight to storage and the book
 * activity is started. Tapping the contents icon fills a list with one row for each page that is
 * not marked hidden, and each row shows the headline (or an empty-page label) and the page number.
 * Tapping a row then switches the book to that page.
 */
package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class ContentsFragmentTest {

    /**
     * Joins the text of the first two TextViews of row i with " | ", so a row reads e.g. "Herbs |
     * Page 1"; each row must be a ViewGroup whose first two children are TextViews.
     */
    private static String row(ViewGroup rows, int i) {
        ViewGroup row = (ViewGroup) rows.getChildAt(i);
        return ((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText();
    }

    @Test
    public void rowsOfPagesNotHiddenOpenTheirPage() {
        // Clears the static editor instance so state left by an earlier test in the same process
        // cannot reach the activity built here.
        PageEditorFragment.clearInstance();
        Context app = RuntimeEnvironment.getApplication();
        // Final page number 2 makes a three-page book (indices 0 to 2), which is why the label
        // later reads 3/3.
        Book.setFinalPageNumber(app, 2);
        new Page(app, 0).write("uid0", "Herbs", Color.WHITE, "<p>Sage</p>", false);
        // The last argument true marks this page hidden in contents, so only indices 0 and 2 get
        // rows.
        new Page(app, 1).write("uid1", "Secret", Color.WHITE, "<p>Hidden</p>", true);
        new Page(app, 2).write("uid2", "", Color.WHITE, "<p>No headline</p>", false);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.ivContents).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup rows = activity.findViewById(R.id.llAddHeadlineTextViewHere);
        assertEquals(2, rows.getChildCount());
        // Row numbers are 1-based (index 2 shows as Page 3), and a blank headline is shown as
        // "Empty page".
        assertEquals("Herbs | Page 1", row(rows, 0));
        assertEquals("Empty page | Page 3", row(rows, 1));

        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Page 3/3", ((TextView) activity.findViewById(R.id.txtPageNumber)).getText().toString());
    }
}
