/*
 * Reads and writes three app preferences in the private shared-preferences file named by
 * AppHelper.SHARED_PREFERENCES_ID: whether the cover screen is skipped, whether lock-screen
 * authentication is required, and the CSS applied to pages. Getters return a default (false, or a
 * built-in style sheet) when the key was never written or reading throws, and they log the
 * exception. Setters use commit, which writes to storage before returning, so every call blocks
 * the calling thread briefly.
 */
package de.melsatro.bookofshadows;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.melsatro.bookofshadows.helper.AppHelper;

public class Settings {

    private static final String TAG = Settings.class.getSimpleName();
    /**
     * Preference keys; the getters and setters below read and write only these three.
     */
    public static final String PAGE_CSS = "PAGE_CSS";
    public static final String FINGERPRINT_ENABLED = "FINGERPRINT_ENABLED";
    public static final String SKIP_COVER = "SKIP_COVER";

    /**
     * Returns false when the key is absent; if the key holds a non-boolean value, getBoolean
     * throws ClassCastException, which is logged and also yields false.
     */
    public static boolean skipCover(Context context) {
        boolean value = false;
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        try {
            value = prefs.getBoolean(Settings.SKIP_COVER, false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return value;
    }

    public static void setSkipCover(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Settings.SKIP_COVER, value);
        // The boolean result of commit is ignored, so a failed write goes unnoticed by callers.
        editor.commit();
    }

    public static void setCss(Context context, String css) {
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Settings.PAGE_CSS, css);
        editor.commit();
    }

    public static String getCss(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        // The same default is used twice: as the fallback when no CSS was saved, and as the value
        // kept if reading throws. It removes link underlines and scales images down to the page
        // width while keeping their aspect ratio.
        String value = "a { text-decoration: none; } img {display: inline; height: auto; max-width: 100%;}";
        try {
            value = prefs.getString(Settings.PAGE_CSS, "a { text-decoration: none; } img {display: inline; height: auto; max-width: 100%;}");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return value;
    }

    /**
     * The flag read here is the one stored under FINGERPRINT_ENABLED; AuthenticationActivity uses
     * it to decide whether the book is locked.
     */
    public static boolean isAuthenticationEnabled(Context context) {
        boolean value = false;
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        try {
            value = prefs.getBoolean(Settings.FINGERPRINT_ENABLED, false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return value;
    }

    public static void setAuthenticationEnabled(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Settings.FINGERPRINT_ENABLED, value);
        editor.commit();
    }
}
