/*
 * Feeds the book's pages to a ViewPager, building one PageFragment per position from a Book loaded
 * with the hosting fragment's context.
 */
package de.melsatro.bookofshadows.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.fragments.book.PageFragment;
import de.melsatro.bookofshadows.model.editor.Book;

public class PagerAdapter extends FragmentStatePagerAdapter {

    private Book book;
    private BookFragment bookFragment;

    public PagerAdapter(FragmentManager fm, BookFragment bookFragment) {
        // Only the visible page fragment is resumed; off-screen pages stay at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.bookFragment = bookFragment;
        book = new Book(bookFragment.getContext());
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(bookFragment, book.getPage(position));
    }

    @Override
    public int getCount() {
        // Page numbers start at 0, so a final page number of 4 gives 5 pages.
        return Book.getFinalPageNumber(bookFragment.getContext()) + 1;
    }

}
