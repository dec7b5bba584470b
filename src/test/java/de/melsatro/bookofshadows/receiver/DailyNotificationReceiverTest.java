package de.melsatro.bookofshadows.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.activities.AuthenticationActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Runs in the pom's set-date execution, where target/libtoday.so moves the clock to the date set. */
@RunWith(AppTestRunner.class)
public class DailyNotificationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Today for the JVM and the C library, and Android's clock set to match. */
    private static void setToday(String date) throws Exception {
        String file = System.getenv("TODAY_FILE");
        assumeNotNull(file);
        Files.write(Paths.get(file), String.valueOf(LocalDate.parse(date).atTime(10, 0).toEpochSecond(ZoneOffset.UTC)).getBytes());
        Calendar now = Calendar.getInstance();
        assertEquals("today, as set through target/libtoday.so", date, String.format("%tF", now));
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
    }

    /**
     * The daily alarm the cover scheduled goes off; its broadcast is handed to the receiver it
     * names, as Android does (Robolectric registers no manifest receiver without actions).
     */
    private void alarm() {
        Intent intent = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(DailyNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        new DailyNotificationReceiver().onReceive(app, intent);
    }

    private String title() {
        return notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void fullMoonOnceADayThenFestival() throws Exception {
        setToday("2000-01-21"); // full moon: total lunar eclipse at 04:44 UTC
        Robolectric.buildActivity(AuthenticationActivity.class).setup();
        alarm();
        assertEquals(1, notifications.size());
        assertEquals("Full moon", title());

        app.getSystemService(NotificationManager.class).cancelAll();
        alarm();
        assertEquals("once a day", 0, notifications.size());

        setToday("2000-02-01"); // Imbolc, no principal moon phase
        alarm();
        assertEquals("Imbolc", title());
        Files.delete(Paths.get(System.getenv("TODAY_FILE")));
    }
}
