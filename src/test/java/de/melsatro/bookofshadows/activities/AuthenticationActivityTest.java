/*
 * Drives AuthenticationActivity, the cover screen, through Robolectric and reads back what it
 * starts. With no lock it waits for a tap on the open text. With skip-cover it starts BookActivity
 * at once. With authentication on it goes through a biometric prompt, or a device-credential
 * request, or, when the keyguard is not secure, a dialog that points to the security settings.
 * Each test sets settings and fake system-service states first, then builds an activity with
 * setup(). It reads started intents and results from the activity's shadow, idling the main looper
 * where prompts, dialogs or results arrive as posted work.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.Settings;
import de.melsatro.bookofshadows.receiver.DailyNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AuthenticationActivityTest {

    /**
     * Application context used both by Settings and by the system-service shadows.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Turns authentication on and sets what the fakes report: whether the keyguard and the device
     * are secure, and whether biometrics can authenticate. Each test calls it before building the
     * activity.
     */
    private void lockOn(boolean secure, boolean biometrics) {
        Settings.setAuthenticationEnabled(ctx, true);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(biometrics);
    }

    /**
     * Pops the next started-activity intent from the shadow's queue and returns its class name, or
     * null when the queue is empty. Each call uses up that intent, so a second call sees the one
     * after it.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void openLockWaitsForTapThenOpensBook() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Setup alone schedules a repeating alarm with a one-day interval whose pending intent
        // targets DailyNotificationReceiver. If no alarm had been scheduled this would be null and
        // the next line would throw.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(DailyNotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Only the tap on the open text leads on to the book.
        activity.findViewById(R.id.txtOpen).performClick();
        assertEquals(BookActivity.class.getName(), started(activity));
    }

    @Test
    public void skipCoverOpensBookAtOnce() {
        // Set before the build, so the book starts during setup without any tap.
        Settings.setSkipCover(ctx, true);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertEquals(BookActivity.class.getName(), started(activity));
    }

    @Test
    public void biometricPromptWithSkipCoverOpensBookOnSuccessOnly() {
        lockOn(true, true);
        Settings.setSkipCover(ctx, true);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // The prompt is shown through posted work, so the looper is idled before looking for it.
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // One failed attempt starts nothing. Only the successful session, delivered once the
        // looper runs, opens the book.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowLooper.idleMainLooper();
        assertNull(started(activity));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(BookActivity.class.getName(), started(activity));
    }

    /** Taps the lock and returns the confirm-credential intent started for request code 1. */
    private static Intent tapLockForCredential(Activity activity) {
        activity.findViewById(R.id.ivLock).performClick();
        // Discards the next plain started intent, so that started() in the tests sees only what
        // comes after this tap.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult hands the result back under the request code of the matching recorded
        // request, so the code is checked here.
        assertEquals(1, started.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void deviceCredentialWithoutBiometricsOpensLockThenBookWithSkipCover() {
        // Secure keyguard with no biometrics, so tapping the lock asks for the device credential
        // instead.
        lockOn(true, false);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        View open = activity.findViewById(R.id.ivOpen);
        // A cancelled credential check keeps the open view hidden.
        shadowOf(activity).receiveResult(tapLockForCredential(activity), Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, open.getVisibility());

        // A confirmed check shows the open view, but without skip-cover it starts nothing.
        shadowOf(activity).receiveResult(tapLockForCredential(activity), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertNull(started(activity));

        // Skip-cover only affects the newly built activity. After a confirmed credential that
        // activity goes straight to the book.
        Settings.setSkipCover(ctx, true);
        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).receiveResult(tapLockForCredential(activity), Activity.RESULT_OK, null);
        assertEquals(BookActivity.class.getName(), started(activity));
    }

    @Test
    public void withoutSecureKeyguardUnlocksAndOffersSecuritySettings() {
        // The keyguard is not secure: the lock is shown as open, and a dialog titled
        // secure_lock_title offers the security settings through its positive button.
        lockOn(false, true);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivOpen).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.secure_lock_title),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
