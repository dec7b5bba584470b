/*
 * Runs LoadingActivity with an execute code in its start intent and checks what each code does.
 * EXIT finishes the activity and calls System.exit(0), while an unknown code only finishes it.
 * RESTART_IMPORT shows a restart prompt whose button schedules BookActivity through an RTC alarm
 * at least three seconds ahead, then exits. System.exit is caught by a temporary SecurityManager
 * so that the test JVM keeps running and the status can be asserted. On a JDK that refuses to
 * install one, the exit tests are skipped.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;

import java.security.Permission;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(AppTestRunner.class)
public class LoadingActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Returns a controller that has not been created yet, so the caller chooses when setup runs,
     * for example inside exitStatus.
     */
    private ActivityController<LoadingActivity> loading(int code) {
        return Robolectric.buildActivity(LoadingActivity.class,
                new Intent(ctx, LoadingActivity.class).putExtra(LoadingActivity.EXECUTE_CODE, code));
    }

    /** Runs r and returns the status System.exit was called with there (-1: not called); the JVM goes on. */
    @SuppressWarnings("removal")
    private static int exitStatus(Runnable r) {
        // One-element array, so the anonymous class can write the status.
        final int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        try {
            System.setSecurityManager(new SecurityManager() {
                // Allows every other permission check, so only exit is intercepted.
                @Override public void checkPermission(Permission perm) { }
                // Records the status and throws instead of ending the process, which unwinds r at
                // the exit call.
                @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit " + s); }
            });
        } catch (UnsupportedOperationException e) {
            // Marks the test as skipped, not failed, when the JDK throws here.
            Assume.assumeNoException("this JDK refuses a SecurityManager, so System.exit can't be stopped", e);
        }
        try {
            r.run();
        } catch (SecurityException e) {
            // thrown by checkExit in place of ending the process
        } finally {
            // Restored in finally, so an exception from r cannot leave the exit-blocking manager
            // installed.
            System.setSecurityManager(old);
        }
        return status[0];
    }

    @Test
    public void exitFinishesAndEndsTheProcessUnknownCodeOnlyFinishes() {
        ActivityController<LoadingActivity> exit = loading(LoadingActivity.EXIT);
        // EXIT: setup calls System.exit(0) and marks the activity as finishing.
        assertEquals(0, exitStatus(exit::setup));
        assertTrue(exit.get().isFinishing());

        ActivityController<LoadingActivity> unknown = loading(42);
        // 42 is taken as an unknown code: status stays -1 because exit is never called, yet the
        // activity still finishes.
        assertEquals(-1, exitStatus(unknown::setup));
        assertTrue(unknown.get().isFinishing());
    }

    @Test
    public void restartImportAsksAndItsButtonSchedulesTheBookThenEndsTheProcess() {
        LoadingActivity activity = loading(LoadingActivity.RESTART_IMPORT).setup().get();
        assertEquals(activity.getString(R.string.please_restart_app),
                ((TextView) activity.findViewById(R.id.txtLoading)).getText().toString());
        Button restart = activity.findViewById(R.id.btnLoading);
        assertEquals(View.VISIBLE, restart.getVisibility());
        assertEquals(activity.getString(R.string.Restart), restart.getText().toString());

        // Taken before the click to give a lower bound: the alarm must fire no earlier than now +
        // 3000 ms.
        long now = System.currentTimeMillis();
        assertEquals(0, exitStatus(restart::performClick));
        assertTrue(activity.isFinishing());
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC is wall-clock time that does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 3000);
        assertEquals(BookActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
