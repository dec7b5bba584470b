/*
 * Checks that CapturePortraitActivity, once camera permission is granted, builds a ZXing barcode
 * scanner view, asks for portrait orientation, and stays open after setup and an idle main looper.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;

import de.melsatro.bookofshadows.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class CapturePortraitActivityTest {

    @Test
    public void scannerStartsInPortrait() {
        // Camera permission is granted before the build, so setup runs with it already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CapturePortraitActivity activity = Robolectric.buildActivity(CapturePortraitActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Not finishing shows that the activity did not close itself during setup.
        assertFalse(activity.isFinishing());
    }
}
