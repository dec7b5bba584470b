/*
 * Sends an in-process broadcast with the action "custom-event-name" each time the toolbox book
 * image is tapped, carrying a fixed text message.
 */
package de.melsatro.bookofshadows.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melsatro.bookofshadows.R;

public class SenderActivity extends Activity {

    /**
     * Takes BookActivity's simple name, so log lines appear under that tag.
     */
    private static final String TAG = BookActivity.class.getSimpleName();

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender);
        findViewById(R.id.ivToolboxBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    private void sendMessage () {
        Log.d(TAG,"sender: Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // The extra key is TAG, so receivers must read the message under "BookActivity".
        intent.putExtra(TAG,"message: This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
