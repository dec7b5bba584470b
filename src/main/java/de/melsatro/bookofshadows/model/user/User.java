/*
 * Wraps Google Sign-In and the stored id of the signed-in user, and holds one user's profile
 * fields. signin or popupGoogleSignIn build a shared static client and, when no usable cached
 * account exists, start the sign-in activity under RequestActivity.REQUEST_CODE_SIGNIN. The
 * activity result is then handed to onLoginResult, which saves the account id in shared
 * preferences and builds a User. getSignInIntent depends on one of the sign-in methods having set
 * the client first. The witch name dialog and the profile image helper work on an existing User.
 */
package de.melsatro.bookofshadows.model.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.RequestActivity;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Layout;

public class User {
    private static final String TAG = User.class.getSimpleName();

    /**
     * Static and shared by all callers; set by signin and popupGoogleSignIn and read by
     * getSignInIntent, which throws a NullPointerException if called before either has run.
     */
    private static GoogleSignInClient googleSignInClient;
    /**
     * Last known account; replaced by every sign-in check and by a successful onLoginResult.
     */
    private static GoogleSignInAccount googleSignInAccount;


    /**
     * SharedPreferences key under which the own Google id is stored.
     */
    public final static String ID_SELF = "#ID_SELF";
    /**
     * Returned by loadSelfGid when no id has been saved or reading it fails.
     */
    public final static String unknownID = "0";
    public final String defaultWitchname = "Unknown";

    private String gid;
    private String name;
    private String witchName;
    private String photoUrl;
    /**
     * Marked transient so that Gson, which skips transient fields by default, leaves the Context
     * out when Server serializes a User.
     */
    private transient Context context;

    public User(Context context, String gid, String name, String witchName, String photoUrl) {
        this.context = context;
        this.gid = gid;
        this.name = name;
        this.witchName = witchName;
        this.photoUrl = photoUrl;
    }

    /**
     * Builds a client that requests email on top of the default sign-in. It opens the sign-in flow
     * only when there is no cached account or the cached one has expired; otherwise it keeps the
     * cached account. Exceptions are logged, not thrown.
     */
    public static void signin(Activity activity) {
        googleSignInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        try {
            googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            if (googleSignInAccount == null || googleSignInAccount.isExpired()) {
                popupGoogleSignIn(activity);
            }
            Log.i(TAG, googleSignInAccount.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Rebuilds the client and checks the cached account again, so it works even without a prior
     * signin call. The result arrives later in the activity's onActivityResult under
     * REQUEST_CODE_SIGNIN.
     */
    private static void popupGoogleSignIn(Activity activity) {
        googleSignInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (googleSignInClient == null || googleSignInAccount == null || googleSignInAccount.isExpired()) {
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), RequestActivity.REQUEST_CODE_SIGNIN);
        }
    }

    public static Intent getSignInIntent() {
        return googleSignInClient.getSignInIntent();
    }

    /**
     * Expects the Intent delivered for REQUEST_CODE_SIGNIN. On success it stores the account id as
     * the own gid and returns a User with an empty witch name. On any failure it logs and returns
     * null, so callers must check for null.
     */
    public static User onLoginResult(Context context, Intent data) {
        User user = null;
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            googleSignInAccount = task.getResult(ApiException.class);

            final String gid = googleSignInAccount.getId();
            final String name = googleSignInAccount.getDisplayName();
            // An account without a picture yields a null photoUrl instead of a string.
            final String photoUrl = googleSignInAccount.getPhotoUrl() == null ? null : googleSignInAccount.getPhotoUrl().toString();

            // Saved before the User is built, so loadSelfGid returns this id even if the caller
            // discards the returned User.
            saveSelfGid(context, gid);

            user = new User(context, gid, name, "", photoUrl);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        } catch (Exception e){
            Log.w(TAG, e.getMessage());
        }
        return user;
    }

    public void setWitchName(String witchName) {
        this.witchName = witchName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public static void saveSelfGid(Context context, final String gid) {
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(ID_SELF, gid);
        // commit writes synchronously and blocks until the value is stored.
        prefsEditor.commit();
    }

    public static String loadSelfGid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        String gid = unknownID;
        try {
            // getString throws ClassCastException if the key holds a non-String value; that case
            // falls back to unknownID.
            gid = prefs.getString(ID_SELF, unknownID);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return gid;
    }

    /**
     * The dialog is asynchronous, so this returns at once. The witch name changes later, and only
     * when OK is pressed; nothing is saved locally or sent to the server here.
     */
    public static void showWitchnameDialog(Activity activity, User user){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.set_witch_name));

        // Set up the input
        final EditText input = new EditText(activity);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String witchName = input.getText().toString();
                // Empty or non-matching input is dropped silently and the dialog closes with the
                // old witch name kept.
                if (witchName.length() > 0) {
                    if(witchName.matches("^[A-Z|a-z]+")){
                        user.setWitchName(witchName);
                    }
                }
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public String getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Sets a circle tinted with the accent colour as the view's background. It then hands photoUrl
     * and the cat icon, tinted with the background colour, to AppHelper.addUrlToCircleImageView.
     * It needs the non-null context given to the constructor.
     */
    public void addProfileImage(ImageView iv) {
        Drawable profile = context.getResources().getDrawable(R.drawable.ic_icon_cat);
        Drawable drawable = context.getResources().getDrawable(R.drawable.circle);
        profile.setTint(Layout.getColor(context, "COLOR_BACKGROUND"));
        drawable.setTint(Layout.getColor(context, "COLOR_ACCENT"));

        iv.setBackground(drawable);
        AppHelper.addUrlToCircleImageView(iv, photoUrl, profile);
    }

    public String getWitchName() {
        return witchName;
    }

    public Context getContext() {
        return context;
    }
}
