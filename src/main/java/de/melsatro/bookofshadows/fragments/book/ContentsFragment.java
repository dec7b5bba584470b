/*
 * Lists the book's pages as a table of contents and lets the user jump to one. newInstance always
 * makes a new fragment and stores it in a static field, which getInstance returns until
 * clearInstance empties it. Widgets are looked up in onCreateView and a Book is created in
 * onViewCreated. onStart then recolours the screen and rebuilds the list, so the list is rebuilt
 * each time the fragment starts. Each row opens the book screen at its page, while the toolbar
 * back icon and the back button open it without a page number.
 */
package de.melsatro.bookofshadows.fragments.book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.model.editor.Book;

/**
 * Loads and displays book contents
 */
public class ContentsFragment extends ExtendedFragment {

    private static String TAG = "ContentsFragment";
    /**
     * Holds the last instance made by newInstance. It is emptied only through clearInstance.
     */
    private static ContentsFragment fragment;

    private Book book;
    private BookActivity bookActivity;

    private View view;

    private ConstraintLayout rootLayout;
    private ConstraintLayout clToolbar;
    private TextView txtTitle;
    private ImageView ivBack;
    private LinearLayout llAddHeadlineTextView;

    public static ContentsFragment newInstance(  BookActivity activity
    ) {
        // Always replaces the static instance, so getInstance returns the most recently created
        // one.
        ContentsFragment.fragment = new ContentsFragment();

        ContentsFragment.fragment.setBookActivity(activity);

        return ContentsFragment.fragment;
    }

    public static ContentsFragment getInstance()
    {
        return ContentsFragment.fragment;
    }

    public static void clearInstance() {
        ContentsFragment.fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_contents, container, false);
        this.rootLayout = view.findViewById(R.id.rootLayout);
        this.clToolbar = view.findViewById(R.id.clToolbar);
        this.txtTitle = view.findViewById(R.id.txtTitle);
        this.ivBack = view.findViewById(R.id.ivBack);
        this.llAddHeadlineTextView  = view.findViewById(R.id.llAddHeadlineTextViewHere);

        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Book must exist before onStart calls refreshContents, which reads every page from
        // it.
        this.book = new Book(this.getContext());

        this.txtTitle.setText(this.getContext().getResources().getString(R.string.Contents));
        this.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layout.popAnimation(ContentsFragment.this.ivBack);
                backButtonPress();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setLayoutColors();
        // Because the list is rebuilt here, returning to this fragment after it was stopped shows
        // the headlines and hidden flags as they are stored now.
        refreshContents();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.hideKeyboard(getActivity());
    }

    @Override
    public void backButtonPress() {
        // No page number is passed, so the book screen opens at whatever page its own newInstance
        // chooses.
        BookFragment fragment = BookFragment.newInstance(this.bookActivity);
        this.bookActivity.setFragment(fragment);
    }

    @Override
    protected void setLayoutColors()
    {
        super.setLayoutColors();

        this.rootLayout.setBackgroundColor(this.colorBackground);

        this.clToolbar.setBackgroundColor(this.colorPrimary);
        this.txtTitle.setTextColor(Layout.getColor(this.getContext(), "COLOR_PRIMARY"));
        this.ivBack.setColorFilter(this.colorAccent);
    }

    /**
     * Empties the container first so that repeated onStart calls do not stack duplicate rows.
     * Pages are 0-based and the loop includes finalPageNumber: with a final page number of 2,
     * pages 0, 1 and 2 are checked, and each one not hidden in contents gets a row.
     */
    private void refreshContents()
    {
        this.llAddHeadlineTextView.removeAllViews();
        int finalPageNumber = Book.getFinalPageNumber(this.getContext());
        for(int pageNumber = 0; pageNumber <= finalPageNumber; pageNumber++) {
            if(!this.book.getPage(pageNumber).isHiddenInContents()) {
                this.llAddHeadlineTextView.addView(this.getHeadlineTextView(pageNumber));
            }
        }
    }

    private LinearLayout getHeadlineTextView(final int pageNumber) {
        String headline = this.book.getPage(pageNumber).getHeadline();
        // Shown numbers are 1-based, so page index 0 is labelled with the Page string followed by
        // 1.
        String pageNumberText = this.getContext().getString(R.string.Page) + " " + (pageNumber+1);
        // matches with an empty pattern is true only for an empty headline, which is then replaced
        // by the empty-page label. A headline made of spaces is shown as it is.
        if(headline.matches("")) {
            headline = this.getContext().getString(R.string.empty_page);
        }

        LinearLayout parentLinearLayout = new LinearLayout(this.getContext());

        parentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom gap of 14 below each row is in pixels, since setMargins takes raw pixel
        // values.
        parentLayout.setMargins(0, 0, 0, 14);
        parentLinearLayout.setLayoutParams(parentLayout);

        TableRow.LayoutParams lp;

        // set the textview layoutParams for pagenumber textview
        lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        TextView pageNumberTextView = new TextView(this.getContext());
        pageNumberTextView.setText(pageNumberText);
        pageNumberTextView.setPadding(0, 0, 0, 0);
        pageNumberTextView.setLayoutParams(lp);

        // set the textview layoutParams
        lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        TextView headlineTextView = new TextView(this.getContext());
        headlineTextView.setText(headline);
        int color = Layout.getColor(this.getContext(), "COLOR_PRIMARY");
        pageNumberTextView.setTextColor(color);
        headlineTextView.setTextColor(color);
        headlineTextView.setLayoutParams(lp);

        // The headline is added first and carries weight 1.0, so it fills the width left over and
        // pushes the page number to the right end of the row.
        parentLinearLayout.addView(headlineTextView);
        parentLinearLayout.addView(pageNumberTextView);

        // pageNumber is a final parameter captured by the listener, so each row opens the page it
        // was built for. BookFragment receives the 0-based index.
        final ContentsFragment fragment  = this;
        parentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookFragment bookFragment = BookFragment.newInstance(fragment.bookActivity, pageNumber);
                fragment.bookActivity.setFragment(bookFragment);
            }
        });

        return parentLinearLayout;
    }


    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }
}
