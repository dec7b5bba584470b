package de.melsatro.bookofshadows.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stores the parts of an opening date in the "de.melsatro." preferences file, the same file Book
 * and Page use. Unset values read as 0.
 */
public class TimeManager {
    
    private static final String OPEN_HOUR = "OPEN_HOUR";
    private static final String OPEN_DAY = "OPEN_DAY";
    private static final String OPEN_MONTH = "OPEN_MONTH";
    private static final String OPEN_YEAR = "OPEN_YEAR";
    
    /**
     * Gregorian rule, so 1900 is not a leap year and 2000 is.
     */
    public static boolean isLeapYear(int year) {
        return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
    }
    
    /**
     * Compares at day granularity and is true only when the stored date is later than today.
     * Calendar.MONTH is zero-based (January is 0), so the stored month must use the same base; both
     * months are written one-based for SimpleDateFormat. It is lenient by default, so an unset day
     * 0 rolls back into the previous month instead of failing.
     */
    public static boolean isNewDay(Context context) throws Exception {
        int openingYear = getOpenYear(context);
        int openingMonth = getOpenMonth(context);
        int openingDay = getOpenDay(context);
        
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String strOpeningDate = String.valueOf(openingDay) + '/' + String.valueOf(openingMonth + 1) + '/' + String.valueOf(openingYear);
        String strCurrentDate = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + '/' + String.valueOf(calendar.get(Calendar.MONTH) + 1) + '/' + String.valueOf(calendar.get(Calendar.YEAR));
        
        Date openingDate = sdf.parse(strOpeningDate);
        Date currentDate = sdf.parse(strCurrentDate);
        return openingDate.after(currentDate);
    }
    
    public static int getOpenHour(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        return preferences.getInt(OPEN_HOUR, 0);
    }
    
    public static void setOpenHour(Context context, int openHour) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(OPEN_HOUR, openHour);
        // commit() writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }
    
    public static int getOpenDay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        return preferences.getInt(OPEN_DAY, 0);
    }
    
    public static void setOpenDay(Context context, int openDay) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(OPEN_DAY, openDay);
        editor.commit();
    }
    
    public static int getOpenMonth(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        return preferences.getInt(OPEN_MONTH, 0);
    }
    
    public static void setOpenMonth(Context context, int openMonth) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(OPEN_MONTH, openMonth);
        editor.commit();
    }
    
    public static int getOpenYear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        return preferences.getInt(OPEN_YEAR, 0);
    }
    
    public static void setOpenYear(Context context, int openYear) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(OPEN_YEAR, openYear);
        editor.commit();
    }
}
