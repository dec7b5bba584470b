/*
 * Tests the support screen, opened from settings while the user is signed out. It checks the mail
 * handed off when the send icon is tapped: a chooser titled with choose_email wraps an
 * ACTION_SENDTO mailto intent. The subject of that intent marks the sender as signed out, and its
 * body is the typed text. After sending, the input is empty and its hint shows the forwarded
 * message.
 */
package de.melsatro.bookofshadows.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SupportFragmentTest {

    @Test
    public void signedOutMailGoesToChooserAndClearsInput() {
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The support row is reached through settings; after each step the looper is idled so the
        // next view exists.
        activity.openSettings();
        ShadowLooper.idleMainLooper();
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference("KEY_SUPPORT").performClick();
        ShadowLooper.idleMainLooper();

        EditText input = activity.findViewById(R.id.etxtSupportInput);
        input.setText("My page is gone");
        activity.findViewById(R.id.ivSend).performClick();
        // The started intent is the chooser, and the mail intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.choose_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The recipient is read as the scheme-specific part of the mailto URI.
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        // The subject ends in signed out because no sign-in happens in this test.
        assertEquals("Book of Shadows support: signed out", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My page is gone", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending empties the field and swaps its hint, so the typed text cannot be sent twice by
        // accident.
        assertEquals("", input.getText().toString());
        assertEquals(activity.getString(R.string.support_message_forwarded), input.getHint().toString());
        // back leaves support, which drops its kept instance
        activity.onBackPressed();
    }
}
