package com.example.nightlamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nightlamp.BleUtil.BleOnClickSendAdv;
import com.example.nightlamp.Data.RxDataList;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.MathUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Test support: resets the static state earlier tests left behind and plays the lamp through
 * Robolectric's Bluetooth.
 */
public final class Lamp {
    public static final String ID = "a1b2c3d4";

    private Lamp() {
    }

    /** Resets before and after each test: {@code @Rule public final Lamp.Reset reset = new Lamp.Reset();} */
    public static class Reset extends ExternalResource {
        @Override
        protected void before() {
            reset();
        }

        @Override
        protected void after() {
            reset();
        }
    }

    /** Stops the screens' tickers, clears shared state, grants location and turns Bluetooth on. */
    public static void reset() {
        // Once started, the parser thread keeps reading the 20-slot ring in step with the scan
        // callback: let it empty the ring rather than clearing slots under it.
        long end = System.currentTimeMillis() + 1000;
        while (Variables.ThreadInit && ringHoldsData() && System.currentTimeMillis() < end) {
            pause(10);
        }
        boolean splashTicking = Variables.Main_Thread;
        Variables.Main_Thread = false;
        Variables.User_Thread = false;
        Variables.Bound_Thread = false;
        Variables.Connect_Thread = false;
        // A screen's ticker posts once more after its flag clears (the splash's after a second, the
        // others' after 100 ms): let that tick land in this test.
        pause(splashTicking ? 1100 : 150);
        Variables.CurrentActivityIsUser = false;
        for (int i = Variables.MyRxDataList.size(); i < 20; i++) {
            RxDataList slot = new RxDataList();
            slot.setData("");
            Variables.MyRxDataList.add(slot);
        }
        Variables.BoundDeviceData.clear();
        Variables.CanConnectDeviceData.clear();
        Variables.CanConnectDeviceData_Copy.clear();
        Variables.mBleAdapter = null;
        Variables.mLEBleScan = null;
        Variables.mLEBleAdvertiser = null;
        Variables.CurrentDeviceName = "";
        Variables.CurrentDeviceMac = "";
        Variables.CurrentDeviceState = false;
        Variables.UpdateCurrentDevice = false;
        Variables.ConnectState = false;
        Variables.ParseDataState = 0;
        Variables.SendTime = 0;
        Variables.KeyRefreshNight = false;
        Variables.KeyRefreshTemp = false;
        Variables.ListenState = false;
        Variables.ListenLightNight = false;
        Variables.ListenLightBreathe = false;
        Variables.Notify = 0;
        for (int code = 1; code <= 6; code++) BleOnClickSendAdv.SendAdvSuccessful(code); // a pending send
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean ringHoldsData() {
        for (int i = 0; i < Math.min(20, Variables.MyRxDataList.size()); i++) {
            String data = Variables.MyRxDataList.get(i).getData();
            if (data != null && !data.isEmpty()) return true;
        }
        return false;
    }

    /** The lamp with this id advertises: 020104, nine more bytes, the id, then the payload. */
    public static void advertise(String id, String payload) {
        byte[] bytes = MathUtil.hexToBytes("020104" + "11ff474b0000000000" + id + payload);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(bytes), -50, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // A lamp advertises every few tens of ms; faster, the scan callback laps the parser thread
        // in the 20-slot ring.
        pause(20);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The text of ToastUtil's latest toast (it shows a TextView of its own). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }
}
