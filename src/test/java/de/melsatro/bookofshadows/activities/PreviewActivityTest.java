/*
 * Opens PreviewActivity with a VIEW intent for an HTML file and follows its two buttons. Add goes
 * through the cover to BookActivity, with each activity built from the intent the previous one
 * started. The file's HTML then ends up as a new second page headed with the imported_page text.
 * Discard finishes the preview, and a file that cannot be read hides the web view and starts the
 * cover instead.
 */
package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.model.editor.Page;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class PreviewActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private PreviewActivity preview(File file) {
        // A file URI with type text/html, as another app would hand it over.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/html");
        return Robolectric.buildActivity(PreviewActivity.class, view).setup().get();
    }

    @Test
    public void addPassesTheFileThroughTheCoverToOneNewPage() throws Exception {
        // Clears the editor fragments' kept instances before the book is built, so earlier tests
        // leave nothing behind.
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        File file = new File(ctx.getCacheDir(), "esbat.html");
        Files.write(file.toPath(), "<p>Esbat</p>".getBytes("UTF-8"));
        PreviewActivity preview = preview(file);
        WebView web = preview.findViewById(R.id.preview_webView);
        // The loaded data ends with a closing style tag, then the file's text plus a newline.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.endsWith("</style><p>Esbat</p>\n"));

        preview.findViewById(R.id.btnAdd).performClick();
        Intent toCover = shadowOf(preview).getNextStartedActivity();
        // Built from the intent the preview started, so whatever it carries about the file reaches
        // the cover.
        AuthenticationActivity cover = Robolectric.buildActivity(AuthenticationActivity.class, toCover).setup().get();
        cover.findViewById(R.id.txtOpen).performClick();
        ActivityController<BookActivity> book = Robolectric.buildActivity(BookActivity.class, shadowOf(cover).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        // The page count is read only after a stop and start cycle of the book.
        book.stop().start();
        ShadowLooper.idleMainLooper();
        assertEquals("Page 2/2", ((TextView) book.get().findViewById(R.id.txtPageNumber)).getText().toString());
        // Index 1 is the second page, the imported one.
        Page imported = new Page(ctx, 1);
        assertEquals(ctx.getString(R.string.imported_page), imported.getHeadline());
        assertEquals("<p>Esbat</p>\n", imported.getText());
    }

    @Test
    public void discardClosesAnUnreadableFileGoesToTheCover() throws Exception {
        // No file is written under this name in this test, so the preview finds it unreadable.
        PreviewActivity preview = preview(new File(ctx.getCacheDir(), "esbat.html"));
        assertEquals(View.GONE, preview.findViewById(R.id.preview_webView).getVisibility());
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        File file = new File(ctx.getCacheDir(), "samhain.html");
        Files.write(file.toPath(), "<p>Samhain</p>".getBytes("UTF-8"));
        preview = preview(file);
        preview.findViewById(R.id.btnDiscard).performClick();
        assertTrue(preview.isFinishing());
    }
}
