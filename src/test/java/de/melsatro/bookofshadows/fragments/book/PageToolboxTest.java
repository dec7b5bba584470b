/*
 * Tests two actions of the page toolbox popup against a one-page book: reading the page aloud
 * through TextToSpeech, and printing it. Each test opens the popup by tapping the toolbox icon and
 * takes its content view from the latest popup window. Before each test the speech helper held by
 * AppHelper is reset, so the first Start creates a new engine.
 */
package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.model.editor.Page;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(AppTestRunner.class)
public class PageToolboxTest {

    /**
     * Robolectric's application context, used to write the page before the activity exists.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BookActivity activity;

    @Before
    public void openBook() {
        PageEditorFragment.clearInstance();
        // Dropping the shared helper makes the first Start create a fresh TextToSpeech, which the
        // test then takes as the last instance.
        AppHelper.setTextToSpeechHelper(null);
        new Page(app, 0).write("uid0", "Blessing", Color.WHITE, "<p>Blessed <b>be</b></p>", false);
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private View toolbox() {
        activity.findViewById(R.id.ivToolboxPage).performClick();
        // Each call clicks the icon again and returns the newest popup's view, so a second call
        // yields a new popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Reading aloud again stops the reading before (Stop shows only while the engine speaks). */
    @Test
    public void readAloudAndAgain() {
        View popup = toolbox();
        assertEquals(View.GONE, popup.findViewById(R.id.viewSpeechStop).getVisibility());
        popup.findViewById(R.id.viewSpeechStart).performClick();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        ShadowLooper.idleMainLooper();
        // The spoken text is the page body with its tags removed: <p>Blessed <b>be</b></p> becomes
        // "Blessed be" after trimming.
        assertEquals("Blessed be", shadowOf(first).getLastSpokenText().trim());

        toolbox().findViewById(R.id.viewSpeechStart).performClick();
        // Starting again from a new popup stops the first engine.
        assertTrue(shadowOf(first).isStopped());
    }

    /** Once the page has loaded. The host has no print service: PrintManager logs that and prints nothing. */
    @Test
    public void printReachesPrintManager() throws Exception {
        toolbox().findViewById(R.id.viewPrint).performClick();
        ShadowLooper.idleMainLooper();
        // No PrintManager log yet, because printing waits for the print WebView to finish loading.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
        // printWebView is private in BookFragment, so reflection is used to reach the WebView kept
        // for printing.
        Field kept = BookFragment.class.getDeclaredField("printWebView");
        kept.setAccessible(true);
        WebView page = (WebView) kept.get(BookFragment.getInstance());
        // Firing the load-finished callback by hand is what passes the page on to PrintManager.
        shadowOf(page).getWebViewClient().onPageFinished(page, ""); // the host loads no page itself
        ShadowLooper.idleMainLooper();
        // The first PrintManager log is the host's missing-feature message, which shows that the
        // print request reached PrintManager.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }
}
