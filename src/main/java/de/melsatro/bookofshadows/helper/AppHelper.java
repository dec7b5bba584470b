/*
 * Static helpers used across the app. They restart through LoadingActivity, read and write text
 * files in app-private storage, copy files and folders, show themed toasts, load images with
 * Picasso, copy text to the clipboard, hide the keyboard and strip editor markers from HTML. The
 * methods do not depend on each other, apart from the image and toast helpers reading colours
 * through Layout. The only shared state is the static TextToSpeechHelper behind its getter and
 * setter. readFromFile, writeToFile and copyFileOrDirectory log or print their errors and return
 * normally. copyFile and convertStreamToString throw to the caller instead.
 */
package de.melsatro.bookofshadows.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ImageViewCompat;

import com.squareup.picasso.Picasso;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.LoadingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

public class AppHelper {

    private static final String TAG = AppHelper.class.getSimpleName();

    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

    public static final String BETA_URL = "https://play.google.com/apps/testing/com.example.bookofshadows";
    public static final String WISHLIST_URL = "https://wishlist.example/ls/EXAMPLE";
    public static final String EMAIL_SUPPORT = "support@app.example";

    public static final String GID_MELSATRO = "YOUR_GOOGLE_ID";
    public static final String SHARED_PREFERENCES_ID = "de.melsatro.";

    /**
     * Process-wide reference, null until setTextToSpeechHelper is called.
     */
    private static TextToSpeechHelper textToSpeechHelper;

    /**
     * CLEAR_TOP finishes any activities above an existing LoadingActivity in the task instead of
     * stacking a second one. RESTART_IMPORT tells it what to run.
     */
    public static void restart(Activity activity){
        Intent i = new Intent( activity, LoadingActivity.class);
        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra( LoadingActivity.EXECUTE_CODE, LoadingActivity.RESTART_IMPORT);
        activity.startActivity(i );
    }

    /**
     * Always returns false.
     */
    public static boolean welcome(){
        return false;
    }

    /**
     * The writer uses the platform default charset, as does the reader in readFromFile.
     */
    public static void writeToFile(Context context, String name, String content) {
        try {
            // In private mode an existing file is overwritten rather than appended.
            // Write errors are only logged.
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE));
            out.write(content);
            out.close();
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    /**
     * Returns "" if the file is missing or unreadable. Each line is prefixed with a newline, so
     * the result starts with "\n" and loses the trailing newline: a file "a\nb\n" comes back as
     * "\na\nb".
     */
    public static String readFromFile(Context context, String name) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(name);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder builder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null) {
                    builder.append("\n");
                    builder.append(receiveString);
                }
                ret = builder.toString();

                inputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Turns the flag into the localized enabled or disabled string.
     */
    public static String convertBoolean(Context context, boolean b) {
        String s = context.getResources().getString(R.string.disabled);
        if(b) s = context.getResources().getString(R.string.enabled);
        return s;
    }

    public static void hideKeyboard(Activity activity) {
        if(activity!=null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // When nothing has focus, a new View stands in so there is still an object to take a
            // window token from. A null activity is ignored entirely.
            if (view == null) view = new View(activity);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void addUrlToImageView(ImageView iv, String url, Drawable oldDrawable) {
        addUrlToImageView(iv,url,oldDrawable,false);
    }

    public static void addUrlToCircleImageView(ImageView iv, String url, Drawable oldDrawable) {
        addUrlToImageView(iv,url,oldDrawable,true);
    }

    private static void addUrlToImageView(ImageView iv, String url, Drawable oldDrawable, boolean circle) {
        if(url != null && !url.isEmpty()) {
            // Clears any tint first so the downloaded picture is not coloured by a tint set
            // earlier in the empty-url branch.
            ImageViewCompat.setImageTintList(iv,null);
            if(circle) {
                // Picasso shows the cat icon while loading and the default app icon on error.
                // fit() scales the image to the view's measured size, and the transform crops it
                // round.
                Picasso.get().load(url).transform(new CircleTransform()).fit().placeholder(R.drawable.ic_icon_cat).error(android.R.drawable.sym_def_app_icon).into(iv);
            } else {
                Picasso.get().load(url).fit().placeholder(R.drawable.ic_icon_cat).error(android.R.drawable.sym_def_app_icon).into(iv);
            }
        } else {
            // With no url and no previous drawable, falls back to the transparent colour resource.
            // The drawable is then tinted with the theme background colour.
            if(oldDrawable == null) oldDrawable = iv.getResources().getDrawable(R.color.transparent);
            oldDrawable.setTint(Layout.getColor(iv.getContext(),"COLOR_BACKGROUND"));
            iv.setImageDrawable(oldDrawable);
        }
    }

    public static void customToast(Activity activity, String message, int duration){
        // Uses the theme primary colour as the background and the accent colour as the text
        // colour.
        customToast( activity,  message,  duration, Layout.getColor(activity,"COLOR_PRIMARY"), Layout.getColor(activity,"COLOR_ACCENT"));
    }

    public static void customToast(Activity activity, String message, int duration, int background, int color){
        LayoutInflater li = activity.getLayoutInflater();

        View layout = li.inflate(R.layout.toast_custom, (ViewGroup) activity.findViewById(R.id.toastRootView));

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        layout.setBackgroundColor(background);
        text.setTextColor(color);

        Toast toast = new Toast(activity);
        // Centred vertically with zero offsets.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    public static void textToClipboard(Context context, String text) {
        // Below Honeycomb the old text-only ClipboardManager is used. Newer versions set a
        // plain-text ClipData labelled "Copied Text".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Unlike readFromFile, appends "\n" after every line, so "a\nb" becomes "a\nb\n". Closing the
     * reader also closes the given stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Copies src into dstDir under its own name, recursing into folders. Example: ("/x/notes",
     * "/y") copies each child of notes into /y/notes. Folders with no files produce nothing, since
     * directories are only created by copyFile. The first exception is printed and ends the rest
     * of the copy.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());
            if (src.isDirectory()) {
                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    copyFileOrDirectory(src1, dst.getPath());
                }
            } else {
                copyFile(src, dst);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent folders and the target file, then transfers the source in one channel
     * call. FileOutputStream truncates an existing target first.
     */
    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (!target.exists()) {
            target.createNewFile();
        }
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(target).getChannel();
            out.transferFrom(in, 0, in.size());
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    public static String cleanHtml(String html) {
        String cleanedHtml = html
                .replaceAll("(re-state://.*(?<=justifyLeft,p))","")
                .replaceAll("(re-state://.*(?<=justifyRight,p))","")
                .replaceAll("(re-state://.*(?<=justifyCenter,p))","")
                .replaceAll("(re-state://.*(?<=justifyLeft))","")
                .replaceAll("(re-state://.*(?<=justifyRight))","")
                .replaceAll("(re-state://.*(?<=justifyCenter))","");
        return cleanedHtml;
    }

    public static TextToSpeechHelper getTextToSpeechHelper() {
        return textToSpeechHelper;
    }

    public static void setTextToSpeechHelper(TextToSpeechHelper textToSpeechHelper) {
        AppHelper.textToSpeechHelper = textToSpeechHelper;
    }
}
