package de.melsatro.bookofshadows.editor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Class for adding custom attributes to buttons in toolbox for troubleless further use.
 */

public class WriteCustomButton extends AppCompatImageButton {

    private boolean isChecked = false;

    public WriteCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public boolean getCheckedState() {
        return isChecked;
    }
    public void setCheckedState(boolean newState) {
        isChecked = newState;
    }
    public void switchCheckedState() {
        isChecked = !isChecked;
    }
}
