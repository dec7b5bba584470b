/*
 * Checks that the witch name dialog keeps only names made of letters. An empty entry and one
 * containing a digit leave the witch name null, while a letters-only entry is stored.
 */
package de.melsatro.bookofshadows.model.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.activities.AuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class UserTest {

    /**
     * Drives the real dialog: the text field is child 0 of the dialog's custom container, the
     * positive button is pressed, and the main looper is run so posted work finishes before the
     * caller checks.
     */
    private static void enterWitchName(Activity activity, User user, String name) {
        User.showWitchnameDialog(activity, user);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void witchNameTakesLettersOnly() {
        Activity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        User user = new User(activity, "4711", "Ann", null, "");
        enterWitchName(activity, user, "");
        enterWitchName(activity, user, "4sh");
        assertEquals(null, user.getWitchName());
        enterWitchName(activity, user, "Ash");
        assertEquals("Ash", user.getWitchName());
    }
}
