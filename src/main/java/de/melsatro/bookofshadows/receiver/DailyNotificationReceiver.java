/*
 * Posts daily reminder notifications for new moon, full moon and eight fixed festival dates.
 * start() schedules a repeating daily broadcast back to this receiver. Each onReceive rebuilds the
 * festival calendars for the current year and returns early if SharedPreferences already hold
 * today's day of month. Otherwise it asks MoonphaseCalculator for this month's lunation values and
 * compares each festival date with today. Every match goes through notify(), which builds the
 * notification and, on Android O and later, the channel it is posted on. The festival Calendar
 * fields are static and shared with the public getters, so they stay null until setFestivalTime()
 * has run once.
 */
package de.melsatro.bookofshadows.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.calendar.MoonphaseCalculator;
import de.melsatro.bookofshadows.helper.AppHelper;

import java.util.Calendar;

public class DailyNotificationReceiver extends BroadcastReceiver {

    /**
     * SharedPreferences key holding the day of month (1 to 31) of the last run that went through
     * the notification checks.
     */
    private static final String CHECK_MOON = "CHECK_MOON";
    private static final String CHANNEL_ID_DEFAULT = "Default";
    /**
     * Channel ids also serve as the visible channel names on Android O and later, and through
     * hashCode as notification ids; new and full moon share the moon channel.
     */
    private static final String CHANNEL_ID_MOON = "Moonstate";
    private static final String CHANNEL_ID_FESTIVAL = "Festival";

    /**
     * Festival dates for the current year; each keeps the year and time of day of the moment
     * setFestivalTime() ran, with only month and day of month overwritten.
     */
    private static Calendar calendarSamhain;
    private static Calendar calendarJul;
    private static Calendar calendarImbolc;
    private static Calendar calendarOstara;
    private static Calendar calendarBeltane;
    private static Calendar calendarLitha;
    private static Calendar calendarLughnasadh;
    private static Calendar calendarMabon;

