// Stand-in for AppRatingDialog of the "AppRatingDialog" library (shurajcodx).
// This is a small stand-in written for this app, not the library itself. It builds its dialog
// in code (android.app.AlertDialog) and needs no resources of its own.
package com.shurajcodx.appratingdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Button;

import androidx.core.content.ContextCompat;

/**
 * Asks the user to rate the app once the app has been started a number of times.
 * Counts starts in its own SharedPreferences file; each call of show() counts as one start.
 */
public class AppRatingDialog {

    /** Called when one of the dialog's buttons is pressed. */
    public interface OnClickListener {
        void onClick();
    }

    private static final String TAG = "AppRatingDialog";
    private static final String PREFS = "appratingdialog";
    private static final String KEY_STARTS = "start_count";
    private static final String KEY_SHOWN = "shown_count";
    private static final String KEY_DONE = "done";

    private final Builder b;

    private AppRatingDialog(Builder builder) {
        this.b = builder;
    }

    /** Counts this start and shows the dialog when it is due. */
    public void show() {
        final SharedPreferences prefs = b.activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int shown = prefs.getInt(KEY_SHOWN, 0);
        if (prefs.getBoolean(KEY_DONE, false) || shown >= b.repeatCount) {
            return;
        }
        int starts = prefs.getInt(KEY_STARTS, 0) + 1;
        if (starts < b.triggerCount || b.activity.isFinishing()) {
            prefs.edit().putInt(KEY_STARTS, starts).apply();
            return;
        }
        prefs.edit().putInt(KEY_STARTS, starts).putInt(KEY_SHOWN, shown + 1).apply();

        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    openStore();
                    call(b.rateListener);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putInt(KEY_STARTS, 0).apply();
                    call(b.laterListener);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    call(b.neverListener);
                }
            }
        };
        AlertDialog.Builder dialog = new AlertDialog.Builder(b.activity)
                .setTitle(b.title)
                .setMessage(b.message)
                .setPositiveButton(b.rateText, buttons)
                .setNeutralButton(b.laterText, buttons)
                .setNegativeButton(b.neverText, buttons)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // dismissing without a choice is taken as "later"
                        prefs.edit().putInt(KEY_STARTS, 0).apply();
                    }
                });
        if (b.showIcon && b.icon != null) {
            dialog.setIcon(b.icon);
        }
        AlertDialog shownDialog = dialog.show();

        if (b.backgroundColorRes != 0 && Build.VERSION.SDK_INT >= 21
                && shownDialog.getWindow() != null) {
            Drawable background = shownDialog.getWindow().getDecorView().getBackground();
            if (background != null) {
                background.mutate().setTint(ContextCompat.getColor(b.activity, b.backgroundColorRes));
            }
        }
        Button rate = shownDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b.rateBackgroundRes != 0 && rate != null) {
            int color = ContextCompat.getColor(b.activity, b.rateBackgroundRes);
            rate.setBackgroundColor(color);
            int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                    + Color.blue(color) * 114) / 1000;
            rate.setTextColor(brightness > 150 ? Color.BLACK : Color.WHITE);
        }
    }

    private void openStore() {
        String id = b.activity.getPackageName();
        try {
            b.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException noStore) {
            try {
                b.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException noBrowser) {
                Log.w(TAG, "No app can open the store page", noBrowser);
            }
        }
    }

    private static void call(OnClickListener listener) {
        if (listener != null) {
            listener.onClick();
        }
    }

    public static class Builder {
        private final Activity activity;
        private int triggerCount = 5;
        private int repeatCount = 1;
        private int backgroundColorRes;
        private boolean showIcon;
        private Drawable icon;
        private String title = "";
        private String message = "";
        private String rateText = "Rate";
        private String laterText = "Later";
        private String neverText = "Never";
        private int rateBackgroundRes;
        private OnClickListener rateListener;
        private OnClickListener laterListener;
        private OnClickListener neverListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Number of app starts before the dialog is shown. */
        public Builder setTriggerCount(int count) {
            triggerCount = count;
            return this;
        }

        /** How many times in total the dialog may be shown. */
        public Builder setRepeatCount(int count) {
            repeatCount = count;
            return this;
        }

        public Builder setLayoutBackgroundColor(int colorRes) {
            backgroundColorRes = colorRes;
            return this;
        }

        public Builder setIconDrawable(boolean show, Drawable drawable) {
            showIcon = show;
            icon = drawable;
            return this;
        }

        public Builder setTitleText(String text) {
            title = text;
            return this;
        }

        public Builder setMessageText(int stringRes) {
            message = activity.getString(stringRes);
            return this;
        }

        public Builder setRateButtonText(int stringRes, OnClickListener listener) {
            rateText = activity.getString(stringRes);
            rateListener = listener;
            return this;
        }

        public Builder setRateButtonBackground(int colorRes) {
            rateBackgroundRes = colorRes;
            return this;
        }

        public Builder setNeverRateButtonText(String text, OnClickListener listener) {
            neverText = text;
            neverListener = listener;
            return this;
        }

        public Builder setRateLaterButtonText(String text, OnClickListener listener) {
            laterText = text;
            laterListener = listener;
            return this;
        }

        public AppRatingDialog build() {
            return new AppRatingDialog(this);
        }
    }
}
