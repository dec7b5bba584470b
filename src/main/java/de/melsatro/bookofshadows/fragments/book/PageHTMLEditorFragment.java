/*
 * Raw-HTML editor for one book page, opened from a PageEditorFragment. newInstance copies the page
 * number, a Book and the host activity from that editor; onViewCreated fills an EditText with the
 * stored page text. save pushes the edited HTML through the RichWysiwyg editor's content into
 * Page.write and then runs a backup. Back builds a new PageEditorFragment from this instance and
 * clears the static reference, so getInstance returns null until the next newInstance.
 */
package de.melsatro.bookofshadows.fragments.book;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.editor.RichWysiwyg;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

public class PageHTMLEditorFragment extends ExtendedFragment {
    /**
     * Shared instance returned by getInstance; set by newInstance and nulled by clearInstance.
     */
    private static PageHTMLEditorFragment fragment;
    /**
     * Bundle key from which onCreateView restores the editor text.
     */
    private static String HTML = "HTML";
    private static String HEADLINE = "HEADLINE";
    private static String TAG = "PageHTMLEditorFragment";
    private View view;
    private Book book;
    private int pageNumber;
    private PageEditorFragment pageEditorFragment;
    private EditText content;
    private Backup backup;

    private BookActivity bookActivity;

    private ConstraintLayout fragmentRootView;
    private ConstraintLayout clToolbar;
    private ImageView ivBack;


    public PageHTMLEditorFragment() {
        // Required empty public constructor
    }

    public static PageHTMLEditorFragment newInstance(PageEditorFragment pageEditorFragment) {
        fragment = new PageHTMLEditorFragment();
        fragment.pageEditorFragment = pageEditorFragment;
        fragment.pageNumber = pageEditorFragment.getPageNumber();
        fragment.book = new Book(pageEditorFragment.getContext());
        fragment.setBookActivity(pageEditorFragment.getBookActivity());

        return fragment;
    }

    public static PageHTMLEditorFragment getInstance() {
        return fragment;
    }

    public static void clearInstance() {
        fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared instance is shown again by a recreated activity, so it follows its host.
        setBookActivity((BookActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_page_html_editor, container, false);

        backup = new Backup(this.getActivity());

        fragmentRootView = view.findViewById(R.id.fragmentRootView);
        clToolbar = view.findViewById(R.id.clToolbar);
        ivBack = view.findViewById(R.id.ivBack);

        content = view.findViewById(R.id.etxtHtml);
        // Restores the editor text only when the fragment is being recreated with saved state.
        if (savedInstanceState != null) {
            content.setText(savedInstanceState.getString(HTML));
        }


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Layout.popAnimation(ivBack);
                backButtonPress();
            }
        });

        content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME search action is reported as handled so the keyboard does nothing
                // further; every other action returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handled = true;
                }
                return handled;
            }
        });

        // Reads the page from the Book each time the view is created and replaces whatever text
        // the EditText held.
        Page page = book.getPage(pageNumber);
        content.setText(page.getText());

    }

    @Override
    public void onStart() {
        super.onStart();
        setLayoutColors();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops so it does not stay open over the next
        // screen.
        AppHelper.hideKeyboard(this.getActivity());
    }

    /**
     * The headline is kept from the stored page and only the HTML comes from the EditText;
     * startActivity chooses between the doBackup overload that takes the activity and the one that
     * does not.
     */
    public void save(boolean startActivity) {
        RichWysiwyg editor = pageEditorFragment.getEditor();
        Page page = book.getPage(pageNumber);
        editor.getContent().setHeadline(page.getHeadline());
        editor.getContent().setHtml(content.getText().toString());
        boolean hiddenInContents = editor.isHiddenInContents();
        // Rewrites the page under its existing uid, headline and background, adding the editor's
        // hidden-in-contents flag.
        page.write(page.getUid(), page.getHeadline(), page.getBackground(), editor.getContent().getHtml(), hiddenInContents);

        if (startActivity) {
            backup.doBackup(this.getActivity());
        } else {
            backup.doBackup();
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }


    public String getHtml() {
        return content.getText().toString();
    }

    private void setPageEditorFragment(PageEditorFragment pageEditorFragment) {
        this.pageEditorFragment = pageEditorFragment;
    }

    /**
     * Uses the colors prepared by ExtendedFragment's setLayoutColors, and needs the views found in
     * onCreateView, which is why it runs from onStart.
     */
    @Override
    protected void setLayoutColors() {
        super.setLayoutColors();

        fragmentRootView.setBackgroundColor(colorWhite);
        clToolbar.setBackgroundColor(colorPrimary);
        ivBack.setColorFilter(colorAccent);
    }

    @Override
    public void backButtonPress() {
        // The replacement editor is built from this instance before the static reference is
        // cleared.
        PageEditorFragment editor = PageEditorFragment.newInstance(this);
        bookActivity.setFragment(editor);
        PageHTMLEditorFragment.clearInstance();
    }

    /**
     * Reads the headline from the stored page, not from the text being edited.
     */
    public String getHeadline() {
        return book.getPage(this.pageNumber).getHeadline();
    }

    public BookActivity getBookActivity() {
        return bookActivity;
    }

    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }
}