    /**
     * Schedules an RTC_WAKEUP alarm that first fires at the current time and then repeats about
     * once a day, broadcasting to this receiver. Request code 0 and flags 0 make a second call
     * match the same PendingIntent, so setRepeating replaces the earlier alarm rather than adding
     * a second one. The returned PendingIntent can be handed to AlarmManager.cancel.
     */
    public static PendingIntent start(Context context) {
        // Set the alarm to run every day at this time
        Calendar calendar = Calendar.getInstance();
        Intent intent = new Intent(context, DailyNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        return pendingIntent;
    }

    /**
     * Compares only the day of month, not month or year: a stored 5 matches the 5th of any month.
     * With nothing stored the default 0 matches no real day, so the first run always goes through
     * the checks.
     */
    public static boolean hasCheckedToday(Context context) {
        // Check SharedPrefrences if this day was checked already
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID,
                Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();

        return sharedPreferences.getInt(CHECK_MOON, 0) == calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * commit() writes synchronously, so the mark is stored before onReceive returns and the
     * receiver's process may end.
     */
    public static void setChecked(Context context) {
        // Remember that today was checked
        Calendar calendar = Calendar.getInstance();
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(CHECK_MOON, calendar.get(Calendar.DAY_OF_MONTH));
        editor.commit();
    }

    @Override
    public void onReceive(Context mContext, Intent intent) {
        // Today's date drives both the month passed to the moon calculation and the index into its
        // result.
        Calendar calendar = Calendar.getInstance();

        setFestivalTime();// rebuilt on every call so the dates follow the current year

        // Check if on this day notification was send already
        //
        if (!hasCheckedToday(mContext)) {

            MoonphaseCalculator moonphaseCalculator = new MoonphaseCalculator();
            // Calendar.MONTH is zero-based, hence the +1; lunations is then indexed by day minus
            // one, e.g. 14 March passes month 3 and reads lunations[13].
            moonphaseCalculator.calc(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);

            // IF the moon is at one of the interesting points
            // send a notification
            //
            switch (moonphaseCalculator.lunations[calendar.get(Calendar.DAY_OF_MONTH) - 1]) {

                // Any lunation value other than 0 or 2 sends no moon notification.
                case 0: // NewMoon
                    notificationNewMoon(mContext);
                    break;
                case 2: // FullMoon
                    notificationFullMoon(mContext);
                    break;
            }

            // IF ONE OF THE FESTIVALS IS TODAY
            // send a notification
            //
            if (DateUtils.isToday(calendarSamhain.getTimeInMillis())) {
                // DateUtils.isToday tests whether the millis fall on today's date; since
                // setFestivalTime() just stamped the current year and time, on 31 October
                // calendarSamhain lands on today. The eight dates are distinct, so at most one
                // festival matches per day.
                notificationSamhain(mContext);
            }
            if (DateUtils.isToday(calendarJul.getTimeInMillis())) {
                notificationJul(mContext);
            }
            if (DateUtils.isToday(calendarImbolc.getTimeInMillis())) {
                notificationImbolc(mContext);
            }
            if (DateUtils.isToday(calendarOstara.getTimeInMillis())) {
                notificationOstara(mContext);
            }
            if (DateUtils.isToday(calendarBeltane.getTimeInMillis())) {
                notificationBeltane(mContext);
            }
            if (DateUtils.isToday(calendarLitha.getTimeInMillis())) {
                notificationLitha(mContext);
            }
            if (DateUtils.isToday(calendarLughnasadh.getTimeInMillis())) {
                notificationLughnasadh(mContext);
            }
            if (DateUtils.isToday(calendarMabon.getTimeInMillis())) {
                notificationMabon(mContext);
            }
            // Marked only after every notification is posted, and only inside the unchecked
            // branch, so later alarms on the same day return without sending duplicates.
            setChecked(mContext);

        }

    }

    /**
     * Creates fresh Calendar instances instead of changing the old ones, so a Calendar handed out
     * earlier by a getter keeps its old date. Each date is set in the current year, e.g. run on 31
     * December, calendarImbolc holds 1 February of the year that is ending.
     */
    public static void setFestivalTime() {
        calendarSamhain = Calendar.getInstance();
        calendarJul = Calendar.getInstance();
        calendarImbolc = Calendar.getInstance();
        calendarOstara = Calendar.getInstance();
        calendarBeltane = Calendar.getInstance();
        calendarLitha = Calendar.getInstance();
        calendarLughnasadh = Calendar.getInstance();
        calendarMabon = Calendar.getInstance();

        calendarSamhain.set(Calendar.MONTH, Calendar.OCTOBER);
        calendarSamhain.set(Calendar.DAY_OF_MONTH, 31);

        calendarJul.set(Calendar.MONTH, Calendar.DECEMBER);
        calendarJul.set(Calendar.DAY_OF_MONTH, 21);

        calendarImbolc.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendarImbolc.set(Calendar.DAY_OF_MONTH, 1);

        calendarOstara.set(Calendar.MONTH, Calendar.MARCH);
        calendarOstara.set(Calendar.DAY_OF_MONTH, 21);

        calendarBeltane.set(Calendar.MONTH, Calendar.APRIL);
        calendarBeltane.set(Calendar.DAY_OF_MONTH, 30);

        calendarLitha.set(Calendar.MONTH, Calendar.JUNE);
        calendarLitha.set(Calendar.DAY_OF_MONTH, 21);

        calendarLughnasadh.set(Calendar.MONTH, Calendar.AUGUST);
        calendarLughnasadh.set(Calendar.DAY_OF_MONTH, 1);

        calendarMabon.set(Calendar.MONTH, Calendar.SEPTEMBER);
        calendarMabon.set(Calendar.DAY_OF_MONTH, 21);
    }

    /**
     * Each getter returns the shared instance itself, null until setFestivalTime() has run;
     * onReceive replaces it before every check.
     */
    public static Calendar getCalendarSamhain() {
        return calendarSamhain;
    }

    public static Calendar getCalendarJul() {
        return calendarJul;
    }

    public static Calendar getCalendarImbolc() {
        return calendarImbolc;
    }

    public static Calendar getCalendarOstara() {
        return calendarOstara;
    }

    public static Calendar getCalendarBeltane() {
        return calendarBeltane;
    }

    public static Calendar getCalendarLitha() {
        return calendarLitha;
    }

    public static Calendar getCalendarLughnasadh() {
        return calendarLughnasadh;
    }

    public static Calendar getCalendarMabon() {
        return calendarMabon;
    }

    /**
     * The eight festival methods differ only in their string resources; all use the festival
     * channel, the wheel icon and a green light.
     */
    private void notificationSamhain(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_samhain_title),
                mContext.getResources().getString(R.string.notification_samhain_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationJul(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_jul_title),
                mContext.getResources().getString(R.string.notification_jul_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationImbolc(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_imbolc_title),
                mContext.getResources().getString(R.string.notification_imbolc_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationOstara(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_ostara_title),
                mContext.getResources().getString(R.string.notification_ostara_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationBeltane(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_beltane_title),
                mContext.getResources().getString(R.string.notification_beltane_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationLitha(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_litha_title),
                mContext.getResources().getString(R.string.notification_litha_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationLughnasadh(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_lughnasadh_title),
                mContext.getResources().getString(R.string.notification_lughnasadh_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    private void notificationMabon(Context mContext) {
        notify(mContext,
                CHANNEL_ID_FESTIVAL,
                mContext.getResources().getString(R.string.notification_mabon_title),
                mContext.getResources().getString(R.string.notification_mabon_text),
                R.drawable.ic_wheel_of_the_year,
                Color.GREEN);
    }

    /**
     * Uses the moon channel, so its notification id differs from the festival one and both can be
     * shown on the same day.
     */
    private void notificationNewMoon(Context mContext) {
        notify(mContext,
                CHANNEL_ID_MOON,
                mContext.getResources().getString(R.string.notification_newmoon_title),
                mContext.getResources().getString(R.string.notification_newmoon_text),
                R.drawable.ic_moon_new,
                Color.RED);
    }

    /**
     * Same moon channel as new moon, with a blue light instead of red.
     */
    private void notificationFullMoon(Context mContext) {
        notify(mContext,
                CHANNEL_ID_MOON,
                mContext.getResources().getString(R.string.notification_fullmoon_title),
                mContext.getResources().getString(R.string.notification_fullmoon_text),
                R.drawable.ic_moon_full,
                Color.BLUE);
    }

    /**
     * Sends a notification to the notification bar that opens the BookActivity
     */
    private void notify(Context mContext, String channelId, String title, String message,
                        int resId, int color) {

        // Intent for leading to BookActivity
        Intent notifyIntent = new Intent(mContext, BookActivity.class);
        // The activity is launched from a notification, outside any existing task, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent for every
        // notification from this receiver; the intent carries no extras, so each tap opens
        // BookActivity the same way.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Vibration pattern in milliseconds: wait 500, vibrate 500, pause 1000; used for both the
        // builder and the channel.
        long[] pattern = {500, 500, 1000};

        // NotificationCreation
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelId);

        // A resource id of 0 would give no usable small icon, so the launcher foreground drawable
        // is used.
        if (resId==0) resId = R.drawable.ic_launcher_foreground;
        // Lights, vibration and sound set on the builder take effect before Android O; from O on,
        // the channel's settings apply instead.
        mBuilder.setSmallIcon(resId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(color, 1000, 1000)
                .setVibrate(pattern)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        // Start notification
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs on every notify, with the channel id doubling as its visible name and high
        // importance so the notification can pop up. Once a channel exists, later calls with other
        // light or vibration values do not change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, importance);

            mChannel.enableLights(true);
            mChannel.setLightColor(color);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setVibrationPattern(pattern);
            mBuilder.setChannelId(channelId);
            notificationManager.createNotificationChannel(mChannel);
        }

        // One id per channel, so a festival notification does not replace the moon notification.
        notificationManager.notify(channelId.hashCode(), mBuilder.build());
    }
}
