package de.melsatro.bookofshadows.helper;

import static org.junit.Assert.assertEquals;

import de.melsatro.bookofshadows.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AppHelperTest {

    /** The editor's state URLs (re-state://...justify...) leak into saved HTML; cleanHtml drops them. */
    @Test
    public void cleanHtmlDropsEditorStateUrls() {
        // A marker running to the end of the string is dropped together with its comma list.
        assertEquals("<p>Moon</p>", AppHelper.cleanHtml("<p>Moon</p>re-state://bold,justifyCenter,p"));
        assertEquals("<p>Sun</p>", AppHelper.cleanHtml("re-state://italic,justifyRight<p>Sun</p>"));
        // The marker ends at the newline, and the newline is kept.
        assertEquals("<p>a</p>\n<p>b</p>", AppHelper.cleanHtml("<p>a</p>re-state://justifyLeft\n<p>b</p>"));
        // With a space after the scheme the text is left untouched, so only an unbroken marker is
        // removed.
        assertEquals("<p>re-state:// justify</p>", AppHelper.cleanHtml("<p>re-state:// justify</p>"));
    }
}
