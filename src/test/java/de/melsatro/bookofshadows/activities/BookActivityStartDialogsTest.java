/*
 * Checks which dialog BookActivity shows on each start. While backup is off, it asks for a backup
 * to be set. Once backup is on, no new dialog appears until the start that follows RATE_DAY - 1
 * further starts, and that one shows a rating dialog.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.helper.Backup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class BookActivityStartDialogsTest {

    /**
     * Builds a new BookActivity and returns the latest dialog shown anywhere in the test. If this
     * start showed none, the result is an earlier dialog.
     */
    private static AlertDialog start() {
        Robolectric.buildActivity(BookActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backupOffAsksForBackupAndBackupOnAsksForRatingAfterTheTriggerCount() {
        PageEditorFragment.clearInstance();
        AlertDialog backupNotSet = start();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.backup_not_set_title),
                ((TextView) backupNotSet.findViewById(R.id.alertTitle)).getText().toString());

        // Writes Backup's enable flag straight into the preference file. commit() stores it
        // synchronously before the next start.
        RuntimeEnvironment.getApplication().getSharedPreferences("de.melsatro.", Context.MODE_PRIVATE)
                .edit().putBoolean(Backup.BACKUP_ENABLED, true).commit();
        // These starts add no dialog, so the latest stays the backup one. For example, with
        // RATE_DAY 3 the loop covers two starts, and the third start shows the rating.
        for (int i = 1; i < BookActivity.RATE_DAY; i++) {
            assertEquals("start " + i, backupNotSet, start());
        }
        AlertDialog rating = start();
        assertEquals("Do you like the Book of Shadows!", shadowOf(rating).getTitle().toString());
        assertEquals(true, rating.isShowing());
    }
}
