/*
 * Native moon phase calendar for de.melsatro.bookofshadows.calendar.MoonphaseCalculator.
 *
 * Principal phase instants (new, first quarter, full, last quarter) follow Jean Meeus,
 * "Astronomical Algorithms", chapter 49: the mean phase (49.1) plus the main periodic
 * corrections for new/full moon and for the quarters, including the W correction. The small
 * planetary terms are left out and Delta T is approximated, so the times are good to a few
 * minutes, far below the one day resolution of the calendar.
 *
 * The moon's age of a day (in quarters, 0 to 4) is interpolated linearly between the principal
 * phases before and after local noon of that day.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <time.h>

#define DEG (3.14159265358979323846 / 180.0)
#define MAX_DAYS 42
/* quarters computed around the requested month: 5 lunations, about 150 days */
#define NUM_QUARTERS 21

/* Rough Delta T = TT - UT in seconds (Espenak and Meeus polynomial for 2005 to 2050). */
static double delta_t(double year)
{
    double t = year - 2000.0;
    if (t < -100.0) t = -100.0;
    if (t > 100.0) t = 100.0;
    return 62.92 + 0.32217 * t + 0.005589 * t * t;
}

/*
 * Unix time (UT seconds) of the principal phase with lunation number k (k = 0 is the new moon
 * of 2000-01-06) and quarter 0 new, 1 first quarter, 2 full, 3 last quarter.
 */
static double phase_time(int k, int quarter)
{
    double kk = k + quarter / 4.0;
    double T = kk / 1236.85;
    double T2 = T * T, T3 = T2 * T, T4 = T3 * T;
    double jde, E, M, Mp, F, Om, c;

    /* mean phase (49.1) */
    jde = 2451550.09766 + 29.530588861 * kk + 0.00015437 * T2 - 0.000000150 * T3
          + 0.00000000073 * T4;

    E = 1.0 - 0.002516 * T - 0.0000074 * T2;
    M = (2.5534 + 29.10535670 * kk - 0.0000014 * T2 - 0.00000011 * T3) * DEG;
    Mp = (201.5643 + 385.81693528 * kk + 0.0107582 * T2 + 0.00001238 * T3
          - 0.000000058 * T4) * DEG;
    F = (160.7108 + 390.67050284 * kk - 0.0016118 * T2 - 0.00000227 * T3
         + 0.000000011 * T4) * DEG;
    Om = (124.7746 - 1.56375588 * kk + 0.0020672 * T2 + 0.00000215 * T3) * DEG;

    if (quarter == 0 || quarter == 2) {
        int full = quarter == 2;
        c = (full ? -0.40614 : -0.40720) * sin(Mp)
            + (full ? 0.17302 : 0.17241) * E * sin(M)
            + (full ? 0.01614 : 0.01608) * sin(2 * Mp)
            + (full ? 0.01043 : 0.01039) * sin(2 * F)
            + (full ? 0.00734 : 0.00739) * E * sin(Mp - M)
            - (full ? 0.00515 : 0.00514) * E * sin(Mp + M)
            + (full ? 0.00209 : 0.00208) * E * E * sin(2 * M)
            - 0.00111 * sin(Mp - 2 * F)
            - 0.00057 * sin(Mp + 2 * F)
            + 0.00056 * E * sin(2 * Mp + M)
            - 0.00042 * sin(3 * Mp)
            + 0.00042 * E * sin(M + 2 * F)
            + 0.00038 * E * sin(M - 2 * F)
            - 0.00024 * E * sin(2 * Mp - M)
            - 0.00017 * sin(Om);
    } else {
        double W;
        c = -0.62801 * sin(Mp)
            + 0.17172 * E * sin(M)
            - 0.01183 * E * sin(Mp + M)
            + 0.00862 * sin(2 * Mp)
            + 0.00804 * sin(2 * F)
            + 0.00454 * E * sin(Mp - M)
            + 0.00204 * E * E * sin(2 * M)
            - 0.00180 * sin(Mp - 2 * F)
            - 0.00070 * sin(Mp + 2 * F)
            - 0.00040 * sin(3 * Mp)
            - 0.00034 * E * sin(2 * Mp - M)
            + 0.00032 * E * sin(M + 2 * F)
            + 0.00032 * E * sin(M - 2 * F)
            - 0.00028 * E * E * sin(Mp + 2 * M)
            + 0.00027 * E * sin(2 * Mp + M)
            - 0.00017 * sin(Om);
        W = 0.00306 - 0.00038 * E * cos(M) + 0.00026 * cos(Mp) - 0.00002 * cos(Mp - M)
            + 0.00002 * cos(Mp + M) + 0.00002 * cos(2 * F);
        c += quarter == 1 ? W : -W;
    }
    jde += c;

    return (jde - 2440587.5) * 86400.0 - delta_t(2000.0 + kk / 12.3685);
}

