/*
 * Edits one book page in a rich-text editor and can switch to a raw HTML editor. Two newInstance
 * overloads create the fragment from the book screen or from the HTML editor. Each sets the page
 * number and host activity and passes arguments saying whether to load HTML handed over from the
 * HTML editor or the stored page text. onCreateView requests storage permissions when needed,
 * caches the widgets and fills the editor; onViewCreated records the page as last opened and wires
 * the toolbar. Saving writes the headline, cleaned HTML and contents-visibility flag back to the
 * page and runs a backup.
 */
package de.melsatro.bookofshadows.fragments.book;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.editor.RichWysiwyg;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.helper.QustomDialogBuilder;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and displays the book page editor
 */
public class PageEditorFragment extends ExtendedFragment  {

    private static String TAG = "PageEditorFragment";
    /**
     * Most recent instance from newInstance. Save and the switch to HTML set it to null before
     * changing the screen, and a confirmed exit sets it to null afterwards.
     */
    private static PageEditorFragment fragment;

    private Book book;
    private BookActivity bookActivity;
    private Backup backup;

    /**
     * TAG_HTML carries HTML handed over from the HTML editor and FROM_HTML says whether
     * setUpEditor uses it. HEADLINE_HIDDEN is the shared-preference key read by isHeadlineHidden.
     */
    private static String TAG_HTML = "#TAG_HTML";
    private static String FROM_HTML = "#FROM_HTML";
    private static String HEADLINE_HIDDEN = "#TITLE_ACTIVE";

    private View view;

    private ConstraintLayout fragmentRootView;
    private ImageView ivBack;
    private ImageView ivSave;
    private ImageView ivToggleHeadline;
    private ImageView ivToHtml;
    private ConstraintLayout clToolbar;
    private LinearLayout llHeadline;

    private RichWysiwyg editor;

    /**
     * 0-based index of the edited page, set by newInstance and used when loading, saving and
     * leaving the editor.
     */
    private int pageNumber;

    /**
     * Used when opening from the book screen. FROM_HTML is false, so setUpEditor loads the stored
     * page text and ignores the empty TAG_HTML.
     */
    public static PageEditorFragment newInstance(  BookFragment bookFragment
    ) {
        PageEditorFragment.fragment = new PageEditorFragment();

        PageEditorFragment.fragment.bookActivity = bookFragment.getBookActivity();
        PageEditorFragment.fragment.pageNumber = bookFragment.getPageNumber();

        Bundle bundle = new Bundle();
        bundle.putInt(Book.TAG_PAGE, bookFragment.getPageNumber());
        bundle.putString(PageEditorFragment.TAG_HTML, "");
        bundle.putBoolean(PageEditorFragment.FROM_HTML, false);

        PageEditorFragment.fragment.setArguments(bundle);

        return PageEditorFragment.fragment;
    }

    /**
     * Used when returning from the HTML editor. FROM_HTML is true, so setUpEditor shows that
     * editor's current HTML instead of the stored page text.
     */
    public static PageEditorFragment newInstance(  PageHTMLEditorFragment htmlEditorFragment
    ) {
        PageEditorFragment.fragment = new PageEditorFragment();

        PageEditorFragment.fragment.bookActivity = htmlEditorFragment.getBookActivity();
        PageEditorFragment.fragment.pageNumber = htmlEditorFragment.getPageNumber();

        Bundle bundle = new Bundle();
        bundle.putInt(Book.TAG_PAGE, htmlEditorFragment.getPageNumber());
        bundle.putString(PageEditorFragment.TAG_HTML, htmlEditorFragment.getHtml());
        bundle.putBoolean(PageEditorFragment.FROM_HTML, true);

        PageEditorFragment.fragment.setArguments(bundle);

        return PageEditorFragment.fragment;
    }

    public static PageEditorFragment getInstance()
    {
        return PageEditorFragment.fragment;
    }

