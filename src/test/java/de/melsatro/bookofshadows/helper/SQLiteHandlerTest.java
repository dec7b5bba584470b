/*
 * Tests the users table. Rows are keyed by gid and carry a JSON profile and an update time. The
 * handler reports the newest time across all rows, and 0 when the table is empty.
 */
package de.melsatro.bookofshadows.helper;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import de.melsatro.bookofshadows.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SQLiteHandlerTest {

    /**
     * Builds a minimal profile JSON: json("a", "Ash") gives
     * {"gid":"a","name":"N","witchName":"Ash"}.
     */
    private static String json(String gid, String witchName) {
        return "{\"gid\":\"" + gid + "\",\"name\":\"N\",\"witchName\":\"" + witchName + "\"}";
    }

    @Test
    public void usersTableKeysByGidAndKnowsItsNewestTime() {
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getLatestUsersUpdateTime());
        db.new_user(1, "a", json("a", "Ash"), 5000);
        db.new_user(2, "b", json("b", "Elm"), 3000);
        // The newest time is the largest one, 5000, not the one inserted last (3000).
        assertEquals(5000, db.getLatestUsersUpdateTime());
        SQLiteDatabase database = db.getReadableDatabase();
        assertTrue(db.doesUserExist("b"));
        // The database obtained just before is closed once doesUserExist has found a user.
        assertFalse("closed after a found user", database.isOpen());
        assertFalse(db.doesUserExist("c"));

        // The update replaces row b's profile and time; the count stays 2, row a is untouched, and
        // 9000 becomes the newest time.
        db.update_user(2, "b", json("b", "Oak"), 9000);
        assertEquals(2, db.getUsers().size());
        assertEquals("Oak", db.getUser("b").getWitchName());
        assertEquals("Ash", db.getUser("a").getWitchName());
        assertEquals(9000, db.getLatestUsersUpdateTime());
        // A gid containing quotes is matched as a plain value and finds no user.
        assertNull(db.getUser("b' OR '1'='1"));
    }
}
