package de.melsatro.bookofshadows.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import com.esafirm.imagepicker.model.Image;
import com.google.gson.Gson;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup of the whole book into a folder the user picked (a document tree of the Storage Access
 * Framework). The folder holds one backup file with all pages, next to the images copied there.
 * The on/off state and the folder are kept in the "de.melsatro." preferences.
 */
public class Backup {

    private static final String TAG = Backup.class.getSimpleName();

    public static final String BACKUP_ENABLED = "BACKUP_ENABLED";
    public static final String BACKUP_FOLDER_URI = "BACKUP_FOLDER_URI";
    public static final String BACKUP_FILE_NAME = "bos_backup.json";
    private static final String BACKUP_MIME_TYPE = "application/json";

    private Activity activity;

    public Backup(Activity activity) {
        this.activity = activity;
    }

    public boolean isBackupEnabled() {
        SharedPreferences preferences = activity.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        return preferences.getBoolean(BACKUP_ENABLED, false);
    }

    public void setBackupEnabled(boolean enabled) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putBoolean(BACKUP_ENABLED, enabled);
        editor.commit();
    }

    /**
     * The chosen document-tree folder. An unset folder returns the Uri.EMPTY instance itself.
     */
    public Uri getBackupFolderUri() {
        SharedPreferences preferences = activity.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        String uri = preferences.getString(BACKUP_FOLDER_URI, "");
        if (uri.isEmpty())
            return Uri.EMPTY;
        return Uri.parse(uri);
    }

    /**
     * Uri.EMPTY is stored as "", which reads back as Uri.EMPTY.
     */
    public void setBackupFolderUri(Uri uri) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putString(BACKUP_FOLDER_URI, uri.toString());
        editor.commit();
    }

    /**
     * Keeps read and write access to the folder across restarts. Nothing happens for Uri.EMPTY;
     * failures are only logged.
     */
    public void getUriPermissions(Uri uri) {
        if (Uri.EMPTY.equals(uri))
            return;
        try {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Lets the user choose a folder. The mode is the request code, so the result reaches
     * BookActivity.onActivityResult as REQUESTCODE_BACKUP_EXPORT (1) or REQUESTCODE_BACKUP_IMPORT (2).
     */
    public void showBackupDialog(int mode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, mode);
    }

    /**
     * The chosen folder becomes the backup folder, backup is enabled and the whole book is written
     * there.
     */
    public void responseExport(Intent data, Book book) {
        Uri folder = data.getData();
        getUriPermissions(folder);
        setBackupFolderUri(folder);
        setBackupEnabled(true);
        showResult(activity, writeBackup(folder, book));
    }

    /**
     * Replaces the book with the backup in the chosen folder, makes that folder the backup folder
     * and asks for a restart. Without a readable backup nothing changes.
     */
    public void responseImport(Intent data, Book book) {
        Uri folder = data.getData();
        BackupData backupData = readBackup(folder);
        if (backupData == null) {
            AppHelper.customToast(activity, activity.getString(R.string.backup_not_found), Toast.LENGTH_LONG, Color.RED, Color.WHITE);
            return;
        }
        for (int i = 0; i < backupData.pages.size(); i++) {
            BackupPage page = backupData.pages.get(i);
            book.getPage(i).write(page.uid, page.headline, page.background, page.text, page.hiddenInContents);
        }
        Book.setFinalPageNumber(activity, backupData.finalPageNumber);

        getUriPermissions(folder);
        setBackupFolderUri(folder);
        setBackupEnabled(true);
        AppHelper.restart(activity);
    }

    /**
     * Writes the whole book into the backup folder, replacing the previous backup. Does nothing
     * when backup is disabled or no folder is set.
     */
    public void doBackup() {
        if (isBackupActive())
            writeBackup(getBackupFolderUri(), new Book(activity));
    }

    /**
     * Like doBackup(), and tells the user on the given activity whether it worked.
     */
    public void doBackup(Activity activity) {
        if (isBackupActive())
            showResult(activity, writeBackup(getBackupFolderUri(), new Book(activity)));
    }

    /**
     * Shown at start when backup is off. OK leads to choosing the export folder.
     */
    public void showBackupNotSetDialog(Activity activity) {
        QustomDialogBuilder builder = new QustomDialogBuilder(activity)
                .setTitle(activity.getString(R.string.backup_not_set_title))
                .setMessage(R.string.backup_not_set_text);
        builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBackupDialog(BookActivity.REQUESTCODE_BACKUP_EXPORT);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Copies the picked image file into the backup folder as a new document.
     *
     * @return the new document's Uri, or null when copying fails
     */
    public Uri storeImage(Image image) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            String mimeType = URLConnection.guessContentTypeFromName(image.getName());
            if (mimeType == null)
                mimeType = "application/octet-stream";
            Uri uri = DocumentsContract.createDocument(resolver, getFolderDocumentUri(getBackupFolderUri()), mimeType, image.getName());
            InputStream in = new FileInputStream(image.getPath());
            OutputStream out = resolver.openOutputStream(uri, "w");
            copy(in, out);
            return uri;
        } catch (Exception e) {
            Log.e(TAG, "Storing image failed: " + e.toString());
            return null;
        }
    }

    /**
     * Deletes the files in the backup folder, except the backup file, that no page refers to by
     * document Uri or display name. Pages are 0 to the final page number.
     */
    public void removeUnusedBackupFiles(Book book) {
        Uri folder = getBackupFolderUri();
        try {
            List<String> texts = new ArrayList<String>();
            int finalPageNumber = Book.getFinalPageNumber(activity);
            for (int i = 0; i <= finalPageNumber; i++) {
                texts.add(book.getPage(i).getText());
            }
            for (String[] document : listFolder(folder)) {
                String name = document[1];
                if (name.equals(BACKUP_FILE_NAME) || DocumentsContract.Document.MIME_TYPE_DIR.equals(document[2]))
                    continue;
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(folder, document[0]);
                boolean used = false;
                for (String text : texts) {
                    if (text.contains(uri.toString()) || text.contains(name)) {
                        used = true;
                        break;
                    }
                }
                if (!used)
                    deleteDocument(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "Removing unused files failed: " + e.toString());
        }
    }

    private boolean isBackupActive() {
        return isBackupEnabled() && !Uri.EMPTY.equals(getBackupFolderUri());
    }

    private void showResult(Activity activity, boolean success) {
        if (success)
            AppHelper.customToast(activity, activity.getString(R.string.backup_saved), Toast.LENGTH_SHORT, activity.getResources().getColor(R.color.darkgreen), Color.WHITE);
        else
            AppHelper.customToast(activity, activity.getString(R.string.backup_failed), Toast.LENGTH_SHORT, Color.RED, Color.WHITE);
    }

    /**
     * Writes all pages into the backup file of the folder, overwriting it or creating it.
     */
    private boolean writeBackup(Uri folder, Book book) {
        try {
            BackupData backupData = new BackupData();
            backupData.finalPageNumber = book.getFinalPageNumber();
            for (int i = 0; i <= backupData.finalPageNumber; i++) {
                Page page = book.getPage(i);
                BackupPage backupPage = new BackupPage();
                backupPage.uid = page.getUid();
                backupPage.headline = page.getHeadline();
                backupPage.background = page.getBackground();
                backupPage.text = page.getText();
                backupPage.hiddenInContents = page.isHiddenInContents();
                backupData.pages.add(backupPage);
            }
            byte[] json = new Gson().toJson(backupData).getBytes(StandardCharsets.UTF_8);

            ContentResolver resolver = activity.getContentResolver();
            Uri uri = findDocument(folder, BACKUP_FILE_NAME);
            if (uri == null)
                uri = DocumentsContract.createDocument(resolver, getFolderDocumentUri(folder), BACKUP_MIME_TYPE, BACKUP_FILE_NAME);
            OutputStream out = resolver.openOutputStream(uri, "wt");
            out.write(json);
            out.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Backup failed: " + e.toString());
            return false;
        }
    }

    /**
     * @return the backup stored in the folder, or null when there is none or it cannot be read
     */
    private BackupData readBackup(Uri folder) {
        try {
            Uri uri = findDocument(folder, BACKUP_FILE_NAME);
            if (uri == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(activity.getContentResolver().openInputStream(uri), out);
            BackupData backupData = new Gson().fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8), BackupData.class);
            if (backupData == null || backupData.pages == null)
                return null;
            return backupData;
        } catch (Exception e) {
            Log.e(TAG, "Reading backup failed: " + e.toString());
            return null;
        }
    }

    /**
     * @return the document Uri of the child with this display name, or null
     */
    private Uri findDocument(Uri folder, String name) {
        for (String[] document : listFolder(folder)) {
            if (name.equals(document[1]))
                return DocumentsContract.buildDocumentUriUsingTree(folder, document[0]);
        }
        return null;
    }

    /**
     * Children of the folder as {document id, display name, mime type}.
     */
    private List<String[]> listFolder(Uri folder) {
        List<String[]> documents = new ArrayList<String[]>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder));
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        // The Bundle form of query: a DocumentsProvider answers only that one.
        Cursor cursor = activity.getContentResolver().query(childrenUri, projection, null, null);
        if (cursor == null)
            return documents;
        while (cursor.moveToNext()) {
            documents.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        return documents;
    }

    /**
     * A failed deletion is only logged, so the other files are still handled.
     */
    private void deleteDocument(Uri uri) {
        try {
            DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
        } catch (Exception e) {
            Log.e(TAG, "Deleting " + uri + " failed: " + e.toString());
        }
    }

    private Uri getFolderDocumentUri(Uri folder) {
        return DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder));
    }

    /**
     * Copies everything and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
    }

    /**
     * Content of the backup file.
     */
    private static class BackupData {
        int finalPageNumber;
        List<BackupPage> pages = new ArrayList<BackupPage>();
    }

    private static class BackupPage {
        String uid;
        String headline;
        int background;
        String text;
        boolean hiddenInContents;
    }
}