    public static void clearInstance() {
        PageEditorFragment.fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared instance is shown again by a recreated activity, so it follows its host.
        this.bookActivity = (BookActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_page_editor, container, false);

        // The Book must exist before setUpEditor below, which reads the page from it.
        this.backup = new Backup(this.getActivity());
        this.book = new Book(this.getContext());

        // Storage read and write are requested only when either one is missing and the device runs
        // above API 22, where these permissions are granted at runtime. Request code 1 comes back
        // with the result to the host activity.
        if (ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        this.fragmentRootView = view.findViewById(R.id.fragmentRootView);
        this.llHeadline = view.findViewById(R.id.llHeadline);
        this.clToolbar = view.findViewById(R.id.clToolbar);
        this.ivBack = view.findViewById(R.id.ivBack);
        this.ivSave = view.findViewById(R.id.ivSavePage);
        this.ivToHtml = view.findViewById(R.id.ivToHtml);
        this.ivToggleHeadline = view.findViewById(R.id.ivTogglePageTitle);
        this.editor = view.findViewById(R.id.richwysiwygeditor);
        // Must run after the lookups above, because it updates the headline bar and toggle icon
        // and fills the editor widget.
        setUpEditor();

        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stores this page's 0-based index through Book as the last opened page.
        Book.setLastOpenedPage(  this.getContext(),  pageNumber );

        this.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layout.popAnimation(PageEditorFragment.this.ivBack);
                backButtonPress();
            }
        });

        this.ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layout.popAnimation(PageEditorFragment.this.ivSave);
                PageEditorFragment.this.editor.closePopupWindow();
                // Order on save: close the editor popup, drop the shared instance, write the page
                // and run the backup that takes the activity, then show the book screen without a
                // page number.
                PageEditorFragment.fragment = null;
                PageEditorFragment.this.save(true);
                BookFragment fragment = BookFragment.newInstance(PageEditorFragment.this.bookActivity);
                PageEditorFragment.this.bookActivity.setFragment(fragment);
            }
        });

        this.ivToHtml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layout.popAnimation(PageEditorFragment.this.ivToHtml);
                PageEditorFragment.this.editor.closePopupWindow();
                PageEditorFragment.fragment = null;
                // The page is written before switching, using the doBackup overload that takes no
                // activity.
                PageEditorFragment.this.save(false);
                PageHTMLEditorFragment fragment = PageHTMLEditorFragment.newInstance(PageEditorFragment.this);
                PageEditorFragment.this.bookActivity.setFragment(fragment);
            }
        });

        this.ivToggleHeadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageEditorFragment.this.toggleHeadline();

            }
        });
    }

    @Override
    protected void setLayoutColors()
    {
        super.setLayoutColors();

        this.fragmentRootView.setBackgroundColor(this.colorWhite);

        this.clToolbar.setBackgroundColor(this.colorPrimary);
        this.llHeadline.setBackgroundColor(this.colorPrimary);

        this.ivToggleHeadline.setColorFilter(this.colorAccent);
        this.ivToHtml.setColorFilter(this.colorAccent);
        this.ivSave.setColorFilter(this.colorAccent);
        this.ivBack.setColorFilter(this.colorAccent);
    }

    /**
     * When hidden, the expand icon is shown and the headline bar is taken out of the layout with
     * GONE. When visible, the collapse icon and the bar are shown.
     */
    private void refreshHeadline() {
        if(this.isHeadlineHidden()) {
            Drawable icon = AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_unfold_more_24px);
            this.ivToggleHeadline.setImageDrawable(icon);
            this.llHeadline.setVisibility(View.GONE);
        } else {
            Drawable icon = AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_unfold_less_24px);
            this.ivToggleHeadline.setImageDrawable(icon);
            this.llHeadline.setVisibility(View.VISIBLE);
        }
    }

    private void toggleHeadline() {
        // The flag lives in shared preferences under one key, not per page, so toggling it here
        // also applies to every page opened afterwards.
        this.setHeadlineHidden(!this.isHeadlineHidden());

        this.refreshHeadline();
    }

    private boolean isHeadlineHidden() {
        SharedPreferences prefs = this.getContext().getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

        boolean headlineHidden;
        try {
            headlineHidden =  prefs.getBoolean(PageEditorFragment.HEADLINE_HIDDEN, false);
        }
        catch(Exception e) {
            Log.e(TAG, e.toString());
            headlineHidden = true;
        }

        return  headlineHidden;
    }

    private void setHeadlineHidden(boolean headlineHidden) {
        SharedPreferences prefs = this.getContext().getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PageEditorFragment.HEADLINE_HIDDEN, headlineHidden);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    /**
     * Keeps the page's uid and background and replaces its headline, text and hidden-in-contents
     * flag. The HTML passes through AppHelper.cleanHtml before it is written. With backup true the
     * doBackup overload that takes the activity runs; otherwise the one without arguments runs.
     */
    public void save(boolean backup) {
        String headline = this.editor.getHeadlineEditText().getText().toString();
        String text = this.editor.getContent().getHtml();

        Page page = this.book.getPage( this.pageNumber);

        page.write(
                page.getUid()
                , headline
                , page.getBackground()
                ,  AppHelper.cleanHtml(text)
                , this.editor.isHiddenInContents()
        );

        if(backup) {
            this.backup.doBackup( this.bookActivity);
        } else {
            this.backup.doBackup();
        }
    }

    /**
     * Reads the page through this.pageNumber, the field set by newInstance. A failure anywhere in
     * this block leaves the editor partly or fully unfilled.
     */
    private void setUpEditor () {

        try {

        this.refreshHeadline();
        Page page = this.book.getPage( this.pageNumber);


        String headline = page.getHeadline();
        String text = page.getText();

        this.editor.getContent().setEditorFontSize(16).setEditorPadding(4, 0, 4, 0);

        String content;
        // A missing bundle or a false FROM_HTML falls back to the stored page text.
        if(this.getArguments() != null && this.getArguments().getBoolean(PageEditorFragment.FROM_HTML)) {
            content = this.getArguments().getString(PageEditorFragment.TAG_HTML);
        } else {
            content = text;
        }

        this.editor.getHeadlineEditText().setText(headline);

        this.editor.getContent().setHtml(content);

        this.editor.setHiddenInContents(this.book.getPage(this.pageNumber).isHiddenInContents());

        } catch (Exception e) {
            // the editor stays empty if the page cannot be loaded
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setLayoutColors();

    }

    @Override
    public void onPause() {
        // Hides the keyboard through the host activity before the superclass pause runs.
        AppHelper.hideKeyboard(this.bookActivity);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Builds a new map on every call, keyed by Typeface style constants with asset font paths as
     * values. Bold and italic both map to the heavier file, and normal and bold-italic both map to
     * the bold one.
     */
    public Map<Integer, String> getHeadingTypeface() {
        Map<Integer, String> headingTypefaceMap = new HashMap<>();
        headingTypefaceMap.put(Typeface.NORMAL, "fonts/GreycliffCF-Bold.ttf");
        headingTypefaceMap.put(Typeface.BOLD, "fonts/GreycliffCF-Heavy.ttf");
        headingTypefaceMap.put(Typeface.ITALIC, "fonts/GreycliffCF-Heavy.ttf");
        headingTypefaceMap.put(Typeface.BOLD_ITALIC, "fonts/GreycliffCF-Bold.ttf");

        return headingTypefaceMap;
    }

    /**
     * Gives each of the four Typeface styles its own asset file, in a map built fresh on every
     * call.
     */
    public Map<Integer, String> getContentface() {
        Map<Integer, String> contentTypefaceMap = new HashMap<>();
        contentTypefaceMap.put(Typeface.NORMAL, "fonts/Lato-Medium.ttf");
        contentTypefaceMap.put(Typeface.BOLD, "fonts/Lato-Bold.ttf");
        contentTypefaceMap.put(Typeface.ITALIC, "fonts/Lato-MediumItalic.ttf");
        contentTypefaceMap.put(Typeface.BOLD_ITALIC, "fonts/Lato-BoldItalic.ttf");

        return contentTypefaceMap;
    }

    /**
     * Asks the content resolver for the media DATA column of the given URI and returns its value
     * from the first row. The finally block closes the cursor whether the lookup returns or
     * throws.
     */
    public String getRealPathFromURI(Context context,  Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public RichWysiwyg getEditor() {
        return this.editor;
    }

    /**
     * Asks for confirmation before leaving. Yes does not save, so edits since the last save are
     * dropped, and it reopens the book screen at this same page. No has no listener and only
     * dismisses the dialog.
     */
    @Override
    public void backButtonPress() {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this.getContext())
                .setTitle(this.getResources().getString(R.string.editor_exit))
                .setMessage(this.getResources().getString(R.string.editor_are_you_sure_exit));

        qustomDialogBuilder.setPositiveButton(this.getResources().getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PageEditorFragment.this.editor.closePopupWindow();
                        BookFragment fragment = BookFragment.newInstance( PageEditorFragment.this.bookActivity, pageNumber);
                        PageEditorFragment.this.bookActivity.setFragment(fragment);
                        PageEditorFragment.fragment = null;
                    }
                }
        );

        qustomDialogBuilder.setNegativeButton(this.getResources().getString(R.string.No), null);
        qustomDialogBuilder.show();
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public BookActivity getBookActivity() {
        return this.bookActivity;
    }

}
