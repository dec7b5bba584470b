/*
 * Tests the moon calendar screen opened from the book. It must replace the book fragment in
 * content_frame, title itself with the current month and year, and lay the month's days out in
 * rows of at most seven cells. Back must return to the book.
 */
package de.melsatro.bookofshadows.fragments.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class MoonCalendarFragmentTest {

    @Test
    public void moonViewOpensThisMonthAndBackReturnsToBook() {
        PageEditorFragment.clearInstance();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.moonCalendar).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof MoonCalendarFragment);
        // Both sides format the current date with the default locale and the "MMMM yyyy" pattern,
        // so the test holds in any month.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()),
                ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

        ViewGroup rows = activity.findViewById(R.id.llMoonCalendarDays);
        // Counts cells across all rows; the total must equal the days in the month (e.g. 30 for a
        // 30-day month), so no padding cells are expected.
        int cells = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            assertTrue(row.getChildCount() <= 7);
            cells += row.getChildCount();
        }
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(days, cells);
        // The last day sits at column (days - 1) % 7 of the last row: for 31 days that is 30 % 7 =
        // 2, the third cell.
        ViewGroup lastCell = (ViewGroup) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt((days - 1) % 7);
        assertEquals(String.valueOf(days), ((TextView) lastCell.getChildAt(0)).getText().toString());

        activity.findViewById(R.id.ivBack).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof BookFragment);
        // Back lands on the book again, showing Page 1/1.
        assertEquals("Page 1/1", ((TextView) activity.findViewById(R.id.txtPageNumber)).getText().toString());
    }

    /**
     * Returns whichever fragment currently occupies content_frame.
     */
    private static Object current(BookActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
