/*
 * Manages the book as a numbered run of pages kept in the shared preferences file. Book stores the
 * highest page number and the last opened page, and each Page reads and writes its own keyed slot.
 * Adding a page raises the highest number, and an import fills such a new slot. A move shifts the
 * pages between two positions one slot over, then writes the moved page into its target. After
 * adding or moving, an optional BookFragment is refreshed and turned to the affected page, and
 * sharePage writes a page's text to a file and offers it to other apps.
 */
package de.melsatro.bookofshadows.model.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.helper.AppHelper;

import java.io.File;

public class Book {
    private static final String TAG = Book.class.getSimpleName();
    
    public static final String TAG_PAGE = "TAG_PAGE";
    public static final String PAGE_NUMBER = "page";
    public static final String LAST_PAGE_NUMBER = "last_number";
    public static final String LAST_OPENED_PAGE_NUMBER = "last_opened_number";
    
    /**
     * Used to build every Page and to read the highest page number. Note that importPage also
     * takes its own context for setLastOpenedPage.
     */
    private Context context;
    
    public Book(Context context) {
        this.context = context;
    }
    
    /**
     * Returns 0 when nothing has been stored or when reading preferences throws.
     */
    public static int getLastOpenedPage(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
            return preferences.getInt(LAST_OPENED_PAGE_NUMBER, 0);
        } catch (Exception ignored) {
            return 0;
        }
    }
    
    public static void setLastOpenedPage(Context context, int page_number) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(LAST_OPENED_PAGE_NUMBER, page_number);
        editor.commit();
    }
    
    public Page getPage(int number) {
        return new Page(context, number);
    }
    
    public int getFinalPageNumber() {
        return getFinalPageNumber(context);
    }
    
    /**
     * Highest page number in use, which is also the page count. It reads 0 for an empty book, so
     * the first addPage creates page 1.
     */
    public static int getFinalPageNumber(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
            return preferences.getInt(LAST_PAGE_NUMBER, 0);
        } catch (Exception ignored) {
            return 0;
        }
    }
    
    public static void setFinalPageNumber(Context context, int page_number) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppHelper.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        editor.putInt(LAST_PAGE_NUMBER, page_number);
        editor.commit();
    }
    
    /**
     * Import text page from text
     *
     * @param text Imported page
     */
    public void importPage(Context context, String text) {
        // No fragment is passed, so no view is refreshed. Building the Page for the fresh slot
        // gives it a new uid and stores it before the text is written.
        int newPageNumber = addPage(null);
        Page page = getPage(newPageNumber);
        // Keeps the new page's uid, headline and background and only replaces its text.
        page.write(page.getUid(), page.getHeadline(), page.getBackground(), text, page.isHiddenInContents());
        setLastOpenedPage(context, newPageNumber);
    }
    
    /**
     * Add page to the last page
     *
     * @param bookFragment to be refreshed
     */
    public int addPage(BookFragment bookFragment) {
        int newPageNumber = getFinalPageNumber(context) + 1;
        // The count is committed before the fragment is refreshed, so the adapter already sees the
        // new page.
        setFinalPageNumber(context, newPageNumber);
        if (bookFragment != null) {
            bookFragment.refreshAdapter(newPageNumber);
            bookFragment.openPage(newPageNumber);
        }
        return newPageNumber;
    }
    
    /**
     * Move position of current page
     *
     * @param from current pageNumber of the page
     * @param to   page the page will be moved to
     */
    public void movePage(int from, int to) {
        movePage(from, to, null);
    }
    
    public void movePage(int from, int to, BookFragment fragment) {
        // Positions past the highest page are refused. The start position is bounded only by the
        // loop conditions in the two helpers.
        if (from == to)
            return;
        
        //If the destination is after the last pageNumber
        if (to > getFinalPageNumber(context))
            return;
        
        // Move page forward
        if (from < to)
            movePageForward(from, to);
            // Move page backward
        else
            movePageBackward(from, to);
        
        // The fragment opens the destination, where the moved page now sits.
        if (fragment != null) {
            fragment.refreshAdapter(to);
            fragment.openPage(to);
        }
    }
    
    
    /**
     * Move a page to another position. Forward
     *
     * @param from current pageNumber of the page
     * @param to   page the page will be moved to
     */
    private void movePageForward(int from, int to) {
        Page pageToBeDeleted = getPage(from);
        // Read up front because getBackground reads storage again. The first loop pass overwrites
        // this slot, so reading it later would return the neighbour's background; the other fields
        // stay in the Page object.
        int background = pageToBeDeleted.getBackground();
        while (from <= to && from <= getFinalPageNumber(context) && from >= 0) {
            if (from != to) {
                // Copies the next slot into this one, so every page between the two positions
                // moves back by one. For from 2 and to 4: slot 2 gets 3, slot 3 gets 4, and slot 4
                // gets the saved page.
                getPage(from).write(getPage(from + 1).getUid(), getPage(from + 1).getHeadline(), getPage(from + 1).getBackground(), getPage(from + 1).getText(), getPage(from + 1).isHiddenInContents());
                from++;
            } else {
                // The saved page goes into the freed target slot, and the loop ends.
                getPage(from).write(pageToBeDeleted.getUid(), pageToBeDeleted.getHeadline(), background, pageToBeDeleted.getText(), pageToBeDeleted.isHiddenInContents());
                break;
            }
        }
    }
    
    /**
     * Move a page to another position. Backward
     *
     * @param from current pageNumber of the page
     * @param to   page the page will be moved to
     */
    private void movePageBackward(int from, int to) {
        Page pageToBeDeleted = getPage(from);
        // Captured before the loop for the same reason as in movePageForward.
        int background = pageToBeDeleted.getBackground();
        while (from >= to && from <= getFinalPageNumber(context) && from >= 0) {
            if (from != to) {
                // Mirror of the forward move. For from 4 and to 2: slot 4 gets 3, slot 3 gets 2,
                // and slot 2 gets the saved page.
                getPage(from).write(getPage(from - 1).getUid(), getPage(from - 1).getHeadline(), getPage(from - 1).getBackground(), getPage(from - 1).getText(), getPage(from - 1).isHiddenInContents());
                from--;
            } else {
                getPage(from).write(pageToBeDeleted.getUid(), pageToBeDeleted.getHeadline(), background, pageToBeDeleted.getText(), pageToBeDeleted.isHiddenInContents());
                break;
            }
        }
    }
    
    /**
     * Shares entire page to anywhere
     *
     * @param activity Current activity
     * @param headline Headline of the page
     * @param number   Current pageNumber with Activity to context
     */
    public static void sharePage(Activity activity, String headline, int number) {
        // Pages without a headline are shared as "BOS_PAGE.html".
        if (headline == null || headline.equals("")) {
            headline = "BOS_PAGE";
        }
        
        String fileName = headline + ".html";
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing is shared on this call. From API 23 the storage
            // permissions are requested with request code 1, and on older versions the method
            // simply returns.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            AppHelper.writeToFile(activity, fileName, new Page(activity, number).getText());
            
            // The file is looked up in the app's files directory under the same name that was just
            // written.
            File _accessFile = new File(activity.getFilesDir().getAbsolutePath(), fileName);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("text/plain");
            // The authority is the package name plus ".provider", so it must match a FileProvider
            // declared for the app. The granted read flag lets the receiving app open the URI.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", _accessFile));
            activity.startActivity(share);
        }
    }
}
