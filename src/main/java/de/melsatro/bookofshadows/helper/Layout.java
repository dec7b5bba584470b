/*
 * Supplies the app's theme colours and applies them to widgets. Colours are looked up by key
 * string: getColor starts from a colour resource, lets a value stored in shared preferences under
 * the same key override it, and lowers the alpha for the semi keys. The settings colour picker
 * stores a chosen colour under its key with setColor and then asks the SettingsFragment to reload,
 * so later getColor calls return it. The widget helpers read those keys each time they run, while
 * a second picker applies the chosen colour to a RichWysiwyg editor and stores nothing.
 */
package de.melsatro.bookofshadows.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.editor.RichWysiwyg;
import de.melsatro.bookofshadows.fragments.SettingsFragment;

import yuku.ambilwarna.AmbilWarnaDialog;

public class Layout {
    private final static String TAG = Layout.class.getSimpleName();

    public static final String COLOR_PRIMARY        = "COLOR_PRIMARY";
    public static final String COLOR_PRIMARY_SEMI   = "COLOR_PRIMARY_SEMI";
    /**
     * The stored key is COLOR_ACCENT, so preference values saved under that name are what
     * COLOR_SECONDARY reads.
     */
    public static final String COLOR_SECONDARY         = "COLOR_ACCENT";
    public static final String COLOR_ACCENT_SEMI       = "COLOR_ACCENT_SEMI";
    public static final String COLOR_BACKGROUND     = "COLOR_BACKGROUND";

    /**
     * These three keys choose what the editor colour picker changes; getColor has no case for
     * them.
     */
    public static final String TEXT_COLOR           = "TEXT_COLOR";
    public static final String BACKGROUND_TEXT      = "BACKGROUND_TEXT";
    public static final String BACKGROUND_PAGE      = "BACKGROUND_PAGE";

