package de.melsatro.bookofshadows.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import de.melsatro.bookofshadows.AppTestRunner;
import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AuthenticationActivityTest {

    @Test
    public void openLockWaitsForTapThenOpensBook() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.txtOpen).performClick();
        assertEquals(BookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipCoverOpensBookAtOnce() {
        Settings.setSkipCover(RuntimeEnvironment.getApplication(), true);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertEquals(BookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
