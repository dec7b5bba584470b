/*
 * Entry screen that guards the book behind the device lock. onCreate sets up app configuration and
 * daily notifications, colours the views and calls initLock, which chooses a path from two
 * settings and whether the device has a secure lock. If authentication is on, the lock icon starts
 * a biometric prompt or device-credential confirmation. If it is off, the screen either opens the
 * book at once (skip cover) or shows the open controls. A successful biometric check calls
 * openBook, which starts BookActivity and forwards any non-empty import HTML extra. Back closes
 * the whole task.
 */
package de.melsatro.bookofshadows.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.Settings;
import de.melsatro.bookofshadows.app.AppConfig;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.helper.QustomDialogBuilder;
import de.melsatro.bookofshadows.model.user.User;
import de.melsatro.bookofshadows.receiver.DailyNotificationReceiver;

import java.util.concurrent.Executor;

public class AuthenticationActivity extends AppCompatActivity {

    /**
     * Extra key read from this activity's intent and passed on under the same key; BookActivity
     * reads it to import a page.
     */
    public static final String INTENT_IMPORT_HTML = "INTENT_IMPORT_HTML";
    private static final String TAG = AuthenticationActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to recognise the result of the device-credential screen started
     * by loginPin.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;
    private KeyguardManager mKeyguardManager;
    /**
     * mBiometricPrompt and mPromptInfo are set only in initLock's authentication branch; login
     * checks both for null and otherwise falls back to loginPin.
     */
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mPromptInfo;
    private ConstraintLayout rootView;
    private ImageView ivLock;
    private ImageView ivOpen;
    private TextView txtOpen;
    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        // The instance is not kept; initLock later reads the version through the static
        // AppConfig.getVersion().
        new AppConfig(this);
        // Init android os daily notifications
        DailyNotificationReceiver.start(this);
        // Property association
        rootView = findViewById(R.id.rootView);
        ivLock = findViewById(R.id.ivLock);
        ivOpen = findViewById(R.id.ivOpen);
        txtOpen = findViewById(R.id.txtOpen);
        txtVersion = findViewById(R.id.txtVersion);
        // Must come after the findViewById calls above, because it colours those view fields.
        setLayoutColors();
        initLock();
    }

    /**
     * Sets up the locked look first, then takes one of four branches. Authentication on with no
     * secure lock: unlock and ask the user to set a lock. Authentication on: wire the lock icon to
     * biometric or credential login. Skip cover: unlock and open the book. Otherwise: just unlock.
     */
    private void initLock() {
        txtVersion.setText(getResources().getString(R.string.Version) + ": " + AppConfig.getVersion());
        ivLock.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_lock_124));
        // The open icon and text stay hidden and unclickable until openLock shows them.
        ivOpen.setVisibility(View.GONE);
        ivOpen.setClickable(false);
        txtOpen.setVisibility(View.GONE);
        txtOpen.setClickable(false);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Without a PIN, pattern or password, createConfirmDeviceCredentialIntent returns null, so
        // the book is opened up and the user is directed to the security settings.
        if (!mKeyguardManager.isKeyguardSecure() && Settings.isAuthenticationEnabled(this)) {
            openLock();
            showSecuritySettingsDialog();
        } else if (Settings.isAuthenticationEnabled(this)) {
            // The main executor runs the callbacks on the UI thread, where openBook starts an
            // activity.
            Executor executor = ContextCompat.getMainExecutor(this);
            mBiometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                // The error and failure callbacks only call super, so a cancelled prompt or a
                // rejected fingerprint leaves the screen locked, and the user can tap the lock
                // icon again.
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    openBook();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            });
            // BiometricPrompt requires a negative button text when device credentials are not
            // allowed in the prompt; build() throws without one.
            mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.Open))
                    .setDescription(getString(R.string.use_fingerprint))
                    .setNegativeButtonText(getString(R.string.Cancel))
                    .build();

            // The result decides what tapping the lock icon does. Result codes not listed below
            // leave the icon without a click listener.
            switch (BiometricManager.from(this).canAuthenticate()) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    ivLock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            login();
                        }
                    });
                    break;
                // With no enrolled biometrics or no usable sensor, tapping confirms the device
                // PIN, pattern or password instead.
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    ivLock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loginPin();
                        }
                    });
                    break;
            }

            // With skip cover set, the prompt opens at once instead of waiting for a tap.
            if (Settings.skipCover(getApplicationContext())) {
                login();
            }
        } else if (Settings.skipCover(getApplicationContext())) {
            openLock();
            openBook();
        } else {
            openLock();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // finishAffinity also finishes the activities below this one in the task, so Back from
        // this screen leaves the app.
        super.onBackPressed();
        finishAffinity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a confirmed credential, skip cover opens the book directly; otherwise the screen
        // is only unlocked and the user taps to open. A cancelled confirmation is only logged, so
        // the screen stays locked.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            if (resultCode == RESULT_OK) {
                if (Settings.skipCover(getApplicationContext())) {
                    openBook();
                }
                else {
                    openLock();
                }
            } else {
                Log.i(TAG, "The user canceled or didn't complete the lock screen operation. Go to error/cancellation flow.");
            }
        }
    }

    /**
     * Colours are looked up by name through Layout.getColor: the background colour fills the root
     * view, and the primary colour tints both icons and both texts.
     */
    private void setLayoutColors() {
        int colorPrimary = Layout.getColor(this, "COLOR_PRIMARY");
        int colorBackground = Layout.getColor(this, "COLOR_BACKGROUND");
        rootView.setBackgroundColor(colorBackground);

        ivLock.setColorFilter(colorPrimary);
        ivOpen.setColorFilter(colorPrimary);
        txtOpen.setTextColor(colorPrimary);
        txtVersion.setTextColor(colorPrimary);
    }

    /**
     * Prefers the biometric prompt and uses credential confirmation only when the prompt was not
     * built.
     */
    private void login() {
        if (mBiometricPrompt != null && mPromptInfo != null) {
            mBiometricPrompt.authenticate(mPromptInfo);
        }
        else {
            loginPin();
        }
    }

    private void loginPin() {
        // Null title and description leave the system's default texts. The intent is null when the
        // device has no secure lock, and then nothing happens.
        Intent authIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (authIntent != null) {
            startActivityForResult(authIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }

    /**
     * Shows the open icon and makes the lock icon, the open icon and the open text all call
     * openBook. Calling it again just replaces the same listeners.
     */
    private void openLock() {
        ivLock.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_lock_open_124));
        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook();
            }
        });
        ivOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook();
            }
        });
        ivOpen.setClickable(true);
        ivOpen.setVisibility(View.VISIBLE);
        txtOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook();
            }
        });
        txtOpen.setClickable(true);
        txtOpen.setVisibility(View.VISIBLE);
    }

    private void openBook() {
        // Unlocks this screen first, so it is already open when the user comes back from the book.
        openLock();
        String importHtml = getIntent().getStringExtra(INTENT_IMPORT_HTML);
        Intent intent = new Intent(this, BookActivity.class);
        // An empty string is not forwarded; BookActivity also skips empty values, so the result is
        // the same either way.
        if (importHtml != null && !importHtml.equals("")) {
            intent.putExtra(INTENT_IMPORT_HTML, importHtml);
        }
        startActivity(intent);
    }

    /**
     * Asks whether to create a profile; Yes calls User.signin with this activity, and No just
     * closes the dialog.
     */
    private void googleSignin() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.profile_create_title))
                .setMessage(getResources().getString(R.string.profile_create_text))
                .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        User.signin(AuthenticationActivity.this);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), null)
                .show();
    }

    /**
     * Both choices leave the screen unlocked, because initLock called openLock before showing this
     * dialog; OK opens the system security settings so a lock can be set.
     */
    private void showSecuritySettingsDialog() {
        QustomDialogBuilder builder = new QustomDialogBuilder(this)
                .setTitle(getResources().getString(R.string.secure_lock_title))
                .setMessage(getResources().getString(R.string.secure_lock_text));
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