    public static int getColor(Context c, String colorStyle) {
        // A key outside the five cases starts at 0, transparent black, and keeps it unless
        // preferences hold a value for that key.
        int color = 0;

        try {
            // Switching on a null colorStyle throws; the catch logs the exception and the method
            // returns 0.
            switch (colorStyle) {
                case COLOR_PRIMARY:         color = c.getResources().getColor(R.color.colorPrimary); break;
                // Each semi variant starts from the same resource as its full counterpart and
                // differs only by the alpha set below.
                case COLOR_PRIMARY_SEMI:    color = c.getResources().getColor(R.color.colorPrimary); break;
                case COLOR_SECONDARY:          color = c.getResources().getColor(R.color.colorSecondary); break;
                case COLOR_ACCENT_SEMI:          color = c.getResources().getColor(R.color.colorSecondary); break;
                case COLOR_BACKGROUND:      color = c.getResources().getColor(R.color.colorBackground); break;
            }

            SharedPreferences prefs = c.getSharedPreferences(
                    AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
            // A colour saved by setColor under this key replaces the resource default.
            color = prefs.getInt(colorStyle, color);

            if(colorStyle.matches(COLOR_PRIMARY_SEMI)) {
                // Alpha 100 of 255 is about 39% opacity; example: 0xFF3F51B5 becomes 0x643F51B5. A
                // semi key has its own preference entry, and a value stored there is forced to
                // alpha 100 as well.
                color = ColorUtils.setAlphaComponent(color, 100);
            } else if(colorStyle.matches(COLOR_ACCENT_SEMI)) {
                color = ColorUtils.setAlphaComponent(color, 100);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return color;
    }

    public static void setColor(Context c, String colorStyle, int colorCode) {
        SharedPreferences prefs = c.getSharedPreferences(
                AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(colorStyle, colorCode);
        // commit is synchronous, so a getColor call right after this, as in the picker callback,
        // already returns the new value.
        editor.commit();
    }

    public static void openColorPicker(Context c, String colorStyle) {
        // Passes no fragment, so the colour is stored but no screen is asked to reload.
        openColorPicker(c, colorStyle, null);
    }

    public static void openColorPicker(Context c, RichWysiwyg richWysiwyg, String background) {
        // The picker starts on the page background colour whatever the target is, and the chosen
        // colour is applied to the editor without being stored in preferences.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(c, richWysiwyg.getPage().getBackground(), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // A target key other than the three constants only closes the editor's popup
                // window.
                switch (background) {
                    case BACKGROUND_TEXT:
                        richWysiwyg.getContent().setTextBackgroundColor(color);
                        break;
                    case TEXT_COLOR:
                        richWysiwyg.getContent().setTextColor(color);
                        break;
                    case BACKGROUND_PAGE:
                        richWysiwyg.setPageBackground(color);
                        break;
                    default:
                        richWysiwyg.closePopupWindow();
                        break;
                }
            }
        });
        dialog.show();
    }

    public static void openColorPicker(final Context c, final String colorStyle, final SettingsFragment f) {
        int initialColor;
        // The picker starts on the effective colour, stored or default, and for semi keys this
        // already has the reduced alpha.
        initialColor = getColor(c, colorStyle);

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(c, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                setColor(c, colorStyle, color);
                if(f != null) {
                    // The fragment reloads after setColor has committed, so it reads the new
                    // value.
                    f.reloadColors();
                }
            }
        });
        dialog.show();
    }

    public static String colorToHex(int color) {
        // Integer.toHexString prints the whole ARGB value, alpha included; example: 0xFF00FF00
        // gives #ff00ff00.
        return "#"+Integer.toHexString(color);
    }

    /**
     * Scales red, green and blue by factor and keeps alpha; example: factor 1.2 on (200, 100, 50)
     * gives (240, 120, 60), while factor 1.5 on red 200 gives 300, capped at 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    public static void popAnimation(final ImageView view) {
        final int height = view.getLayoutParams().height;
        final int width = view.getLayoutParams().width;
        // Integer division happens before the multiplication; example: 120 px becomes 120/6*7 =
        // 140, and 100 px becomes 16*7 = 112.
        int height_2 = height/6 * 7;
        int width_2 = width/6 * 7;

        view.getLayoutParams().height = height_2;
        view.getLayoutParams().width = width_2;
        view.requestLayout();

        // After 65 ms the sizes captured before the growth are restored; the no-argument Handler
        // binds to the calling thread's looper, so this must be called from a thread that has one,
        // such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.getLayoutParams().height = height;
                view.getLayoutParams().width = width;
                view.requestLayout();
            }
        }, 65);
    }

    public static void colorEditText(Context c, EditText e){
        int colorAccent = Layout.getColor(c, COLOR_SECONDARY);

        e.setTextColor(colorAccent);
        // Hints use the semi-transparent accent so they look fainter than entered text.
        e.setHintTextColor(Layout.getColor(c, COLOR_ACCENT_SEMI));
        ViewCompat.setBackgroundTintList(e, ColorStateList.valueOf(colorAccent));
    }

    public static void colorCheckbox(Context c, CheckBox checkBox){
        int colorAccent = Layout.getColor(c, COLOR_SECONDARY);

        // Both entries map to the accent, so the box has one colour checked or unchecked; the
        // empty state set matches every state not covered above it.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {  },  // unchecked
        };

        int[] colors = new int[] {
                colorAccent,
                colorAccent
        };
        checkBox.setTextColor(colorAccent);
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    public static void colorSwitch(Context c, Switch s){
        int color = Layout.getColor(c, COLOR_PRIMARY);
        int colorAccent = Layout.getColor(c, COLOR_SECONDARY);

        s.setTextColor(Layout.getColor(c, COLOR_PRIMARY));
        // All three states use the primary colour, so the thumb looks the same whether disabled,
        // checked or off.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{android.R.attr.state_checked}, //checked
                        new int[]{}     //default
                },
                new int[] {
                        color,
                        color,
                        color
                }
        );

        // Thumb tinting runs from API 23 and track tinting from API 24; on older versions the
        // switch gets only its text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            s.setThumbTintList(colorStateList);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The track is gray when disabled and light gray otherwise, blended over the track
                // drawable with OVERLAY.
                colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{}
                        },
                        new int[]{
                                Color.GRAY,
                                Color.LTGRAY
                        }
                );
                s.setTrackTintList(colorStateList);
                s.setTrackTintMode(PorterDuff.Mode.OVERLAY);
            }
        }
    }

    public static void setDefault(Context c, Button b) {
        int color = Layout.getColor(c, COLOR_PRIMARY);
        int colorAccent = Layout.getColor(c, COLOR_SECONDARY);
        b.setTextColor(colorAccent);
        // Primary fills the button and the accent colours its text.
        b.setBackgroundColor(color);
    }

    public static void setBackground(Context context, ConstraintLayout layout) {
        layout.setBackgroundColor(getColor(context, COLOR_BACKGROUND));
    }
}
