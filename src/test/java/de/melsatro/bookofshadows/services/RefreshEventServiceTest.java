/*
 * Checks that RefreshEventService, once started with START_STICKY, keeps a task on the main looper
 * due one minute ahead and posts it again each time it runs. Either stopRepeatingTask, or a start
 * followed by destroy, must leave nothing scheduled, which getNextScheduledTaskTime reports as
 * zero.
 */
package de.melsatro.bookofshadows.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;
import android.os.SystemClock;

import de.melsatro.bookofshadows.AppTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class RefreshEventServiceTest {

    private static Duration untilNext(ShadowLooper looper) {
        return looper.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
    }

    @Test
    public void startedServiceRepostsItsTaskEveryMinuteUntilStopped() {
        ServiceController<RefreshEventService> controller = Robolectric.buildService(RefreshEventService.class).create();
        RefreshEventService service = controller.get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Duration.ofMinutes(1), untilNext(looper));
        // Running one minute of looper time runs the task, and because it posts itself again, the
        // next task is once more a minute away.
        looper.idleFor(Duration.ofMinutes(1));
        assertEquals(Duration.ofMinutes(1), untilNext(looper));
        service.stopRepeatingTask();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        controller.startCommand(0, 2);
        controller.destroy();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }
}
