/*
 * Keeps a self-rescheduling Runnable going on the service's Handler, posting it again every 60
 * seconds while the service runs. onStartCommand starts the loop and onDestroy removes pending
 * posts. The Runnable's body only posts itself again.
 */
package de.melsatro.bookofshadows.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class RefreshEventService extends Service {

    private static final String TAG = "RefreshEventService";

    private Handler handler = new Handler();

    private static final int INTERVAL_FAST = 1000;
    private static final int INTERVAL_MEDIUM =  8000;
    private static final int INTERVAL_SLOW = 60000;


    Runnable task = new Runnable() {
        @Override
        public void run() {

            handler.postDelayed(task, INTERVAL_SLOW);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRepeatingTask();
        // START_STICKY asks the system to restart the service after it is killed, which restarts
        // the loop.
        return Service.START_STICKY;
    }

    public void startRepeatingTask() {
        // Removing pending posts first keeps repeated start commands from running several loops at
        // once.
        handler.removeCallbacks(task);
        task.run();
    }

    public void stopRepeatingTask() {
        handler.removeCallbacks(task);
    }

    @Override
    public void onDestroy() {
        stopRepeatingTask();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
