/*
 * Tests the backup dialog that is opened from settings. A Robolectric-registered
 * ExternalStorageProvider serves the folder, and its primary:Books tree maps to storage/Books
 * under the app's data directory. Setup writes a two-page book, reaches settings through the
 * toolbox popup, taps KEY_BACKUP and switches auto-backup on. chooseFolder then answers the folder
 * picker, which the export and import buttons start, with that tree URI. One test checks that an
 * import restores the exported pages and restarts through LoadingActivity. The other checks that
 * clearing unused files keeps referenced images and that switching off clears the stored folder.
 */
package de.melsatro.bookofshadows.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.activities.LoadingActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SettingsFragmentBackupTest {

    private BookActivity activity;
    private AlertDialog dialog;
    private File folder;
    /**
     * This tree URI for primary:Books is what chooseFolder returns as the picked folder, and the
     * image links in the second test are built from it.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Books");

    @Before
    public void openBackupSettings() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        // The provider is registered before the activity resolves any document URI; its files
        // appear under the data directory's storage folder, which is why folder points there.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        folder = new File(RuntimeEnvironment.getApplication().getDataDir(), "storage/Books");
        folder.mkdirs();
        // The two pages differ in every field: page 0 has background -1 and is shown in the
        // contents, while page 1 has a distinct colour and is hidden, so the import check can tell
        // that each field came back.
        new Page(RuntimeEnvironment.getApplication(), 0).write("u0", "One", -1, "<p>one</p>", false);
        new Page(RuntimeEnvironment.getApplication(), 1).write("u1", "Two", 0xff112233, "<p>two</p>", true);
        // Final page number 1 means pages 0 and 1, a book of two pages.
        Book.setFinalPageNumber(RuntimeEnvironment.getApplication(), 1);

        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        activity.findViewById(R.id.ivToolboxBook).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.viewSettings).performClick();
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        settings.findPreference("KEY_BACKUP").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Auto-backup starts off; this click turns it on, and the second test's last click turns
        // it off again.
        dialog.findViewById(R.id.switchSettingsAutoBackup).performClick();
    }

    private void chooseFolder(int button) {
        // Clearing first makes getNextStartedActivity return the picker that this click starts,
        // not an older intent.
        shadowOf(activity).clearNextStartedActivities();
        dialog.findViewById(button).performClick();
        // Returns the picker intent as RESULT_OK with the Books tree, as if that folder had been
        // chosen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void exportThenImportBringsPagesBackAndAsksRestart() {
        chooseFolder(R.id.btnSettingsExportBook);
        // After the export, page 1 is overwritten, a page 2 is added and the final page is raised
        // to 2, so the import has to undo all three changes.
        new Page(activity, 1).write("x", "Changed", -1, "", false);
        new Page(activity, 2).write("u2", "Three", -1, "<p>three</p>", false);
        Book.setFinalPageNumber(activity, 2);

        chooseFolder(R.id.btnSettingsImportBook);
        Page two = new Page(activity, 1);
        // Page 1 is compared field by field; the background prints as ff112233 because
        // Integer.toHexString of the int 0xff112233 gives that text.
        assertEquals("u1 Two ff112233 <p>two</p> true", two.getUid() + " " + two.getHeadline() + " "
                + Integer.toHexString(two.getBackground()) + " " + two.getText() + " " + two.isHiddenInContents());
        assertEquals("One", new Page(activity, 0).getHeadline());
        // The final page number is back to 1, the value it had at export time.
        assertEquals(1, Book.getFinalPageNumber(activity));
        // The import ends by starting LoadingActivity with RESTART_IMPORT under EXECUTE_CODE.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(LoadingActivity.RESTART_IMPORT, restart.getIntExtra(LoadingActivity.EXECUTE_CODE, 0));
    }

    @Test
    public void removeUnusedKeepsReferencedImagesAndSwitchOffClearsFolder() throws Exception {
        chooseFolder(R.id.btnSettingsExportBook);
        // Two empty files stand in the backup folder; only one of them will be linked from a page.
        new File(folder, "used.png").createNewFile();
        new File(folder, "unused.png").createNewFile();
        // Page 0 links used.png through a document URI built from the same tree, so it counts as
        // referenced, while no page links unused.png.
        new Page(activity, 0).write("u0", "One", -1, "<img src=\""
                + DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Books/used.png") + "\">", false);
        dialog.findViewById(R.id.btnClearUnused).performClick();
        // Clearing asks for confirmation first; the positive button of that second dialog runs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(folder, "used.png").exists());
        assertFalse(new File(folder, "unused.png").exists());
        // The backup file written by the export is kept while the unused image is removed.
        assertTrue(new File(folder, Backup.BACKUP_FILE_NAME).exists());

        dialog.findViewById(R.id.switchSettingsAutoBackup).performClick();
        Backup backup = new Backup(activity);
        assertFalse(backup.isBackupEnabled());
        // This is an identity comparison: after switching off, the stored folder must be the
        // Uri.EMPTY instance itself.
        assertTrue(backup.getBackupFolderUri() == Uri.EMPTY);
    }
}
