/*
 * Drives the control screen as if a lamp were present and reads back what the app advertises.
 * open() starts BLE as the app does and can bind the lamp with Lamp.ID and make it current. Tests
 * tap buttons, switches and seek bars, then poll the shadow advertiser's last manufacturer data
 * for the expected frame. Lamp.advertise feeds scan results into the registered callbacks to play
 * the lamp's reports. Static fields in Variables connect the steps: the advertiser set by BLE
 * init, the current device and the parse state. tearDown destroys the activity before the reset
 * rule runs.
 */
package com.example.nightlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.le.AdvertiseData;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.example.nightlamp.BleUtil.BleOnClickSendAdv;
import com.example.nightlamp.BleUtil.BleUtil;
import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.SqliteUtil;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.MathUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The control screen with the lamp Lamp.ID current, played through Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /**
     * The controller is kept so tearDown can pause, stop and destroy the same activity.
     */
    private ActivityController<UserActivity> controller;
    private UserActivity user;

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** BLE started as the app does; with current, the bound lamp is made current (parse state 3). */
    private void open(boolean current) {
        controller = Robolectric.buildActivity(UserActivity.class);
        // BLE is set up against the activity before setup(), so the scanner and advertiser in
        // Variables already exist when the screen is created.
        BleUtil.init_ble(controller.get());
        if (current) {
            // The lamp is stored as bound, made current by its id and the parse state set to 3,
            // all before setup, so the screen reads them when it is created.
            SqliteUtil.BoundDevice_Add(RuntimeEnvironment.getApplication(), "炫彩夜灯1", Lamp.ID);
            BLECode.setCurrentDevice(RuntimeEnvironment.getApplication(), Lamp.ID);
            Variables.ParseDataState = 3;
        }
        user = controller.setup().get();
    }

    private String lastSent() {
        // The frame is read from manufacturer-specific data under key 0x4b47. Before any
        // advertisement this gives an empty string, which matches no frame.
        AdvertiseData data = shadowOf(Variables.mLEBleAdvertiser).getLastAdvertisingData();
        return data == null ? "" : MathUtil.bytesToHexFun1(data.getManufacturerSpecificData().get(0x4b47));
    }

    /** The app's frame for a payload (length byte, command, data): 03 + id + payload, padded to 14 bytes. */
    private static String frame(String payload) {
        // Example: frame("0406ff0000") is 03, a1b2c3d4 and 0406ff0000, which makes 20 hex
        // characters, and four 00 pairs bring it to 28.
        StringBuilder s = new StringBuilder("03" + Lamp.ID + payload);
        while (s.length() < 28) s.append("00");
        return s.toString();
    }

    private void click(int id) {
        user.findViewById(id).performClick();
    }

    private void assertSent(String payload) throws Exception {
        // This polls instead of reading once, since the frame may go out after the click returns.
        // Only the last frame counts, so a match that a newer send replaces is missed.
        assertTrue("sent " + payload + ", last " + lastSent(), Lamp.waitFor(() -> lastSent().equals(frame(payload)), 3000));
    }

    /** Navigation clicks are debounced for 500 ms (WriteLog.isFastClick): wait that out first. */
    private void clickLater(int id) throws Exception {
        Lamp.waitFor(() -> false, 600);
        click(id);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is dispatched, and the tests below show that it alone makes the picker
        // send.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /** A touch at the wheel's left edge: hue 180, full saturation, i.e. cyan 00ffff. */
    private static void pickCyan(Dialog dialog) {
        View picker = dialog.findViewById(R.id.dialog_color_picker_view);
        // r is half the smaller side, and at least 1, so a view not yet laid out with size 0 still
        // gets a point left of its centre.
        float r = Math.max(1f, Math.min(picker.getWidth(), picker.getHeight()) / 2f);
        touch(picker, picker.getWidth() / 2f - r, picker.getHeight() / 2f);
    }

    @Test
    public void presetColoursGoToTheirLights() throws Exception {
        open(true);
        assertEquals("炫彩夜灯1", ((TextView) user.findViewById(R.id.user_tv_device_name)).getText().toString());
        assertEquals("MAC:a1:b2:c3:d4", ((TextView) user.findViewById(R.id.user_tv_device_mac)).getText().toString());
        assertEquals("在线", ((TextView) user.findViewById(R.id.user_tv_device_state)).getText().toString());

        // The two presets differ in the command byte (06, then 05), with the colour in the last
        // three bytes.
        click(R.id.user_btn_1_2);
        assertSent("0406ff0000");
        click(R.id.user_lin_3_4);
        assertSent("04050000ff");
    }

    @Test
    public void moreColoursPickerSendsToTheChannelThatOpenedIt() throws Exception {
        open(true);
        // clickLater waits out the debounce left by open(). The dialog read next is the latest one
        // Robolectric saw shown.
        clickLater(R.id.user_tv_more_color_1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the colour dialog opens", dialog.isShowing());
        pickCyan(dialog);
        assertSent("040600ffff");
        dialog.findViewById(R.id.dialog_color_btn_back).performClick();
        assertFalse("back closes the dialog", dialog.isShowing());

        // This click comes straight after the back click, within 500 ms, so it is refused with the
        // click_busy toast and the dialog stays closed.
        click(R.id.user_tv_more_color_3);
        assertFalse("a click within 500 ms is refused", dialog.isShowing());
        assertEquals(user.getString(R.string.click_busy), Lamp.lastToast());

        clickLater(R.id.user_tv_more_color_3);
        assertTrue(dialog.isShowing());
        pickCyan(dialog);
        // The same cyan touch now goes out with command 05, the command the preset for this light
        // used.
        assertSent("040500ffff");
    }

    @Test
    public void timerStepsBySlotsWithinBoundsAndTheLampsEchoIsConfirmed() throws Exception {
        open(true);
        SeekBar timer = user.findViewById(R.id.user_seekbar_time_1);
        // From the start, subtract keeps the bar at 0 yet still sends 03040000, so the lower bound
        // is held, not skipped.
        click(R.id.user_btn_night_lamp_subtract);
        assertEquals(0, timer.getProgress());
        assertSent("03040000");
        click(R.id.user_btn_night_lamp_add);
        assertEquals(1, timer.getProgress());
        assertSent("0304001e");
        // Forcing the bar to its maximum and pressing add leaves it at 24 and sends 03040c00. One
        // step down then sends 03040b1e, so steps pass through 30-minute values (1e).
        timer.setProgress(timer.getMax());
        click(R.id.user_btn_night_lamp_add);
        assertEquals(24, timer.getProgress());
        assertSent("03040c00");
        click(R.id.user_btn_night_lamp_subtract);
        assertSent("03040b1e");
        click(R.id.user_btn_temp_add);
        assertSent("0302001e");
        // A touch on a bar that ends without a move sends the position the bar shows.
        shadowOf(timer).getOnSeekBarChangeListener().onStopTrackingTouch(timer);
        assertSent("03040b1e");
        SeekBar temp = user.findViewById(R.id.user_seekbar_time_2);
        shadowOf(temp).getOnSeekBarChangeListener().onStopTrackingTouch(temp);
        assertSent("0302001e");

        String done = user.getString(R.string.toast_notify_3);
        // The lamp keeps advertising its state: another time is not confirmed, the one sent is.
        Lamp.waitFor(() -> {
            Lamp.advertise(Lamp.ID, "03040500");
            return false;
        }, 1000);
        // A second of 03040500 echoes differs from the last time sent (03040b1e), so no toast
        // starting with toast_notify_3 may appear. String.valueOf turns a missing toast into
        // "null".
        assertFalse(String.valueOf(Lamp.lastToast()).startsWith(done));
        // One more step down from 03040b1e is expected to send 03040b00, the value the lamp then
        // echoes, and that echo brings the toast ending 11时0分.
        click(R.id.user_btn_night_lamp_subtract);
        assertTrue(Lamp.waitFor(() -> {
            Lamp.advertise(Lamp.ID, "03040b00");
            return String.valueOf(Lamp.lastToast()).startsWith(done);
        }, 3000));
        assertEquals(done + "11时0分", Lamp.lastToast());
    }

    @Test
    public void brightnessDragSendsTheColourAtThatBrightness() throws Exception {
        open(true);
        SeekBar light = user.findViewById(R.id.user_seekbar_light_1);
        click(R.id.user_btn_1_2);
        assertSent("0406ff0000");
        light.setProgress(70); // not the user's: nothing goes out
        Lamp.waitFor(() -> false, 400);
        assertEquals(frame("0406ff0000"), lastSent());
        // Calling the listener with fromUser true plays a user drag to 40. Red goes from ff to 66,
        // which matches 255 × 40 / 100 = 102, while the command stays 06.
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 40, true);
        assertSent("0406660000");
    }

    @Test
    public void lampReportsMoveSwitchesAndSeekbars() throws Exception {
        open(true);
        Switch main = user.findViewById(R.id.user_switch_temp);
        Switch night = user.findViewById(R.id.user_switch_night_lamp);
        SeekBar light1 = user.findViewById(R.id.user_seekbar_light_1);
        SeekBar light3 = user.findViewById(R.id.user_seekbar_light_3);
        SeekBar time1 = user.findViewById(R.id.user_seekbar_time_1);
        SeekBar time2 = user.findViewById(R.id.user_seekbar_time_2);
        assertTrue(Lamp.waitFor(() -> {
            // The reports are replayed on every poll until the screen shows them. 0xcc is 204, 80
            // % of 255, for both light bars; 0200 and 011e give timer positions 4 and 3, two slots
            // per whole unit plus one for 1e.
            for (String report : new String[]{"020101", "04060000cc", "04050000cc", "03040200", "0302011e"}) {
                Lamp.advertise(Lamp.ID, report);
            }
            return main.isChecked() && night.isChecked() && light1.getProgress() == 80
                    && light3.getProgress() == 80 && time1.getProgress() == 4 && time2.getProgress() == 3;
        }, 5000));

        // A switch the user just tapped is not undone by the lamp's older state; its own state ends the send.
        main.performClick();
        // The switch flips at once, before the lamp answers, and 020100 is the frame sent for off.
        assertFalse(main.isChecked());
        assertSent("020100");
        // A second of older on-reports must not turn the switch back on.
        Lamp.waitFor(() -> {
            Lamp.advertise(Lamp.ID, "020101");
            return false;
        }, 1000);
        assertFalse(main.isChecked());
        // Only once the lamp reports off does the pending press flag clear, which ends the send.
        assertTrue(Lamp.waitFor(() -> {
            Lamp.advertise(Lamp.ID, "020100");
            return !BleOnClickSendAdv.GetSwitchKeyTempPressFlag();
        }, 3000));
    }

    @Test
    public void withNoCurrentLampNothingIsSent() throws Exception {
        open(false);
        // Without a bound, current lamp the parse state is not 3 and the screen shows 未连接.
        assertNotEquals(3, Variables.ParseDataState);
        assertEquals("未连接", ((TextView) user.findViewById(R.id.user_tv_device_state)).getText().toString());
        // Counting advertisement requests, rather than comparing the last frame, catches any send
        // at all, even one identical to an earlier frame.
        int before = shadowOf(Variables.mLEBleAdvertiser).getAdvertisementRequestCount();
        SeekBar light = user.findViewById(R.id.user_seekbar_light_1);
        click(R.id.user_btn_1_2);
        click(R.id.user_btn_3_1);
        click(R.id.user_btn_night_lamp_add);
        click(R.id.user_switch_night_lamp);
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 40, true);
        // 600 ms covers the click debounce and any send that would go out after the click.
        Lamp.waitFor(() -> false, 600);
        assertEquals(before, shadowOf(Variables.mLEBleAdvertiser).getAdvertisementRequestCount());
        // The add button did not move the timer bar either.
        assertEquals(0, ((SeekBar) user.findViewById(R.id.user_seekbar_time_1)).getProgress());
    }
}
