/*
 * Shows a fixed layout coloured by the base class and returns to the book screen on back. It keeps
 * no shared instance, so each newInstance call returns a new object.
 */
package de.melsatro.bookofshadows.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;

/**
 * Fragment that shows the support us layout.
 */
public class SupportUsFragment extends ExtendedFragment {
    protected static final String TAG = "SupportUsFragment";
    private BookActivity bookActivity;

    /**
     * Creates a new fragment on every call. The activity must be set here because backButtonPress
     * calls setFragment on it directly.
     */
    public static final SupportUsFragment newInstance(BookActivity activity)
    {
        SupportUsFragment fragment = new SupportUsFragment();
        fragment.setBookActivity(activity);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_support_us, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutColors();
    }

    @Override
    public void backButtonPress() {
        this.bookActivity.setFragment(BookFragment.newInstance(this.bookActivity));
    }

    @Override
    protected void setLayoutColors() {
        super.setLayoutColors();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public BookActivity getBookActivity() {
        return this.bookActivity;
    }

    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }

}
