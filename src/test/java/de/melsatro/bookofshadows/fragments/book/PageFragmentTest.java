package de.melsatro.bookofshadows.fragments.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class PageFragmentTest {

    private BookActivity activity;

    /** The WebView of the book's pages that shows the given HTML. */
    private WebView showing(String html) {
        // Searches only the pages the pager has created as child views. Each child must hold a
        // webView that has loaded data, and the first one whose data ends with the given HTML is
        // returned.
        ViewGroup pager = activity.findViewById(R.id.viewPager_page);
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView page = pager.getChildAt(i).findViewById(R.id.webView);
            if (shadowOf(page).getLastLoadDataWithBaseURL().data.endsWith(html)) {
                return page;
            }
        }
        throw new AssertionError("no page shows " + html);
    }

    private void tapLink(WebView page, String url) {
        // the WebView hands every link the user taps to its client first
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        ShadowLooper.idleMainLooper();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.txtPageNumber)).getText().toString();
    }

    @Test
    public void bosLinkOpensThePageWithThatUidAndAnEmptyPageShowsTheExample() throws Exception {
        PageEditorFragment.clearInstance();
        Context app = RuntimeEnvironment.getApplication();
        Book.setFinalPageNumber(app, 2);
        String link = "<a href=\"bos://uid2\">Moon</a>";
        new Page(app, 0).write("uid0", "Index", Color.WHITE, link, false);
        new Page(app, 1).write("uid1", "Empty", Color.WHITE, "", false);
        new Page(app, 2).write("uid2", "Moon", Color.WHITE, "<p>Full moon rite</p>", false);
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // An unknown uid is still handled but leaves the book on Page 1/3.
        tapLink(showing(link), "bos://no-such-uid");
        assertEquals("Page 1/3", label());
        tapLink(showing(link), "bos://uid2");
        // uid2 was written at index 2, hence Page 3/3.
        assertEquals("Page 3/3", label());

        // The page at index 1 was written with an empty body, so some pager child must show the
        // bundled example asset instead; showing throws if none does.
        String example = AppHelper.convertStreamToString(app.getAssets().open(Page.PAGE_EXAMPLE));
        showing(example);
    }
}
