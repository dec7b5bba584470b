/*
 * Static helpers that hide or show the soft keyboard for a view or a dialog.
 */
package de.melsatro.bookofshadows.editor.WysiwygUtils;

import android.app.Dialog;
import android.app.Service;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    public static void closeKeyboard (View editText) {
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        // Hiding works through the window token of the given view, so that view must be attached
        // to a window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard (View editText) {
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is open can
        // close it; the view only supplies the context.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    // for dialogs only
    public static void showSoftKeyboard (Dialog dialog) {
        // Asks for the keyboard to appear when the dialog window takes focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

}
