package de.melsatro.bookofshadows.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * <p>
 * This Class marks RequestActivities. Activities that start other Activities for a result should extend this one.
 * It only logs results that are not RESULT_OK, you have to take care of the results yourself!
 * </p>
 */
public abstract class RequestActivity extends AppCompatActivity {

    public static final String TAG = RequestActivity.class.getSimpleName();
    public static final int REQUEST_CODE_SIGNIN = 101;
    public static final int REQUEST_CODE_QR_READER = 102;

    /**
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "Unknown request code: " + requestCode);
        }
    }

}
