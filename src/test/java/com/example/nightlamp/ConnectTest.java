/*
 * Runs the connect screen and the bound-lamp list under Robolectric, with the test playing the
 * lamp. A tapped lamp opens the wait dialog. An answer from the lamp binds it, makes it current
 * and opens UserActivity, while silence ends in the time-out toast with nothing bound. Results
 * arrive asynchronously, so checks poll with Lamp.waitFor.
 */
package com.example.nightlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.nightlamp.Data.SqliteUtil;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.DialogChangeName;
import com.example.nightlamp.Util.DialogWait;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Connecting a new lamp and the bound-lamp list, the test playing the lamp. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    private static View row(ListView list, int position) {
        // Builds the row fresh from the adapter, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row and checks that the wait dialog shows. */
    private static void tap(ListView list) {
        shadowOf(list).performItemClick(0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue("the wait dialog shows", wait instanceof DialogWait && wait.isShowing());
    }

    private static boolean opens(Activity from, Class<?> screen) throws Exception {
        return Lamp.waitFor(() -> {
            // peek leaves the intent in place, so a later check can still see it. This polls for
            // up to 9 s.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        }, 9000);
    }

    /**
     * Lists the advertising lamp under its default name and then taps it. The caller decides
     * whether the lamp answers.
     */
    private ConnectActivity connectScreenListingTheLamp() throws Exception {
        BleTest.startBle();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = connect.findViewById(R.id.lv_can_connect_device);
        Lamp.advertise(Lamp.ID, "");
        assertTrue(Lamp.waitFor(() -> list.getAdapter().getCount() == 1, 3000));
        assertEquals("炫彩夜灯0", text(row(list, 0), R.id.tv_name));
        assertEquals(Lamp.ID, text(row(list, 0), R.id.tv_mac));
        tap(list);
        return connect;
    }

    @Test
    public void tappedLampIsBoundMadeCurrentAndControlled() throws Exception {
        ConnectActivity connect = connectScreenListingTheLamp();
        // A second advertisement during the attempt is the lamp's answer.
        Lamp.advertise(Lamp.ID, "");
        assertTrue("the control screen opens", opens(connect, UserActivity.class));
        assertEquals("炫彩夜灯0", SqliteUtil.BoundDevice_ReadName(app, Lamp.ID));
        assertEquals(Lamp.ID, Variables.CurrentDeviceMac);
        assertEquals(3, Variables.ParseDataState);
    }

    @Test
    public void silentLampTimesOutAndBackOpensTheBoundList() throws Exception {
        ConnectActivity connect = connectScreenListingTheLamp();
        String timeOut = connect.getString(R.string.toast_notify_2);
        assertTrue(Lamp.waitFor(() -> timeOut.equals(Lamp.lastToast()), 9000));
        // After the time-out the wait dialog is closed and the lamp is not bound.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SqliteUtil.BoundDevice_Read_IsRepeat(app, Lamp.ID));
        // The back key on the connect screen leads to the bound list.
        connect.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(opens(connect, BoundDeviceActivity.class));
    }

    @Test
    public void lampAnsweringAsTheAttemptTimesOutIsNotTakenUp() throws Exception {
        ConnectActivity connect = connectScreenListingTheLamp();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 9000;
        // Runs main-looper tasks one at a time, stopping with SendTime at 59, one tick short of
        // the time-out, so the lamp can answer at that exact moment.
        while (Variables.SendTime < 59 && System.currentTimeMillis() < end) {
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
        assertEquals("one tick before the time-out", 59, Variables.SendTime);
        Lamp.advertise(Lamp.ID, "");
        while (!Variables.ConnectState && System.currentTimeMillis() < end) Thread.sleep(5);
        String timeOut = connect.getString(R.string.toast_notify_2);
        assertTrue(Lamp.waitFor(() -> Variables.SendTime == 0, 3000));
        // A condition that never holds makes waitFor simply wait 300 ms. This gives any late work
        // a chance to change the toast or open a screen.
        Lamp.waitFor(() -> false, 300);
        assertEquals(timeOut, Lamp.lastToast());
        assertNull("no screen opens", shadowOf(connect).peekNextStartedActivity());
        // Nothing is bound, not even under an empty id.
        assertFalse(SqliteUtil.BoundDevice_Read_IsRepeat(app, ""));
    }

    @Test
    public void boundListShowsRenamesDeletesAndConnects() throws Exception {
        SqliteUtil.BoundDevice_Add(app, "夜灯A", Lamp.ID);
        SqliteUtil.BoundDevice_Add(app, "夜灯B", "0a0b0c0d");
        BleTest.startBle();
        BoundDeviceActivity bound = Robolectric.buildActivity(BoundDeviceActivity.class).setup().get();
        ListView list = bound.findViewById(R.id.lv_bound_device);
        Lamp.advertise(Lamp.ID, "");
        // Names carry an online or offline suffix. Lamp B never advertises, so it shows offline.
        assertTrue(Lamp.waitFor(() -> text(row(list, 0), R.id.tv_name).equals("夜灯A--在线"), 3000));
        assertEquals("夜灯B--离线", text(row(list, 1), R.id.tv_name));
        // The id is split into byte pairs: 0a0b0c0d becomes MAC:0a:0b:0c:0d.
        assertEquals("MAC:0a:0b:0c:0d", text(row(list, 1), R.id.tv_mac));

        // The first pass renames the lamp. The second enters an empty name, which must leave that
        // rename in place, so one assertion serves both passes.
        for (String name : new String[]{"卧室灯", ""}) {
            row(list, 0).findViewById(R.id.btn_edit_name).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof DialogChangeName && dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(name);
            dialog.findViewById(R.id.dialog_btn_ok).performClick();
            assertFalse(dialog.isShowing());
            assertEquals("an empty name changes nothing", "卧室灯", SqliteUtil.BoundDevice_ReadName(app, Lamp.ID));
        }

        row(list, 1).findViewById(R.id.tv_delete).performClick();
        assertFalse(SqliteUtil.BoundDevice_Read_IsRepeat(app, "0a0b0c0d"));
        // Deleting lamp B leaves a single row, so row 0 is the renamed lamp.
        assertEquals(1, list.getAdapter().getCount());

        tap(list);
        Lamp.advertise(Lamp.ID, "");
        assertTrue("the control screen opens", opens(bound, UserActivity.class));
        assertEquals(Lamp.ID, Variables.CurrentDeviceMac);
        // The current name comes from the rename, not from the original 夜灯A.
        assertEquals("卧室灯", Variables.CurrentDeviceName);
    }
}
