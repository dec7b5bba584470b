/*
 * Exercises BookActivity's page handling: a new book shows one page, and the toolbox popup's
 * new-page entry adds another. It also checks that the open page and unsaved editor text survive a
 * rotation and a full recreate. Qualifier-driven configuration changes and recreate() play the
 * part of turning the phone and switching night mode. The main looper is idled after each step so
 * that posted work has run before anything is checked. The last two tests clear the page editor's
 * kept instance so that their typed text does not reach other tests.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.editor.RichWysiwyg;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class BookActivityTest {

    @Test
    public void newBookShowsFirstPageAndNewPageFromToolboxAddsOne() {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView label = activity.findViewById(R.id.txtPageNumber);
        // The label reads "Page current/total", counting from 1.
        assertEquals("Page 1/1", label.getText().toString());

        activity.findViewById(R.id.ivToolboxBook).performClick();
        // The toolbox opens a PopupWindow, read back from the application shadow as the latest one
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.viewPageNew).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Page 2/2", label.getText().toString());
    }

    @Test
    public void turningThePhoneKeepsTheOpenPageAndTheEditorText() {
        // The controller is kept so the same activity can be turned and read back after each
        // change.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class).setup();
        BookActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.ivToolboxBook).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.viewPageNew).performClick();
        ShadowLooper.idleMainLooper();

        // After each turn, views are looked up anew through controller.get(), because the activity
        // may have been rebuilt.
        turn(controller, "+land");
        TextView label = controller.get().findViewById(R.id.txtPageNumber);
        assertEquals("Page 2/2", label.getText().toString());

        controller.get().findViewById(R.id.ivEditPage).performClick();
        ShadowLooper.idleMainLooper();
        EditText headline = controller.get().findViewById(R.id.etxtHeadline);
        // Typed but not saved; the text must still be there after turning back to portrait.
        headline.setText("Unsaved");
        turn(controller, "+port");
        headline = controller.get().findViewById(R.id.etxtHeadline);
        assertEquals("Unsaved", headline.getText().toString());
        PageEditorFragment.clearInstance();
    }

    /** As when the night mode changes: the activity is built anew from its saved state. */
    @Test
    public void recreatedActivityShowsTheBookAndKeepsTheTypedHtml() {
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class).setup();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The recreated activity still shows its only page.
        assertEquals("Page 1/1", ((TextView) controller.get().findViewById(R.id.txtPageNumber)).getText().toString());

        controller.get().findViewById(R.id.ivEditPage).performClick();
        ShadowLooper.idleMainLooper();
        // Switches to the HTML editor and types there; the next recreate must bring the typed HTML
        // back into the field.
        controller.get().findViewById(R.id.ivToHtml).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) controller.get().findViewById(R.id.etxtHtml)).setText("<p>typed</p>");
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("<p>typed</p>", ((EditText) controller.get().findViewById(R.id.etxtHtml)).getText().toString());
        // Back leaves the HTML editor, and the rich editor's content then holds the same HTML.
        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        RichWysiwyg editor = controller.get().findViewById(R.id.richwysiwygeditor);
        assertEquals("<p>typed</p>", editor.getContent().getHtml());
        PageEditorFragment.clearInstance();
    }

    /**
     * Applies resource qualifiers such as +land or +port, delivers the resulting configuration to
     * the activity, and runs the posted work.
     */
    private static void turn(ActivityController<BookActivity> controller, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
    }
}
