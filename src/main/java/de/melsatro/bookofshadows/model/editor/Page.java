package de.melsatro.bookofshadows.model.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;

import com.github.irshulx.Editor;

import de.melsatro.bookofshadows.helper.AppHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Each field is stored under its prefix plus the page number. For example, page 3 uses "page_3",
 * "uid_3", "headline_3", "background_3" and "hide_in_contents_3".
 */
public class Page {
    private static final String TAG = Page.class.getSimpleName();

    //Page information tag.
    public static final String PAGE = "page_";
    public static final String UID = "uid_";
    public static final String HEADLINE = "headline_";
    public static final String BACKGROUND = "background_";
    public static final String HIDE_IN_CONTENTS = "hide_in_contents_";
    public static final String PAGE_EXAMPLE = "example.html";
    
    private Context context;
    
    //Page information
    private int number;
    private String uid;
    private String headline;
    private String text;
    private boolean hideInContents;
    
    private int background;
    
    /**
     * Read page information from storage
     *
     * @param context Context of Activity
     * @param number  Page number to be retrieved
     */
    public Page(Context context, int number) {
        this.context = context;
        this.number = number;
        
        SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        try {
            // A uid of "0" marks a page without an identifier, and compatibilityCheck replaces it.
            this.uid = preferences.getString(UID + Integer.toString(number), "0");
            this.headline = preferences.getString(HEADLINE + Integer.toString(number), "");
            // getBackground reads the same key with white as its default, so the value is the
            // stored one or white.
            this.background = preferences.getInt(BACKGROUND + Integer.toString(number), getBackground());
            this.text = preferences.getString(PAGE + Integer.toString(number), "");
            this.hideInContents = preferences.getBoolean(HIDE_IN_CONTENTS + Integer.toString(number), false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        
        // May write the page back. Reading an unused number therefore persists it with a new uid.
        compatibilityCheck();
    }
    
    /**
     * Call this method if your page has not been saved yet
     *
     * @param context Context of Activity
     * @param text    Initial text of the page
     */
    public Page(Context context, String text) {
        // number stays 0, and uid "0" always triggers a save, so this constructor writes to the
        // keys ending in "_0".
        this.context = context;
        try {
            this.uid = "0";
            this.headline = "";
            this.background = Color.parseColor("#FFFFFF");
            this.text = text;
            this.hideInContents = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        compatibilityCheck();
    }
    
    /**
     * Fill the current page with information and overwrite the information at the storage if is existing
     *
     * @param uid       ID of the page to store
     * @param headline  headline of the page
     * @param text      text of the page
     * @param highlight true if the page is hidden in the contents
     */
    public void write(String uid, String headline, int background, String text, boolean highlight) {
        // The highlight argument is stored as the hide-in-contents flag.
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putString(PAGE + Integer.toString(number), text);
        editor.putString(UID + Integer.toString(number), uid);
        editor.putString(HEADLINE + Integer.toString(number), headline);
        editor.putInt(BACKGROUND + Integer.toString(number), background);
        editor.putBoolean(HIDE_IN_CONTENTS + Integer.toString(number), highlight);
        editor.commit();
    }
    
    /**
     * Get the current headline of a page
     *
     * @param context Context of Activity
     * @param number  Page number to be retrieved
     */
    private static String getHeadline(Context context, int number) {
        String headline = "";
        SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        try {
            headline = preferences.getString(HEADLINE + Integer.toString(number), "");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return headline;
    }
    
    private void compatibilityCheck() {
        boolean update_uid_and_save = false;
        
        //Check if page is in old format
        if (text.startsWith("{\"nodes\":")) {
            Editor legacy = new Editor(context, null);
            text = legacy.getContentAsHTML(legacy.getContentDeserialized(text));
            update_uid_and_save = true;
        }
        
        // Create new uid, when the page has no UID
        if (uid.matches("0")) {
            uid = UUID.randomUUID().toString();
            update_uid_and_save = true;
        }
        
        // Save, if necessary, with has been done compability checks
        if (update_uid_and_save)
            write(uid, headline, background, text, hideInContents);
    }
    
    /* Getter */
    
    /**
     * Identifier of the page, independent of the position.
     *
     * @return uid Unique identifier
     */
    public String getUid() {
        return uid;
    }
    
    public int getNumber() {
        return number;
    }
    
    public String getHeadline() {
        return headline;
    }
    
    public int getBackground() {
        // Rereads storage on every call and overwrites the field, defaulting to white.
        background = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).getInt(BACKGROUND + Integer.toString(number), Color.parseColor("#FFFFFF"));
        return background;
    }
    
    /**
     * Writes storage and the field, so a later save keeps the new background.
     */
    public void setBackground(int background) {
        this.background = background;
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(BACKGROUND + Integer.toString(number), background);
        editor.commit();
    }
    
    public String getText() {
        return text;
    }
    
    public boolean isHiddenInContents() {
        return hideInContents;
    }
    
    /**
     * Save page.
     */
    public void save() {
        write(uid, headline, background, text, hideInContents);
    }
    
    /**
     * Load Asset page: Example.
     *
     * @param context Context where you will add the page
     * @param webView WebView where you will add the page
     */
    public static void showExamplePage(Context context, WebView webView) {
        try {
            //Load page from Assets
            AssetManager assetManager = context.getAssets();
            InputStream istr = assetManager.open(PAGE_EXAMPLE);
            byte[] buffer = new byte[istr.available()];
            istr.read(buffer);
            istr.close();

            //Create HTML
            String page = new String(buffer);

            //Add welcome tag if it is enabled
            String welcomeCSS = "";
            // Either a welcome heading or a base style is placed in front of the asset HTML.
            if (AppHelper.welcome())
                welcomeCSS = "<h1 style=\"text-align: center;\">Welcome to<br />Mobile Book of Shadows</h1>";
            else
                welcomeCSS = "<style>* {background-color: #ffffff; } img {display: inline; height: auto; max-width: 100%;} </style>";
            webView.loadDataWithBaseURL("", welcomeCSS + page, "text/html", "UTF-8", "");
        } catch (IOException e) {
            // If reading the asset fails, the WebView loads it directly by its asset URL.
            webView.loadUrl("file:///android_asset/" + PAGE_EXAMPLE);
            e.printStackTrace();
        }
    }
}
