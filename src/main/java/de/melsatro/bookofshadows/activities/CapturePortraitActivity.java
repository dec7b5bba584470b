/*
 * Barcode capture screen that reuses the library's CaptureActivity without any changes.
 */
package de.melsatro.bookofshadows.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CapturePortraitActivity extends CaptureActivity {
}
