/*
 * Test-only preload library (LD_PRELOAD, see the pom's set-date execution): sets "today" for
 * the whole process. While the file named by $TODAY_FILE exists, the wall clock
 * (clock_gettime CLOCK_REALTIME, which the JVM's System.currentTimeMillis reads) starts at the
 * instant written in it, in seconds since 1970, and runs on from there; without the file the
 * clock is the real one.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <time.h>

static struct timespec file_time; /* modification time of the file last read */
static time_t offset;

int clock_gettime(clockid_t clock, struct timespec *ts)
{
    static int (*real)(clockid_t, struct timespec *);
    const char *name = getenv("TODAY_FILE");
    struct stat st;
    int result;

    if (!real)
        real = (int (*)(clockid_t, struct timespec *)) dlsym(RTLD_NEXT, "clock_gettime");
    result = real(clock, ts);
    if (result != 0 || clock != CLOCK_REALTIME)
        return result;
    if (!name || stat(name, &st) != 0) {
        offset = 0;
        file_time.tv_sec = 0;
    } else if (st.st_mtim.tv_sec != file_time.tv_sec || st.st_mtim.tv_nsec != file_time.tv_nsec) {
        FILE *file = fopen(name, "r");
        long long start;
        if (file && fscanf(file, "%lld", &start) == 1) {
            offset = (time_t) start - ts->tv_sec;
            file_time = st.st_mtim;
        }
        if (file)
            fclose(file);
    }
    ts->tv_sec += offset;
    return result;
}
