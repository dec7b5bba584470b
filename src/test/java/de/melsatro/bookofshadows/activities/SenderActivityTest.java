/*
 * Checks that every tap on SenderActivity's toolbox button sends one local broadcast with the
 * action custom-event-name. It counts them with a receiver registered on the
 * LocalBroadcastManager.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SenderActivityTest {

    @Test
    public void eachTapSendsTheLocalBroadcast() {
        SenderActivity activity = Robolectric.buildActivity(SenderActivity.class).setup().get();
        // Registered after setup, so only broadcasts from the taps are counted.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("custom-event-name"));

        activity.findViewById(R.id.ivToolboxBook).performClick();
        activity.findViewById(R.id.ivToolboxBook).performClick();
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // looper is idled before counting.
        ShadowLooper.idleMainLooper();
        // Two taps give two intents: none is dropped or merged.
        assertEquals(2, received.size());
    }
}
