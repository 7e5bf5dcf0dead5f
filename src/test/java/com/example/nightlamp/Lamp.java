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

import com.example.nightlamp.Data.RxDataList;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.MathUtil;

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

    /** Stops the screens' tickers, clears shared state, grants location and turns Bluetooth on. */
    public static void reset() {
        Variables.Main_Thread = false;
        Variables.User_Thread = false;
        Variables.Bound_Thread = false;
        Variables.Connect_Thread = false;
        Variables.CurrentActivityIsUser = false;
        // The parser thread of an earlier test may still be reading the ring: empty it in place.
        for (int i = 0; i < 20; i++) {
            if (Variables.MyRxDataList.size() <= i) Variables.MyRxDataList.add(new RxDataList());
            Variables.MyRxDataList.get(i).setData("");
        }
        Variables.BoundDeviceData.clear();
        Variables.CanConnectDeviceData.clear();
        Variables.CanConnectDeviceData_Copy.clear();
        Variables.mBleAdapter = null;
        Variables.mLEBleScan = null;
        Variables.mLEBleAdapter = null;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
