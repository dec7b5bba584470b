// Small stand-in for the android-image-picker library (com.esafirm.imagepicker), not part of the
// app. It has only the members the app calls.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the system's image picking and turns its result into Images with local file paths.
 * The folder, toolbar and camera options are accepted and ignored.
 */
public class ImagePicker {

    /** Request code of the picking started by start(). */
    public static final int REQUEST_CODE = 553;

    /** Activity of the last create(); picked content is copied into its cache dir. */
    private static Activity activity;

    private int limit = 1;

    public static ImagePicker create(Activity activity) {
        ImagePicker.activity = activity;
        return new ImagePicker();
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker toolbarDoneButtonText(String text) {
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        return this;
    }

    public ImagePicker imageFullDirectory(String path) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * Images of the returned items. Content that cannot be read is left out.
     */
    public static List<Image> getImages(Intent data) {
        List<Image> images = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                addImage(images, clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            addImage(images, data.getData());
        }
        return images;
    }

    /**
     * A file:// uri keeps its path; content is copied into a file in the cache dir.
     */
    private static void addImage(List<Image> images, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            images.add(new Image(uri.getLastPathSegment(), uri.getPath()));
            return;
        }

        String name = uri.getLastPathSegment();
        // The Bundle form of query: a DocumentsProvider answers only that one.
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        File file = new File(activity.getCacheDir(), name.replace('/', '_'));
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return;
        }
        images.add(new Image(name, file.getPath()));
    }
}
