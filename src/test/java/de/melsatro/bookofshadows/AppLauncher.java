/*
 * Drives the app through its launch in a Robolectric test. The test resolves the launcher intent
 * from the package manager, builds the cover activity with it and taps the lock. It then takes the
 * intent that tap recorded, builds BookActivity from it and taps the edit button. After each step
 * the main looper is idled so that posted work runs before screenshot renders the window with
 * PixelCopy and writes a PNG. The order matters, because the book's intent only exists after the
 * click.
 */
package de.melsatro.bookofshadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import de.melsatro.bookofshadows.activities.AuthenticationActivity;
import de.melsatro.bookofshadows.activities.BookActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on the Robolectric host as Android starts it: the launcher intent from the
 * manifest opens the cover, a tap on the open lock opens the book. Each screen is written to
 * target/screens/. Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null when no launcher activity is declared, and the next line then throws
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher intent: " + launch.getComponent().getClassName());

        AuthenticationActivity cover = Robolectric.buildActivity(AuthenticationActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        screenshot(cover, "cover");

        System.out.println("tap: open lock");
        cover.findViewById(R.id.ivLock).performClick();
        // Robolectric only records the intent, so the test builds the next activity from it; the
        // call returns null if the click started none.
        Intent started = shadowOf(cover).getNextStartedActivity();
        System.out.println("started: " + started.getComponent().getClassName());

        BookActivity book = Robolectric.buildActivity(BookActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        screenshot(book, "book");

        System.out.println("tap: edit page");
        book.findViewById(R.id.ivEditPage).performClick();
        ShadowLooper.idleMainLooper();
        screenshot(book, "editor");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup; a view that has not been laid out has width 0,
        // and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // PixelCopy renders the window as the device's hardware renderer does
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        // Idling runs the copy's result delivery on the main looper before the bitmap is saved;
        // the callback ignores the result code.
        ShadowLooper.idleMainLooper();
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality 100 has no effect, since PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + " -> " + file.getPath());
    }
}
