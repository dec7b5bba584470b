/*
 * Holds the server address, the endpoint URLs built from it, and the app version name read from
 * the package manager.
 */
package de.melsatro.bookofshadows.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

// Server urls and app version
public class AppConfig {
    public static final String DOMAIN = "bookapp.example";
    private static final String URL = "https://" + DOMAIN + "/bos/";
    public static String version = "x";
    private static final String URL_PHP = URL + version + "/";
    public static final String URL_CHAT = URL_PHP + "bos_chat.php";
    public static final String URL_USERS = URL_PHP + "bos_users.php";
    public static final String URL_COVENS = URL_PHP + "bos_covens.php";

    /**
     * Overwrites the shared static version; getVersion returns "x" until an instance has been
     * created.
     */
    public AppConfig(Context context) {
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VersionE", e.getMessage());
            e.printStackTrace();
            version = "unknown";
        }
    }

    public static String getVersion() {
        return version;
    }
}
