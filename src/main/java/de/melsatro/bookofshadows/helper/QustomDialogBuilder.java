/*
 * Builds alert dialogs on a custom inflated layout whose title, message, icon and divider get the
 * app's secondary colour. The overridden setters write straight into that layout's views, and
 * custom content is added into its customPanel frame. show hides an empty title panel, creates and
 * shows the dialog, then paints the window with the primary colour and tints the positive and
 * negative buttons, which exist only once the dialog is shown.
 */
package de.melsatro.bookofshadows.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.melsatro.bookofshadows.R;

public class QustomDialogBuilder extends AlertDialog.Builder {

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mIcon;
    private View mDivider;
    /**
     * Root of the inflated layout, handed to setView; every later lookup by id starts here.
     */
    private View mDialogView;

    public QustomDialogBuilder(Context context) {
        super(context);
        // The colour is read once here, so a change to the stored secondary colour does not reach
        // a builder that already exists.
        final int colorSecondary = Layout.getColor(context, Layout.COLOR_SECONDARY);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
        setView(mDialogView);

        mTitle =  mDialogView.findViewById(R.id.alertTitle);
        mTitle.setTextColor(colorSecondary);
        mMessage =  mDialogView.findViewById(R.id.message);
        mMessage.setTextColor(colorSecondary);
        mIcon =  mDialogView.findViewById(R.id.icon);
        mIcon.setColorFilter(colorSecondary);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mDivider.setBackgroundColor(colorSecondary);
    }

    public QustomDialogBuilder setDividerColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(CharSequence text) {
        mTitle.setText(text);
        return this;
    }

    public QustomDialogBuilder setTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(CharSequence text) {
        mMessage.setText(text);
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    public QustomDialogBuilder setCustomView(int resId, Context context) {
        // Each call adds another child to the frame, and FrameLayout draws its children on top of
        // each other.
        View customView = View.inflate(context, resId, null);
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customView);
        return this;
    }

    public QustomDialogBuilder setCustomView(View customView) {
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customView);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Hide the title panel when no title is set
        if (mTitle.getText().equals("")) {
            // GONE removes the panel from the layout, so it takes up no space.
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }
        super.create();
        final AlertDialog alertDialog = super.show();

        // The window background and button colours are set after super.show, because the window
        // and its buttons are only set up then.
        ColorDrawable color = new ColorDrawable(Layout.getColor(getContext(), Layout.COLOR_PRIMARY));
        alertDialog.getWindow().setBackgroundDrawable(color);

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns null for a button that was never configured, which is why both checks
        // are needed.
        if(positiveButton != null) {
            positiveButton
                    .setTextColor( Layout.getColor(getContext(), Layout.COLOR_SECONDARY));
        }
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(negativeButton != null) {
            negativeButton
                    .setTextColor(Layout.getColor(getContext(), Layout.COLOR_SECONDARY));
        }

        return alertDialog;
    }
}
