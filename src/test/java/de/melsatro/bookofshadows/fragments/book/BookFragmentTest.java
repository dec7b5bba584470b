/*
 * Tests the book pager's toolbox and navigation on a three-page book headlined A, B and C. The
 * helpers open a toolbox entry and return its dialog, reach the dialog's custom view, press a
 * dialog button with the looper idled, and read the stored headlines back in page order. The tests
 * cover moving a page with the seek bar in the move dialog, retracing visited pages with back
 * until the activity finishes, and sharing a page as a file once storage permission has been
 * granted.
 */
package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class BookFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private BookActivity activity;

    @Before
    public void openBookOfThreePages() {
        PageEditorFragment.clearInstance();
        // Final page 2 means three pages, 0 to 2; each page's text is its headline wrapped in a
        // paragraph.
        Book.setFinalPageNumber(app, 2);
        for (int i = 0; i < 3; i++) {
            // substring(i, i + 1) takes the i-th letter, so page 0 is A, page 1 is B and page 2 is
            // C.
            String headline = "ABC".substring(i, i + 1);
            new Page(app, i).write("uid" + i, headline, Color.WHITE, "<p>" + headline + "</p>", false);
        }
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Taps an entry of the book toolbox and returns the dialog it opens with its custom view. */
    private AlertDialog toolbox(int entry) {
        // A click on the toolbox icon opens a popup, and the entry is clicked inside that popup's
        // content view.
        activity.findViewById(R.id.ivToolboxBook).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View custom(AlertDialog dialog) {
        // customPanel is the AlertDialog frame that holds the view given to setView; its first
        // child is that view.
        return ((ViewGroup) dialog.findViewById(R.id.customPanel)).getChildAt(0);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads from a new Book, so the result reflects what was saved and not what the pager shows;
     * before any move it is ABC.
     */
    private String headlines() {
        Book book = new Book(app);
        return book.getPage(0).getHeadline() + book.getPage(1).getHeadline() + book.getPage(2).getHeadline();
    }

    @Test
    public void movePageWithTheSeekBar() {
        // Cancelling the move dialog keeps the order ABC.
        press(toolbox(R.id.viewPageMove), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ABC", headlines());

        AlertDialog dialog = toolbox(R.id.viewPageMove);
        ViewGroup view = (ViewGroup) custom(dialog);
        ((SeekBar) view.getChildAt(1)).setProgress(2);
        assertEquals("C", ((TextView) view.getChildAt(0)).getText().toString());
        assertEquals("Page 3", ((TextView) view.getChildAt(2)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The page being shown, A, moves to the end and the others shift up, so ABC becomes BCA,
        // and the view follows it to page 3 of 3.
        assertEquals("BCA", headlines());
        assertEquals("Page 3/3", ((TextView) activity.findViewById(R.id.txtPageNumber)).getText().toString());
    }

    @Test
    public void backReturnsToThePreviousPageThenCloses() {
        SeekBar pages = activity.findViewById(R.id.sbPageSelect);
        // Each drag ends with onStopTrackingTouch, so pages 2 and 3 are both visited and back can
        // retrace them.
        for (int page = 1; page <= 2; page++) {
            shadowOf(pages).getOnSeekBarChangeListener().onProgressChanged(pages, page, true);
            shadowOf(pages).getOnSeekBarChangeListener().onStopTrackingTouch(pages);
        }
        TextView label = activity.findViewById(R.id.txtPageNumber);
        // Back steps from page 3 to page 2 and then to page 1; a third back with no history left
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("Page 2/3", label.getText().toString());
        activity.onBackPressed();
        assertEquals("Page 1/3", label.getText().toString());
        activity.onBackPressed();
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void sharePageAsFileOnceStorageIsGranted() throws Exception {
        AlertDialog dialog = toolbox(R.id.viewPageExport);
        ((EditText) custom(dialog)).setText("Spells");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Without storage permission, confirming only requests READ_EXTERNAL_STORAGE and shares
        // nothing.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the permission is granted, the same dialog goes straight to sharing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dialog = toolbox(R.id.viewPageExport); // no name this time
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // With no name given, the file is BOS_PAGE.html, served by the app's content provider
        // under files/.
        assertEquals("content://de.melsatro.bookofshadows.provider/files/BOS_PAGE.html", uri.toString());
        // The shared file holds page 0's text followed by a newline, the same form the import test
        // expects.
        assertEquals("<p>A</p>\n", AppHelper.convertStreamToString(app.getContentResolver().openInputStream(uri)));
    }
}
