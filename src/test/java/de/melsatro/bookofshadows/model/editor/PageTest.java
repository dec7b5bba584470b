/*
 * Checks how Page reads its uid and text from shared preferences under the uid_N and page_N keys.
 * A page stored in the old JSON node format is turned on load into text that no longer starts with
 * a brace but keeps its content, and that text replaces the stored value. Text that only happens
 * to contain the JSON opening is returned unchanged.
 */
package de.melsatro.bookofshadows.model.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import de.melsatro.bookofshadows.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PageTest {

    @Test
    public void legacyJsonPageIsReadAsHtmlAndStoredBack() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("de.melsatro.", Context.MODE_PRIVATE);
        String legacy = "{\"nodes\":[{\"type\":\"INPUT\",\"content\":[\"Old spell\"],\"contentStyles\":[]}]}";
        String html = "<p>{\"nodes\": is only text here</p>";
        prefs.edit().putString("uid_0", "u0").putString("page_0", legacy)
                .putString("uid_1", "u1").putString("page_1", html).commit();

        Page page = new Page(app, 0);
        assertTrue(page.getText(), !page.getText().startsWith("{") && page.getText().contains("Old spell"));
        assertEquals(page.getText(), prefs.getString("page_0", null));
        assertEquals("u0", page.getUid());

        assertEquals(html, new Page(app, 1).getText());
    }

    @Test
    public void newBackgroundSurvivesASaveOfThePage() {
        Context app = RuntimeEnvironment.getApplication();
        Page page = new Page(app, 0);
        // A fresh Page for index 0 reads the background back, so save must store it along with the
        // rest of the page.
        page.setBackground(Color.RED);
        page.save();
        assertEquals(Color.RED, new Page(app, 0).getBackground());
    }
}
