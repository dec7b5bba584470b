/*
 * Checks that with backup on and a backup folder chosen, an image picked in the page editor is
 * copied into that folder and inserted by its tree document URI. It also checks that saving the
 * page writes the backup file into that same folder. The test treats the "storage" folder under
 * the app's data dir as the primary volume of Robolectric's ExternalStorageProvider. So the Books
 * and Pictures documents are real files that it writes beforehand and reads back afterwards.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.externalstorage.ExternalStorageProvider;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.helper.Backup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class BookActivityImageBackupTest {

    @Test
    public void pickedImageAndSavedPageGoIntoBackupFolder() throws Exception {
        // Clears the editor fragments' class-level instances so none carries over from an earlier
        // test.
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        File storage = new File(RuntimeEnvironment.getApplication().getDataDir(), "storage");
        new File(storage, "Books").mkdirs();
        new File(storage, "Pictures").mkdirs();
        // Two bytes are enough, since only the copy's existence is checked.
        Files.write(new File(storage, "Pictures/cat.png").toPath(), new byte[]{1, 2});
        // Tree URI for the Books folder on the primary volume. It becomes the backup folder below.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Books");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        // Backup is turned on after the activity exists but before the image pick and the save.
        Backup backup = new Backup(activity);
        backup.setBackupEnabled(true);
        backup.setBackupFolderUri(tree);
        activity.findViewById(R.id.ivEditPage).performClick();
        ShadowLooper.idleMainLooper();
        WebView richEditor = activity.findViewById(R.id.richEditor);
        // The editor page never finishes loading under Robolectric, so the callback is fired by
        // hand.
        shadowOf(richEditor).getWebViewClient().onPageFinished(richEditor, "file:///android_asset/editor.html");
        activity.findViewById(R.id.btnImage).performClick();
        // Answers the picker with a document URI for Pictures/cat.png.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Pictures/cat.png")));

        // Expected copy: the same file name under Books, addressed through the tree. The editor
        // gets this URI and the file name.
        Uri copy = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Books/cat.png");
        assertEquals("javascript:RE.insertImage('" + copy + "', 'cat.png');", shadowOf(richEditor).getLastEvaluatedJavascript());
        assertTrue(new File(storage, "Books/cat.png").exists());

        ((EditText) activity.findViewById(R.id.etxtHeadline)).setText("Cats");
        activity.findViewById(R.id.ivSavePage).performClick();
        // The save puts the backup file next to the image. Its JSON holds the typed headline.
        String backupFile = new String(Files.readAllBytes(new File(storage, "Books/" + Backup.BACKUP_FILE_NAME).toPath()));
        assertTrue(backupFile.contains("\"headline\":\"Cats\""));
    }
}
