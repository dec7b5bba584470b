/*
 * Opens a gallery picker for up to 10 images, but only once read access to external storage has
 * been granted.
 */
package de.melsatro.bookofshadows.editor.WysiwygUtils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.esafirm.imagepicker.features.ImagePicker;

public class ImgPicker {

    private static ImagePicker imagePicker;

    private static ImagePicker getImagePicker (Activity activity) {
        // Without the permission no picker is built: null is returned, so start does nothing and
        // must be called again once the user grants it.
        if ((ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.READ_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {
            // LOLLIPOP_MR1 is API 22, so the request is only made on API 23 and later, where
            // permissions are granted at runtime; request code 1 reaches the activity's permission
            // callback.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                ActivityCompat.requestPermissions(activity, new String[]
                        { android.Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
            }
            return null;
        }

        imagePicker = ImagePicker.create(activity);
        String path = Environment.getExternalStorageDirectory().getPath();

        // The picker shows the camera option, groups images by folder and leaves out videos.
        return imagePicker.limit(10)
                .toolbarFolderTitle("Gallery")
                .toolbarDoneButtonText("Confirm")
                .showCamera(true)
                .folderMode(true)
                .includeVideo(false)
                .imageFullDirectory(path);
    }

    public static void start (Activity activity) {
        ImagePicker ip = getImagePicker(activity);
        if (ip != null) {
            ip.start();
        }
    }
}
