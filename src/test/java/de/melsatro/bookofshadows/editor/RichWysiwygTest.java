/*
 * Tests the rich text editor inside BookActivity's page editor: the colour picker for page
 * background, text and text background, the bold toggle, and image insertion. Before each test, a
 * new activity is built with the editor opened and its page marked as loaded. The editor
 * fragments' kept instances are cleared both before and after each test. Editor commands are
 * checked as the last JavaScript the web view evaluated, in the form javascript:RE.command(args);.
 */
package de.melsatro.bookofshadows.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.model.editor.Page;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class RichWysiwygTest {

    /**
     * Set by openEditor before each test, together with richEditor.
     */
    private BookActivity activity;
    private WebView richEditor;

    @After
    public void closeEditors() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
    }

    /**
     * Clears leftovers, opens the book, taps edit and runs posted work, so the editor fragment is
     * in place before its web view is looked up.
     */
    @Before
    public void openEditor() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        activity.findViewById(R.id.ivEditPage).performClick();
        ShadowLooper.idleMainLooper();
        richEditor = activity.findViewById(R.id.richEditor);
        // The editor page has loaded, so commands reach its script.
        shadowOf(richEditor).getWebViewClient().onPageFinished(richEditor, "file:///android_asset/editor.html");
    }

    /**
     * Opens the colours popup, taps the entry with the given view ID, and returns the picker
     * dialog that tap shows.
     */
    private AlertDialog chooseColour(int choice) {
        activity.findViewById(R.id.btnColors).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(choice).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Confirms the picker and lets the posted updates run.
     */
    private static void ok(AlertDialog picker) {
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void colourChoicesReachPageAndText() {
        AlertDialog picker = chooseColour(R.id.txtBackgroundPage);
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // A touch at the centre of the saturation/brightness square gives saturation 0.5 and value
        // 0.5. With the hue at 0, red is 0.5·255 ≈ 0x80, and green and blue are 0.25·255 ≈ 0x40,
        // hence 0xff804040.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                square.getMeasuredWidth() / 2f, square.getMeasuredHeight() / 2f, 0));
        ok(picker);
        // The colour is stored on page 0 and applied to the web view's background.
        assertEquals(0xff804040, new Page(activity, 0).getBackground());
        assertEquals(0xff804040, shadowOf(richEditor).getBackgroundColor());

        // The picker starts from the page background.
        ok(chooseColour(R.id.txtTextColor));
        // Confirmed without a touch, so 0xff804040 is kept. The command carries it as #804040,
        // without alpha.
        assertEquals("javascript:RE.setTextColor('#804040');", shadowOf(richEditor).getLastEvaluatedJavascript());
        ok(chooseColour(R.id.txtBackgroundText));
        assertEquals("javascript:RE.setTextBackgroundColor('#804040');", shadowOf(richEditor).getLastEvaluatedJavascript());
    }

    @Test
    public void boldFollowsTaps() {
        WriteCustomButton bold = activity.findViewById(R.id.btnBold);
        bold.performClick();
        assertEquals("javascript:RE.setBold();", shadowOf(richEditor).getLastEvaluatedJavascript());
        // Each tap flips the button's checked state as well as sending the command.
        assertEquals(true, bold.getCheckedState());
        bold.performClick();
        assertEquals(false, bold.getCheckedState());
    }

    @Test
    public void imageButtonPicksAndInsertsFilePath() {
        // Granted before the tap; the tap is then expected to start a GET_CONTENT picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btnImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // With no backup folder set, the file URI reaches the editor unchanged, and its last path
        // segment, cat.png, is the second argument.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/cat.png")));
        assertEquals("javascript:RE.insertImage('file:///sdcard/DCIM/cat.png', 'cat.png');",
                shadowOf(richEditor).getLastEvaluatedJavascript());
    }
}
