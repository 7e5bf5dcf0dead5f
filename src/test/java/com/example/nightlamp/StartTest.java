/*
 * Launches the activity named by the package's launch intent and checks the splash flow: a hint
 * dialog on first launch, BLE starting once its OK button is pressed, a skip button counting down,
 * and then the control screen. Each test gets its activity through launch(), which looks up the
 * launcher class by name, so the tests follow the manifest rather than a fixed class. The
 * Lamp.Reset rule grants location before each test. The second test takes that grant back to show
 * that the countdown holds until the permission answer arrives.
 */
package com.example.nightlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.example.nightlamp.Data.Variables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashSet;
import java.util.Set;

/** The app started from the manifest's launcher activity, as README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    @SuppressWarnings("unchecked")
    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity is declared as launcher, and the
        // assert turns that into a named failure instead of a NullPointerException on the next
        // line.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", intent);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and the hint
        // dialog exist before the test reads them.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void firstLaunchShowsHintThenCountsDownToControlScreen() throws Exception {
        final Activity main = launch();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue("first launch shows the hint", hint != null && hint.isShowing());
        // Pressing OK on the hint starts BLE, and the assert checks both the init flag and that a
        // scanner was obtained.
        hint.findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue("BLE started", Variables.BleInit && Variables.mLEBleScan != null);

        final TextView skip = main.findViewById(R.id.main_btn_turn_to);
        final Set<String> shown = new LinkedHashSet<>();
        // Each poll idles the main looper, records the skip button's text and only peeks at the
        // next started activity. The set keeps each label once, so the 3, 2, 1 labels can be
        // checked after the loop.
        boolean opened = Lamp.waitFor(() -> {
            shown.add(skip.getText().toString());
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(UserActivity.class.getName());
        }, 8000);
        // getNextStartedActivity consumes the intent, which is why it is used only here, after the
        // peek-based wait.
        System.out.println("Skip button showed " + shown + "; next screen: " + shadowOf(main).getNextStartedActivity());
        assertTrue("the control screen opens after the countdown", opened);
        assertTrue(shown.contains("跳过（3）") && shown.contains("跳过（2）") && shown.contains("跳过（1）"));

        // The second launch runs inside the same test, so whatever records the first launch is
        // still in place; an unchanged count of shown dialogs proves no hint appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals("a later launch shows no hint", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void countdownWaitsForTheLocationAnswer() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With both location permissions denied, accepting the hint makes the splash ask for them,
        // and fine location is the first permission requested.
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final Activity main = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Five seconds of idling with a condition that never holds is longer than the three
        // countdown steps, so an unfinished splash afterwards shows that the countdown is waiting.
        Lamp.waitFor(() -> false, 5000);
        assertFalse("the splash stays while the prompt is up", main.isFinishing());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not answer the prompt by itself, so the test grants the permissions and
        // then calls the result callback directly with request code 3 and a granted result.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue("BLE started", Variables.BleInit && Variables.mLEBleScan != null);
        assertTrue("the countdown goes on", Lamp.waitFor(main::isFinishing, 8000));
    }
}
