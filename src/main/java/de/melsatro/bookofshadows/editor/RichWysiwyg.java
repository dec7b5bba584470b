/*
 * Builds the page editor by inflating rich_wysiwyg into this vertical LinearLayout and wiring the
 * toolbox buttons to the RichEditor. Bold, italic and underline toggle the editor's style and
 * mirror a checked state on their button. The colours button opens a popup whose three choices
 * hand off to Layout.openColorPicker with a mode constant, and the image button starts ImgPicker
 * on the hosting Activity. Page calls reload the page from Book using the stored last-opened page
 * number on every call. The popup field is the only state shared between opening and closing the
 * colour choices.
 */
package de.melsatro.bookofshadows.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.editor.WysiwygUtils.ImgPicker;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import jp.wasabeef.richeditor.RichEditor;

/**
 * WYSIWYG page editor: headline bar (id llHeadline), toolbox and the rich text area.
 */
public class RichWysiwyg extends LinearLayout {

    private EditText etxtHeadline;
    private CheckBox cbHiddenInContents;
    private RichEditor richEditor;
    private RichContent content;

    private WriteCustomButton btnBold;
    private WriteCustomButton btnItalic;
    private WriteCustomButton btnUnderline;
    private WriteCustomButton btnColors;
    private WriteCustomButton btnImage;

    /**
     * The colour choices opened by btnColors, or null while closed.
     */
    private PopupWindow popupWindow;

    public RichWysiwyg(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Passing true adds the layout's children to this view directly, so the findViewById calls
        // below only find them after this line.
        LayoutInflater.from(context).inflate(R.layout.rich_wysiwyg, this, true);

        this.etxtHeadline = findViewById(R.id.etxtHeadline);
        this.cbHiddenInContents = findViewById(R.id.cbHiddenInContents);
        this.richEditor = findViewById(R.id.richEditor);
        // RichContent wraps the same RichEditor, so formatting through either one changes a single
        // text area.
        this.content = new RichContent(this.richEditor);

        this.btnBold = findViewById(R.id.btnBold);
        this.btnItalic = findViewById(R.id.btnItalic);
        this.btnUnderline = findViewById(R.id.btnUnderline);
        this.btnColors = findViewById(R.id.btnColors);
        this.btnImage = findViewById(R.id.btnImage);

        Layout.colorEditText(context, this.etxtHeadline);
        Layout.colorCheckbox(context, this.cbHiddenInContents);

        this.btnBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichWysiwyg.this.richEditor.setBold();
                // The button's state only flips once per tap; it is not read back from the
                // editor's formatting at the caret.
                RichWysiwyg.this.switchCheckedState(RichWysiwyg.this.btnBold);
            }
        });

        this.btnItalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichWysiwyg.this.richEditor.setItalic();
                RichWysiwyg.this.switchCheckedState(RichWysiwyg.this.btnItalic);
            }
        });

        this.btnUnderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichWysiwyg.this.richEditor.setUnderline();
                RichWysiwyg.this.switchCheckedState(RichWysiwyg.this.btnUnderline);
            }
        });

        this.btnColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichWysiwyg.this.openPopupWindow();
            }
        });

        this.btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException unless this view's context is an Activity.
                ImgPicker.start((Activity) RichWysiwyg.this.getContext());
            }
        });
    }

    public EditText getHeadlineEditText() {
        return this.etxtHeadline;
    }

    public boolean isHiddenInContents() {
        return this.cbHiddenInContents.isChecked();
    }

    public void setHiddenInContents(boolean hiddenInContents) {
        this.cbHiddenInContents.setChecked(hiddenInContents);
    }

    public RichContent getContent() {
        return this.content;
    }

    /**
     * The page being edited. PageEditorFragment stores its number as the last opened page.
     */
    public Page getPage() {
        // A new Book is built on each call, so each call returns a freshly fetched Page for the
        // number Book stores as last opened.
        return new Book(getContext()).getPage(Book.getLastOpenedPage(getContext()));
    }

    /**
     * Stores the background of the page being edited and shows it.
     */
    public void setPageBackground(int color) {
        // Stores the colour through a freshly fetched Page, then paints the editor background with
        // the same value.
        getPage().setBackground(color);
        this.richEditor.setEditorBackgroundColor(color);
    }

    /**
     * Closes the colour choices if they are open.
     */
    public void closePopupWindow() {
        // Null marks the popup as closed, and resetting after dismiss keeps a second call from
        // dismissing it again.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    /**
     * Shows the colour choices below the colours button. Each choice closes them and opens the
     * colour picker for it.
     */
    private void openPopupWindow() {
        // Closing first keeps at most one popup open and keeps the field pointing at the popup
        // being shown.
        closePopupWindow();

        // Inflated without a parent, because the PopupWindow supplies the container.
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_rich_wysiwyg_colors, null);

        popupView.findViewById(R.id.txtTextColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice closes the popup before opening the picker, passing this editor and
                // a mode constant that selects which colour is set.
                RichWysiwyg.this.closePopupWindow();
                Layout.openColorPicker(RichWysiwyg.this.getContext(), RichWysiwyg.this, Layout.TEXT_COLOR);
            }
        });

        popupView.findViewById(R.id.txtBackgroundText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichWysiwyg.this.closePopupWindow();
                Layout.openColorPicker(RichWysiwyg.this.getContext(), RichWysiwyg.this, Layout.BACKGROUND_TEXT);
            }
        });

        popupView.findViewById(R.id.txtBackgroundPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichWysiwyg.this.closePopupWindow();
                Layout.openColorPicker(RichWysiwyg.this.getContext(), RichWysiwyg.this, Layout.BACKGROUND_PAGE);
            }
        });

        // With focusable true the popup takes focus, so the back key dismisses it.
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.popupWindow.showAsDropDown(this.btnColors);
    }

    /**
     * Switches the button's checked state and shows it: a checked button gets a background.
     */
    private void switchCheckedState(WriteCustomButton button) {
        button.switchCheckedState();
        // Checked buttons get Layout.COLOR_ACCENT_SEMI as background, and unchecked ones go
        // transparent.
        if (button.getCheckedState()) {
            button.setBackgroundColor(Layout.getColor(getContext(), Layout.COLOR_ACCENT_SEMI));
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