/*
 * Local time of year, month (1..12), day (may overflow, mktime normalizes) at the given hour.
 * mktime reads the time zone (TZ) itself.
 */
static double local_time(int year, int month, int day, int hour)
{
    struct tm tm;
    memset(&tm, 0, sizeof(tm));
    tm.tm_year = year - 1900;
    tm.tm_mon = month - 1;
    tm.tm_mday = day;
    tm.tm_hour = hour;
    tm.tm_isdst = -1;
    return (double) mktime(&tm);
}

static int days_in_month(int year, int month)
{
    static const int days[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    if (month == 2 && ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0))
        return 29;
    return days[month - 1];
}

/*
 * Fills phases[d-1] (moon's age at local noon in quarters, 0 to 4) and lunations[d-1] (0 to 3
 * when that principal phase falls within the local day, else -1) for each day of the month.
 * Entries from the month's length up to n get phase 0 and lunation -1. Returns the number of
 * days written.
 */
static int calc_month(int year, int month, double *phases, int *lunations, int n)
{
    double times[NUM_QUARTERS];
    int k0, i, d, ndays;

    for (d = 0; d < n; d++) {
        phases[d] = 0.0;
        lunations[d] = -1;
    }
    if (month < 1 || month > 12)
        return 0;

    /* first new moon about two lunations before the middle of the month */
    k0 = (int) floor((year + (month - 0.5) / 12.0 - 2000.0) * 12.3685) - 2;
    /* times[i] is quarter i % 4 of lunation k0 + i / 4 */
    for (i = 0; i < NUM_QUARTERS; i++)
        times[i] = phase_time(k0 + i / 4, i % 4);

    ndays = days_in_month(year, month);
    if (ndays > n)
        ndays = n;

    for (d = 1; d <= ndays; d++) {
        double start = local_time(year, month, d, 0);
        double end = local_time(year, month, d + 1, 0);
        double noon = local_time(year, month, d, 12);

        for (i = 0; i + 1 < NUM_QUARTERS; i++) {
            if (times[i] >= start && times[i] < end)
                lunations[d - 1] = i % 4;
            if (times[i] <= noon && noon < times[i + 1])
                phases[d - 1] = i % 4 + (noon - times[i]) / (times[i + 1] - times[i]);
        }
    }
    return ndays;
}

JNIEXPORT jint JNICALL
Java_de_melsatro_bookofshadows_calendar_MoonphaseCalculator_getSizeOfTimet(JNIEnv *env,
                                                                           jclass cls)
{
    (void) env;
    (void) cls;
    return (jint) sizeof(time_t);
}

JNIEXPORT void JNICALL
Java_de_melsatro_bookofshadows_calendar_MoonphaseCalculator_calcNative(JNIEnv *env, jobject obj,
                                                                       jint start, jint end,
                                                                       jdoubleArray phases,
                                                                       jintArray lunations)
{
    double ph[MAX_DAYS];
    int lu[MAX_DAYS];
    jdouble jph[MAX_DAYS];
    jint jlu[MAX_DAYS];
    int i, n;
    (void) obj;

    n = (*env)->GetArrayLength(env, phases);
    if ((*env)->GetArrayLength(env, lunations) < n)
        n = (*env)->GetArrayLength(env, lunations);
    if (n > MAX_DAYS)
        n = MAX_DAYS;

    /* start is the year, end the month 1..12 */
    calc_month(start, end, ph, lu, n);
    for (i = 0; i < n; i++) {
        jph[i] = ph[i];
        jlu[i] = lu[i];
    }
    (*env)->SetDoubleArrayRegion(env, phases, 0, n, jph);
    (*env)->SetIntArrayRegion(env, lunations, 0, n, jlu);
}
