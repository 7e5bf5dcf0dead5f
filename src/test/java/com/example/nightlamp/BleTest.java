/*
 * Runs the app's BLE code under Robolectric, with the test playing the lamp. The real init_ble
 * registers scanning on the shadow adapter, Lamp.advertise plays the lamp's packets, and the
 * shadow advertiser's last data is read back as what the app sent. Results arrive asynchronously,
 * so assertions poll with Lamp.waitFor up to a limit instead of checking once. Static Variables
 * fields carry state between the app and the test, which is why every test runs under the
 * Lamp.Reset rule.
 */
package com.example.nightlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.example.nightlamp.BleUtil.BleOnClickSendAdv;
import com.example.nightlamp.BleUtil.BleUtil;
import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.BoundDeviceList;
import com.example.nightlamp.Data.SqliteUtil;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.MathUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Scanning, parsing, sending and reconnecting, the test playing the lamp. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    /** BLE started as MainActivity starts it. */
    static void startBle() {
        BleUtil.init_ble(Robolectric.buildActivity(Activity.class).get());
    }

    private static Set<ScanCallback> scanCallbacks() {
        // Callbacks registered on the shadow scanner. An empty set means scanning is stopped.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static AdvertiseData lastSent() {
        // The last data set on the app's advertiser. This is null before the first send.
        return shadowOf(Variables.mLEBleAdvertiser).getLastAdvertisingData();
    }

    /**
     * Binds the lamp, starts BLE, makes the lamp current and sets ParseDataState 3, the state the
     * tests use for the current lamp's reports, all before UserActivity is built.
     */
    private UserActivity controlScreen() {
        SqliteUtil.BoundDevice_Add(app, "卧室灯", Lamp.ID);
        startBle();
        BLECode.setCurrentDevice(app, Lamp.ID);
        Variables.ParseDataState = 3;
        return Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    @Test
    public void switchTapIsAdvertisedAndTheLampsReportAcknowledgesAndMovesIt() throws Exception {
        UserActivity user = controlScreen();
        Switch night = user.findViewById(R.id.user_switch_night_lamp);
        night.performClick();
        // The expected frame is 03, the id, 02, 0301 and six zero bytes. With a four-byte id that
        // is 1 + 4 + 1 + 2 + 6 = 14 bytes, read under the 0x4b47 manufacturer key.
        byte[] frame = MathUtil.hexToBytes("03" + Lamp.ID + "02" + "0301" + "000000000000");
        assertTrue("the tap goes out as 03 + id + 02 + 0301, 14 bytes", Lamp.waitFor(() -> lastSent() != null
                && Arrays.equals(frame, lastSent().getManufacturerSpecificData().get(0x4b47)), 3000));

        // The lamp echoes the same payload, which clears the press flag that keeps the app
        // re-sending.
        Lamp.advertise(Lamp.ID, "020301");
        assertTrue("the lamp's echo stops the re-sending",
                Lamp.waitFor(() -> !BleOnClickSendAdv.GetSwitchKeyNightLampPressFlag(), 3000));
        // The switch stays on after the echo.
        assertTrue(night.isChecked());
        // Only the last byte differs from the echo, and the switch turns off in response.
        Lamp.advertise(Lamp.ID, "020300");
        assertTrue("the lamp's report moves the switch", Lamp.waitFor(() -> !night.isChecked(), 3000));
    }

    @Test
    public void lastLampBecomesCurrentWhenItAdvertisesAtStart() throws Exception {
        SqliteUtil.BoundDevice_Add(app, "卧室灯", Lamp.ID);
        // Logging the lamp as the last one used lets it become current just by advertising,
        // without a tap.
        SqliteUtil.LogDevice(app, Lamp.ID);
        startBle();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        TextView state = user.findViewById(R.id.user_tv_device_state);
        Lamp.advertise(Lamp.ID, "");
        // Waits for both the parse state and the header text, because they change on different
        // threads.
        assertTrue(Lamp.waitFor(() -> Variables.ParseDataState == 3 && state.getText().toString().equals("在线"), 5000));
        assertEquals("卧室灯", ((TextView) user.findViewById(R.id.user_tv_device_name)).getText().toString());
        assertEquals("MAC:a1:b2:c3:d4", ((TextView) user.findViewById(R.id.user_tv_device_mac)).getText().toString());
    }

    @Test
    public void scanStopsWhenNoScreenIsStartedAndRestartsOnReturn() throws Exception {
        // Earlier tests in this JVM leave their screens started: count from none.
        Field count = MyApplication.class.getDeclaredField("appCount");
        count.setAccessible(true);
        // Pausing and stopping this one screen should count as leaving the app only when the
        // started-screen count begins at zero.
        count.setInt(null, 0);
        ActivityController<BoundDeviceActivity> screen = Robolectric.buildActivity(BoundDeviceActivity.class).setup();
        BleUtil.init_ble(screen.get());
        assertFalse(scanCallbacks().isEmpty());
        Lamp.advertise(Lamp.ID, ""); // a scan result puts the watchdog's forced rescan ~10 s off
        // With no other screen started, stopping this one must stop the scan.
        screen.pause().stop();
        assertTrue("stopped in the background", scanCallbacks().isEmpty());
        screen.start();
        assertFalse("restarted on return", scanCallbacks().isEmpty());
    }

    @Test
    public void parserDropsForeignShortAndOtherLampsPackets() throws Exception {
        startBle();
        Variables.ParseDataState = 1; // listing new lamps
        byte[] foreign = MathUtil.hexToBytes("020106" + "11ff474b0000000000" + "0a0b0c0d");
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"),
                ScanRecord.parseFromBytes(foreign), -50, System.nanoTime());
        // The foreign packet goes straight to every registered callback. The set is copied so a
        // callback may change the registrations meanwhile.
        for (ScanCallback callback : new ArrayList<>(scanCallbacks())) callback.onScanResult(1, result);
        Lamp.advertise("0a0b0c", ""); // too short to hold an id
        Lamp.advertise(Lamp.ID, "");
        // Only the lamp's own packet adds a row. The foreign packet and the short packet add
        // nothing, which the exact count of 1 checks.
        assertTrue(Lamp.waitFor(() -> Variables.CanConnectDeviceData_Copy.size() > 0, 3000));
        assertEquals(1, Variables.CanConnectDeviceData_Copy.size());
        assertEquals(Lamp.ID, Variables.CanConnectDeviceData_Copy.get(0).getDeviceMacAddres());

        Variables.CurrentDeviceMac = Lamp.ID;
        Variables.CurrentActivityIsUser = true;
        Variables.ParseDataState = 3; // the current lamp's reports
        Lamp.advertise(Lamp.ID, "0203"); // says two bytes, brings one
        Lamp.advertise("0a0b0c0d", "020301"); // another lamp
        // Because this packet is parsed after the others, its flag showing means those were
        // already handled. KeyRefreshNight still being false proves they were dropped.
        Lamp.advertise(Lamp.ID, "020101"); // applied, and parsed after the ones above
        assertTrue(Lamp.waitFor(() -> Variables.KeyRefreshTemp, 3000));
        assertFalse("the short and the other lamp's reports are dropped", Variables.KeyRefreshNight);
    }

    @Test
    public void boundLampGoesOfflineAfterItsTimeOut() throws Exception {
        SqliteUtil.BoundDevice_Add(app, "卧室灯", Lamp.ID);
        startBle();
        Variables.mBleAdapter = null; // idles the 2 s watchdog: the test counts its ticks
        SqliteUtil.BoundDevice_Read(app);
        BoundDeviceList lamp = Variables.BoundDeviceData.get(0);
        Lamp.advertise(Lamp.ID, "");
        assertTrue(Lamp.waitFor(lamp::getDeviceState, 3000));
        // Ten ticks with no current lamp keep it online, and the eleventh takes it offline.
        for (int i = 0; i < 10; i++) BLECode.DeviceStateTimeOutAdd();
        assertTrue("no current lamp: online for 10 ticks", lamp.getDeviceState());
        BLECode.DeviceStateTimeOutAdd();
        assertFalse(lamp.getDeviceState());

        Variables.CurrentDeviceMac = Lamp.ID;
        // Once it is the current lamp, the limit falls to five ticks. The sixth also clears
        // CurrentDeviceState and raises UpdateCurrentDevice.
        Variables.CurrentDeviceState = true;
        Lamp.advertise(Lamp.ID, "");
        assertTrue(Lamp.waitFor(lamp::getDeviceState, 3000));
        for (int i = 0; i < 5; i++) BLECode.DeviceStateTimeOutAdd();
        assertTrue("the current lamp: online for 5 ticks", lamp.getDeviceState());
        BLECode.DeviceStateTimeOutAdd();
        assertFalse(lamp.getDeviceState());
        assertFalse(Variables.CurrentDeviceState);
        assertTrue("the control screen's header is told", Variables.UpdateCurrentDevice);
    }

    @Test
    public void sendsStopAfterTheirCountWithoutEchoAndAskForBluetoothWhenItIsOff() throws Exception {
        startBle();
        Variables.CurrentDeviceMac = Lamp.ID;
        Variables.ParseDataState = 3;
        BleOnClickSendAdv.SetSendSwitchKeyNightLamp(true);
        BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_SwitchKeyNightLamp);
        // An identity set counts distinct data objects. Re-reading the same last data adds
        // nothing, while each newly set object counts once even when its contents are equal.
        Set<AdvertiseData> sends = Collections.newSetFromMap(new IdentityHashMap<>());
        long[] lastNew = {System.currentTimeMillis()};
        // Polls until no new data has appeared for 1.5 s, which is taken as the sends having
        // stopped without any echo.
        boolean stopped = Lamp.waitFor(() -> {
            if (lastSent() != null && sends.add(lastSent())) lastNew[0] = System.currentTimeMillis();
            return !sends.isEmpty() && System.currentTimeMillis() - lastNew[0] > 1500;
        }, 8000);
        System.out.println("Advertised " + sends.size() + " times with no echo");
        assertTrue("the sends stop", stopped);
        // At least 2 sends shows the data was repeated, and at most 16 is the allowed count.
        assertTrue("repeated, at most 16 times", sends.size() >= 2 && sends.size() <= 16);

        // With the adapter off, a new tap must start the system request to enable Bluetooth
        // instead of sending.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_SwitchKeyNightLamp);
        assertTrue("asks to turn Bluetooth on", Lamp.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction());
        }, 3000));
    }

    @Test
    public void scanRegistrationFailureShowsNoticeAndReleasesScanClients() throws Exception {
        UserActivity user = controlScreen();
        // Each registered callback is told that registration failed. The app must then empty the
        // scanner's registrations and show the matching notice.
        for (ScanCallback callback : new ArrayList<>(scanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        assertTrue("scan clients released", scanCallbacks().isEmpty());
        String notice = user.getString(R.string.scan_fail_error_code_2);
        assertTrue(Lamp.waitFor(() -> notice.equals(Lamp.lastToast()), 3000));
    }
}
