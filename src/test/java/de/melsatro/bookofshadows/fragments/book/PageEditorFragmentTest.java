/*
 * Tests the rich page editor opened from the book. Before each test a single page with headline
 * Moon, flagged hidden in contents, is written and the edit icon is tapped; after each test both
 * editor singletons are cleared. One test feeds the editor's web-callback URL to change the body,
 * then saves and checks storage and the reading view. The other checks that the headline-bar
 * toggle state carries into the next editor and that confirming Back discards edits.
 */
package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.editor.RichWysiwyg;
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
public class PageEditorFragmentTest {

    /**
     * Set in openEditor and used by tap and by both tests.
     */
    private BookActivity activity;

    @After
    public void closeEditors() {
        // Clears the static editor instances after the test as well, so later test classes do not
        // start with them.
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
    }

    @Before
    public void openEditor() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        // Colour -1 and hidden flag true; the first test expects the true flag to survive the
        // save.
        new Page(RuntimeEnvironment.getApplication(), 0).write("u0", "Moon", -1, "<p>old</p>", true);
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        tap(R.id.ivEditPage);
    }

    /**
     * Clicks the view with the given id and then drains the main looper, so posted fragment
     * transactions and UI updates have run before the caller asserts.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editIconOpensPageAndSaveWritesItKeepingHiddenFlag() {
        RichWysiwyg editor = activity.findViewById(R.id.richwysiwygeditor);
        assertEquals("Moon", editor.getHeadlineEditText().getText().toString());
        assertEquals("<p>old</p>", editor.getContent().getHtml());
        assertTrue(editor.isHiddenInContents());

        editor.getHeadlineEditText().setText("Full moon");
        // What the editor's script reports after typing, state string included.
        WebView richEditor = activity.findViewById(R.id.richEditor);
        // Hands the callback URL straight to the WebView's client as if the editor's script had
        // loaded it. The encoded payload is the HTML followed by a re-state suffix, and the stored
        // text below being just <p>new</p> shows that the suffix is dropped on save.
        shadowOf(richEditor).getWebViewClient().shouldOverrideUrlLoading(richEditor,
                "re-callback://" + Uri.encode("<p>new</p>re-state://bold,justifyLeft"));
        tap(R.id.ivSavePage);

        Page page = new Page(activity, 0);
        // The uid u0 and the hidden flag come through unchanged, while the headline and body take
        // the edited values.
        assertEquals("u0 Full moon <p>new</p> true",
                page.getUid() + " " + page.getHeadline() + " " + page.getText() + " " + page.isHiddenInContents());
        WebView shown = activity.findViewById(R.id.webView);
        // The reading WebView's last loaded data ends with the new body, so saving also refreshes
        // the shown page.
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.endsWith("<p>new</p>"));
    }

    @Test
    public void headlineToggleIsKeptAndBackYesDropsEdits() {
        // Collapsing the bar hides llHeadline and swaps the icon to the unfold-more drawable.
        tap(R.id.ivTogglePageTitle);
        assertEquals(View.GONE, activity.findViewById(R.id.llHeadline).getVisibility());
        ImageView toggle = activity.findViewById(R.id.ivTogglePageTitle);
        assertEquals(R.drawable.ic_unfold_more_24px, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        ((RichWysiwyg) activity.findViewById(R.id.richwysiwygeditor)).getHeadlineEditText().setText("Changed");
        tap(R.id.ivBack);
        // Confirms the dialog raised by Back; the stored headline staying Moon shows that the
        // typed "Changed" was not saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Moon", new Page(activity, 0).getHeadline());

        // The next editor keeps the bar hidden until toggled again.
        tap(R.id.ivEditPage);
        // Still GONE in a newly opened editor, so the collapsed state outlives the editor
        // instance.
        assertEquals(View.GONE, activity.findViewById(R.id.llHeadline).getVisibility());
        tap(R.id.ivTogglePageTitle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHeadline).getVisibility());
        toggle = activity.findViewById(R.id.ivTogglePageTitle);
        // Expanding again shows the bar and switches to the unfold-less icon.
        assertEquals(R.drawable.ic_unfold_less_24px, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }
}
