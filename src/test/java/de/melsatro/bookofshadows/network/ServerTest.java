/*
 * Runs the app's network calls against a separate users server process. It is started once for the
 * class on port 443 and seeded with two users before any test. Each test opens a fresh
 * BookActivity and counts every finished request on the app's request queue in answered.
 * awaitAnswers then pumps the main looper until that count is reached, since responses are handled
 * there. The tests check three things: a first sync fills the local users table and a repeated one
 * adds nothing, the support mail subject names the signed-in user, and updateUser stores only
 * users the server accepts.
 */
package de.melsatro.bookofshadows.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.Gson;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.app.AppConfig;
import de.melsatro.bookofshadows.app.AppController;
import de.melsatro.bookofshadows.fragments.SupportFragment;
import de.melsatro.bookofshadows.helper.SQLiteHandler;
import de.melsatro.bookofshadows.model.user.User;

import java.io.*;
import java.net.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class ServerTest {
    private static Process usersServer;
    private final AtomicInteger answered = new AtomicInteger();
    private BookActivity activity;
    private SQLiteHandler db;

    @BeforeClass
    public static void startUsersServer() throws Exception {
        // Starts the server as a single-file Java program with the running JVM's java binary,
        // passing the port, keystore path and password. Stderr is merged so the readiness line can
        // be read from one stream.
        usersServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/users-server/UsersServer.java", "443", "target/users-server.p12", "changeit")
                .redirectErrorStream(true).start();
        // Blocks until the first output line, so users are added only once the server listens; any
        // other first line fails the whole class.
        assertEquals("users server listening",
                new BufferedReader(new InputStreamReader(usersServer.getInputStream())).readLine());
        addUser("101", "Ash", 1000);
        addUser("202", "Rowan", 2000);
    }

    @AfterClass
    public static void stopUsersServer() throws Exception {
        usersServer.destroy();
        usersServer.waitFor();
    }

    /**
     * Posts form data with op, gid, time and the Gson JSON of a User built without a context; the
     * server must answer exactly 0.
     */
    private static void addUser(String gid, String witchName, long time) throws Exception {
        URLConnection post = new URL(AppConfig.URL_USERS).openConnection();
        post.setDoOutput(true);
        String data = new Gson().toJson(new User(null, gid, "N", witchName, ""));
        try (OutputStream out = post.getOutputStream()) {
            out.write(("op=add_users&gid=" + gid + "&time=" + time + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals("0", new String(post.getInputStream().readAllBytes(), "UTF-8"));
    }

    private void awaitAnswers(int count) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, then asserts the exact
        // count, so an extra request fails as surely as a missing one.
        for (int i = 0; i < 200 && answered.get() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(count, answered.get());
    }

    @Before
    public void startBook() {
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        db = new SQLiteHandler(activity);
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> answered.incrementAndGet());
    }

    @Test
    public void syncFillsUsersOnceAndSupportMailNamesSignedInUser() throws Exception {
        // With no users loaded yet, the check returns false, shows a loading dialog and sends the
        // one request awaited next.
        assertFalse(Server.checkDatabaseLoaded(activity));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        awaitAnswers(1);
        assertEquals(2, db.getUsers().size());
        assertEquals("Rowan", db.getUser("202").getWitchName());
        long latest = db.getLatestUsersUpdateTime();

        Server.getUsers(activity);
        awaitAnswers(2);
        assertEquals(2, db.getUsers().size());
        // A second fetch leaves both the row count and the latest update time unchanged, so
        // already stored users are not added again.
        assertEquals(latest, db.getLatestUsersUpdateTime());
        assertTrue(Server.checkDatabaseLoaded(activity));
        assertFalse(loading.isShowing());

        User.saveSelfGid(activity, "202");
        activity.setFragment(SupportFragment.newInstance(activity));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.ivSend).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject ends with the witch name and gid of the user saved as self, 202, whose name
        // came from the synced table.
        assertEquals("Book of Shadows support: Rowan@202", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // back leaves support, which drops its kept instance
        activity.onBackPressed();
    }

    @Test
    public void updateStoresOnlyWhatTheServerAccepted() throws Exception {
        Server.getUsers(activity);
        awaitAnswers(1);

        Server.updateUser(activity, new User(activity, "101", "Ann", "Hazel", ""));
        awaitAnswers(2);
        assertEquals("Hazel", db.getUser("101").getWitchName());

        Server.updateUser(activity, new User(activity, "999", "Cid", "Nobody", ""));
        awaitAnswers(3);
        // For an unknown gid, the server's answer leads to no stored row, and the two seeded users
        // remain.
        assertNull(db.getUser("999"));
        assertEquals(2, db.getUsers().size());
    }
}
