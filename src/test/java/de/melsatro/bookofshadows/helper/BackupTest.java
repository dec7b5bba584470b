/*
 * Tests backing up the book to a folder picked through the system's document-tree chooser. Before
 * each test the editor singletons are cleared, a Books directory is created under the app's data
 * directory, and the external storage documents provider is registered, so the tree URI for
 * primary:Books maps to that directory. One test follows the first-start dialog through the
 * chooser to a written backup file. The other checks that a disabled backup or an empty folder URI
 * writes nothing, and that importing from a folder without a backup leaves the book unchanged.
 */
package de.melsatro.bookofshadows.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.esafirm.imagepicker.model.Image;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BackupTest {

    /**
     * The directory where backup files should appear; tree is the document-tree URI for the same
     * folder and is returned as the chooser's result.
     */
    private File folder;
    private Uri tree;

    @Before
    public void storage() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        folder = new File(RuntimeEnvironment.getApplication().getDataDir(), "storage/Books");
        folder.mkdirs();
        tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Books");
    }

    private static String toast() {
        // Reads the R.id.text view of the latest toast, so the toast must carry a view with that
        // id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void notSetDialogAtStartLetsUserExportToFolder() throws Exception {
        new Page(RuntimeEnvironment.getApplication(), 0).write("u0", "Moon", -1, "<p>moon</p>", false);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        // Starting the activity raises the not-set dialog straight away.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.backup_not_set_text), ((TextView) dialog.findViewById(R.id.message)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming the dialog starts ACTION_OPEN_DOCUMENT_TREE for a result, with the export
        // request code.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE + " " + BookActivity.REQUESTCODE_BACKUP_EXPORT,
                chooser.intent.getAction() + " " + chooser.requestCode);
        // Returning the tree URI as the chooser's result writes the backup at once, with no
        // further looper idling needed before the file is read.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(tree));
        String backupFile = new String(Files.readAllBytes(new File(folder, Backup.BACKUP_FILE_NAME).toPath()));
        // The backup file is JSON text that contains the page's headline field.
        assertTrue(backupFile.contains("\"headline\":\"Moon\""));
        assertEquals("Backup saved", toast());
    }

    @Test
    public void disabledOrUnsetFolderWritesNothingAndEmptyFolderImportsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Backup backup = new Backup(activity);
        // A new Backup has no folder, so its URI is Uri.EMPTY.
        assertEquals(Uri.EMPTY, backup.getBackupFolderUri());
        backup.setBackupFolderUri(tree);
        // The folder is set but backup is not enabled, so nothing is written.
        backup.doBackup(activity);
        backup.setBackupEnabled(true);
        backup.setBackupFolderUri(Uri.EMPTY);
        // Backup is enabled but the folder is reset to empty, so again nothing is written; the
        // null toast shows that neither call reported anything.
        backup.doBackup(activity);
        assertNull(ShadowToast.getLatestToast());
        // storeImage returns null while the folder URI is empty, and the Books directory stays
        // empty.
        assertNull(backup.storeImage(new Image("cat.png", "/sdcard/cat.png")));
        assertEquals(0, folder.list().length);

        new Page(activity, 0).write("u0", "Moon", -1, "<p>moon</p>", false);
        // The Books folder holds no backup file, so the import leaves page 0 as written, says so
        // in a toast, and starts no activity.
        backup.responseImport(new Intent().setData(tree), new Book(activity));
        assertEquals("Moon", new Page(activity, 0).getHeadline());
        assertEquals("No backup found in this folder", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
