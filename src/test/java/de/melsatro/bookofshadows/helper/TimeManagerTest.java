/*
 * Tests the Gregorian leap-year rule and isNewDay, which compares a stored open date against
 * today's date.
 */
package de.melsatro.bookofshadows.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.melsatro.bookofshadows.AppTestRunner;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TimeManagerTest {

    @Test
    public void gregorianLeapYears() {
        // 2000 divides by 400 and 2024 by 4, while 1900 divides by 100 but not by 400, and 2023 by
        // none of them.
        assertTrue(TimeManager.isLeapYear(2000));
        assertTrue(TimeManager.isLeapYear(2024));
        assertFalse(TimeManager.isLeapYear(1900));
        assertFalse(TimeManager.isLeapYear(2023));
    }

    /**
     * Stores today's day and month with the year shifted by yearsAhead, then asks isNewDay; each
     * call overwrites the date stored by the one before. Calendar.MONTH is zero-based, and that
     * raw value is what is stored.
     */
    private static boolean isNewDayWithOpenDate(Context ctx, int yearsAhead) throws Exception {
        Calendar today = Calendar.getInstance();
        TimeManager.setOpenDay(ctx, today.get(Calendar.DAY_OF_MONTH));
        TimeManager.setOpenMonth(ctx, today.get(Calendar.MONTH));
        TimeManager.setOpenYear(ctx, today.get(Calendar.YEAR) + yearsAhead);
        return TimeManager.isNewDay(ctx);
    }

    @Test
    public void newDayOnlyWhenTheStoredDateIsLaterThanToday() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Before any open date is stored, isNewDay is false.
        assertFalse("unset date", TimeManager.isNewDay(ctx));
        assertFalse(isNewDayWithOpenDate(ctx, 0));
        assertFalse(isNewDayWithOpenDate(ctx, -1));
        // Only a stored date one year after today counts; today's date and a date one year back do
        // not.
        assertTrue(isNewDayWithOpenDate(ctx, 1));
    }
}
