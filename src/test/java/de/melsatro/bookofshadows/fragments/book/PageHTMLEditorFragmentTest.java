/*
 * Tests the raw-HTML editor reached from the rich editor. Switching to HTML first stores the
 * headline typed in the rich editor. The HTML text box is then edited, and both pausing the
 * activity and going Back carry its text into the stored page, and Back also carries it into the
 * rich editor.
 */
package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.editor.RichWysiwyg;
import de.melsatro.bookofshadows.model.editor.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class PageHTMLEditorFragmentTest {

    /**
     * Runs both before and after the test, so editor singletons from other tests neither affect
     * this one nor outlive it.
     */
    @Before
    @After
    public void closeEditors() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
    }

    @Test
    public void htmlIconSavesAndBackShowsRichEditorWithHtmlAndPauseSaves() {
        new Page(RuntimeEnvironment.getApplication(), 0).write("u0", "Moon", -1, "<p>old</p>", false);
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class).setup();
        BookActivity activity = controller.get();
        activity.findViewById(R.id.ivEditPage).performClick();
        ShadowLooper.idleMainLooper();
        ((RichWysiwyg) activity.findViewById(R.id.richwysiwygeditor)).getHeadlineEditText().setText("Full moon");
        activity.findViewById(R.id.ivToHtml).performClick();
        ShadowLooper.idleMainLooper();
        // The headline typed in the rich editor is already stored by the time the HTML view is
        // open.
        assertEquals("Full moon", new Page(activity, 0).getHeadline());

        EditText html = activity.findViewById(R.id.etxtHtml);
        // The box shows the stored body, not the headline.
        assertEquals("<p>old</p>", html.getText().toString());
        html.setText("<h1>raw</h1>");
        // A pause alone writes the box's text to the page; resume brings the activity back to the
        // foreground for the next steps.
        controller.pause().resume();
        assertEquals("<h1>raw</h1>", new Page(activity, 0).getText());

        html.setText("<h2>raw</h2>");
        activity.findViewById(R.id.ivBack).performClick();
        ShadowLooper.idleMainLooper();
        RichWysiwyg editor = activity.findViewById(R.id.richwysiwygeditor);
        // Back hands the raw text to the rich editor and keeps the headline, and the pause that
        // follows writes that text to storage.
        assertEquals("<h2>raw</h2>", editor.getContent().getHtml());
        assertEquals("Full moon", editor.getHeadlineEditText().getText().toString());
        controller.pause();
        assertEquals("<h2>raw</h2>", new Page(activity, 0).getText());
    }
}
