/*
 * Tests the profile screen for two users stored in the local users table. One user has a witch
 * name and an empty photo URL; the other has only a name and a file URL to a red 40x20 PNG. The
 * name shown is the witch name when there is one and the plain name otherwise. The photo is loaded
 * through Picasso and shown as a circle on a square bitmap, and Back returns to the book fragment.
 * Native graphics mode makes the bitmap pixels real, so they can be checked.
 */
package de.melsatro.bookofshadows.fragments.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.helper.SQLiteHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {

    /** Shows the profile of gid through its factory, which puts the gid into the arguments. */
    private static ImageView show(BookActivity activity, String gid, String name) {
        ProfileFragment profile = ProfileFragment.newInstance(gid);
        profile.setBookActivity(activity);
        activity.setFragment(profile);
        // The looper is drained first so the fragment transaction has committed and the name view
        // exists.
        ShadowLooper.idleMainLooper();
        assertEquals(name, ((TextView) activity.findViewById(R.id.txtWitchName)).getText().toString());
        return activity.findViewById(R.id.ivUserImage);
    }

    @Test
    public void showsWitchNameElseNameAndTheAvatarAsCircle() throws Exception {
        // Robolectric creates no provider from the manifest on its own
        Robolectric.setupContentProvider(PicassoProvider.class, "de.melsatro.bookofshadows.com.squareup.picasso");
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        File photo = new File(activity.getFilesDir(), "ann.png");
        // A 40x20 bitmap is not square, so the square result checked below shows the picture was
        // cropped.
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SQLiteHandler db = new SQLiteHandler(activity);
        // Arguments follow id, gid, JSON profile, update time; the empty photoUrl leaves nothing
        // to load.
        db.new_user(1, "1", "{\"gid\":\"1\",\"name\":\"Bea\",\"witchName\":\"Rowan\",\"photoUrl\":\"\"}", 1);
        db.new_user(2, "4711", "{\"gid\":\"4711\",\"name\":\"Ann\",\"photoUrl\":\"" + photo.toURI() + "\"}", 2);

        ImageView cat = show(activity, "1", "Rowan");
        // With no photo URL, the avatar keeps a drawable that is not one of Picasso's.
        assertFalse(cat.getDrawable().getClass().getName().contains("Picasso"));

        ImageView avatar = show(activity, "4711", "Ann");
        // Picasso decodes off the main thread, so the loop sleeps and advances the main looper up
        // to 50 times, about 2.5 s in all, until Picasso's drawable appears.
        for (int i = 0; i < 50 && !avatar.getDrawable().getClass().getName().contains("Picasso"); i++) {
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // A square bitmap with a transparent corner and a red centre shows the image was cropped
        // to a circle.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        activity.findViewById(R.id.ivBack).performClick();
        ShadowLooper.idleMainLooper();
        // Back puts the book fragment into content_frame again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookFragment);
    }
}
