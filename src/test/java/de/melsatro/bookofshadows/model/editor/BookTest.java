/*
 * Checks Book.movePage on five pages that differ in headline, uid, background and text, so pages()
 * shows each page's whole record in order. A move takes a page out and reinserts it at the target
 * index, shifting the pages in between, and the hidden flag goes with the page. A target past the
 * last page, or the page's own index, changes nothing.
 */
package de.melsatro.bookofshadows.model.editor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.melsatro.bookofshadows.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BookTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Book book = new Book(app);

    /** Each page as headline, uid, background and text, e.g. "Au0:0:a". */
    private String pages() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i <= Book.getFinalPageNumber(app); i++) {
            Page page = book.getPage(i);
            s.append(page.getHeadline()).append(page.getUid()).append(':').append(page.getBackground())
                    .append(':').append(page.getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void movePageForwardBackwardAndOutOfRange() {
        // The final page number is the last index, so pages 0 to 4 exist and pages() reads all
        // five.
        Book.setFinalPageNumber(app, 4);
        for (int i = 0; i < 5; i++) {
            book.getPage(i).write("u" + i, "ABCDE".substring(i, i + 1), i, "abcde".substring(i, i + 1), i == 1);
        }
        book.movePage(1, 3);
        assertEquals("Au0:0:a Cu2:2:c Du3:3:d Bu1:1:b Eu4:4:e", pages());
        assertEquals(true, book.getPage(3).isHiddenInContents());

        book.movePage(4, 0);
        assertEquals("Eu4:4:e Au0:0:a Cu2:2:c Du3:3:d Bu1:1:b", pages());

        book.movePage(1, 5);
        book.movePage(2, 2);
        assertEquals("Eu4:4:e Au0:0:a Cu2:2:c Du3:3:d Bu1:1:b", pages());
    }
}
