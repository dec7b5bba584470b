/*
 * Tests importing an HTML document into the book while auto-backup points at a document tree. A
 * Robolectric ExternalStorageProvider serves the storage folder under the app's data directory.
 * Download/ritual.html holds the source file, and Books receives the backup. The toolbox import
 * entry starts ACTION_OPEN_DOCUMENT, and the test answers it with the file's document URI. The
 * imported file then appears as a new last page and is written into the backup file.
 */
package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.model.editor.Page;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class BookFragmentImportTest {

    @Test
    public void importedDocumentBecomesNewPageAndIsBackedUp() throws Exception {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        // The provider has to be registered before either document URI below is resolved; primary:
        // maps to the storage folder created here.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        File storage = new File(RuntimeEnvironment.getApplication().getDataDir(), "storage");
        new File(storage, "Books").mkdirs();
        new File(storage, "Download").mkdirs();
        Files.write(new File(storage, "Download/ritual.html").toPath(), "<h2>Ritual</h2>".getBytes());

        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        Backup backup = new Backup(activity);
        // Backup is switched on with the Books tree as its folder, so the page added by the import
        // is also written to the backup file.
        backup.setBackupEnabled(true);
        backup.setBackupFolderUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Books"));

        activity.findViewById(R.id.ivToolboxBook).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.viewPageImport).performClick();
        // The import entry asks for a document with getNextStartedActivityForResult, limited to
        // the text/html type.
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("text/html", open.intent.getType());
        Uri document = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/ritual.html");
        // Answering with the document URI makes the book read ritual.html through the provider.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(document));
        ShadowLooper.idleMainLooper();

        // The book starts this test with one page, so the import lands at index 1: the headline is
        // imported and the text is the file's content followed by a newline.
        Page page = new Page(activity, 1);
        assertEquals("imported <h2>Ritual</h2>\n", page.getHeadline() + " " + page.getText());
        // Page 2/2 shows that the book grew to two pages and the view moved to the new one.
        assertEquals("Page 2/2", ((TextView) activity.findViewById(R.id.txtPageNumber)).getText().toString());
        // The backup file in Books is read raw; the headline appears as a JSON field of the new
        // page.
        String backupFile = new String(Files.readAllBytes(new File(storage, "Books/" + Backup.BACKUP_FILE_NAME).toPath()));
        assertTrue(backupFile.contains("\"headline\":\"imported\""));
    }
}
