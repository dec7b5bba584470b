/*
 * Tests the sign-in fragment inside the book activity. Its button starts the platform's
 * SignInHubActivity, and the result sent back decides what User stores as the user's own gid. A
 * cancelled result leaves User.unknownID stored, and an accepted account stores its id.
 */
package de.melsatro.bookofshadows.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.model.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SignInFragmentTest {

    /**
     * Taps the sign-in button and returns the intent it started, failing unless that intent
     * targets SignInHubActivity; the test answers this intent with receiveResult.
     */
    private static Intent tapSignIn(BookActivity activity) {
        activity.findViewById(R.id.btnSingIn_SignInActicity).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        return signIn;
    }

    @Test
    public void signInResultStoresTheGidCancelStoresNothing() throws Exception {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // What the cover's sign-in dialog runs first; it starts a sign-in of its own.
        User.signin(activity);
        // Takes the intent User.signin started, so the next getNextStartedActivity returns the
        // fragment's own intent.
        shadowOf(activity).getNextStartedActivity();
        // commitNow attaches the fragment synchronously, so its button can be found without idling
        // the looper.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, SignInFragment.newInstance(activity)).commitNow();

        // A cancelled result with no data leaves the stored gid at User.unknownID.
        shadowOf(activity).receiveResult(tapSignIn(activity), Activity.RESULT_CANCELED, null);
        assertEquals(User.unknownID, User.loadSelfGid(activity));

        // The account the sign-in screen hands back, here one without a profile photo.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"4711\",\"displayName\":\"Ann\","
                + "\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // Sent back under the googleSignInAccount extra, this account makes 4711 the stored gid
        // and Ann the user's name.
        Intent result = new Intent().putExtra("googleSignInAccount", account);
        shadowOf(activity).receiveResult(tapSignIn(activity), Activity.RESULT_OK, result);
        assertEquals("4711", User.loadSelfGid(activity));
        // onLoginResult runs again on the same intent here, only to read the account's name.
        assertEquals("Ann", User.onLoginResult(activity, result).getName());
    }
}
