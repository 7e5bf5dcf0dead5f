/*
 * Opens the control screen, taps its privacy button and follows the started intent into the
 * privacy page. It checks that the page shows the privacy_text string and that its back button
 * starts the control screen again. At each hop the activity being left must be finishing.
 */
package com.example.nightlamp.Store.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.example.nightlamp.Lamp;
import com.example.nightlamp.R;
import com.example.nightlamp.UserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The privacy page, opened from the control screen; back returns to it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    @Test
    public void privacyButtonOpensPageAndBackReturns() throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        Thread.sleep(550); // WriteLog.isFastClick refuses a tap within 500 ms of any earlier one
        user.findViewById(R.id.user_btn_privacy).performClick();
        Intent next = shadowOf(user).getNextStartedActivity();
        assertEquals(StoreMyPrivacy.class.getName(), next.getComponent().getClassName());
        assertTrue(user.isFinishing());

        // The page is built from the captured intent, so it receives exactly what the control
        // screen sent.
        StoreMyPrivacy privacy = Robolectric.buildActivity(StoreMyPrivacy.class, next).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the
        // string, ignoring case, so an empty result means the text is nowhere in the window.
        privacy.getWindow().getDecorView().findViewsWithText(found,
                privacy.getString(R.string.privacy_text), View.FIND_VIEWS_WITH_TEXT);
        assertFalse("the page shows its text", found.isEmpty());

        privacy.findViewById(R.id.store_privacy_back).performClick();
        assertEquals(UserActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
    }
}
