/*
 * Turns Bluetooth on, fetches the LE scanner and advertiser into shared Variables fields, and
 * starts, restarts and stops scanning with BleAlalysis.leScanCallBack as its callback. init_ble
 * must run first, because it stores the context OpenBle needs and the adapter that every check
 * reads. The scanner and advertiser are fetched lazily. As a result, a scan restart made after
 * Bluetooth comes on still picks them up even if init_ble ran while Bluetooth was off.
 */
package com.example.nightlamp.BleUtil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.Variables;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

//蓝牙开关、扫描与广播的入口
public class BleUtil {
    /**
     * Set by init_ble to the application context. OpenBle returns without asking while this is
     * still null.
     */
    private static Context appContext;

    //关闭Android P调用非SDK接口时的警告弹窗，没有该弹窗的系统上什么也不做
    public static void closeAndroidPDialog() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            Field shown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            // Passing null to invoke calls the static currentActivityThread, and the flag is set
            // on the object it returns. Any failure lands in the empty catch below, including a
            // missing class, method or field.
            shown.setBoolean(current.invoke(null), true);
        } catch (Throwable ignored) {
        }
    }

    //定位权限通过后初始化蓝牙：取得适配器，重置状态，启动后台线程，配置广播并开始扫描
    public static void init_ble(Activity activity) {
        appContext = activity.getApplicationContext();
        Variables.mBleAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, this only launches the request. The steps below still run, and
        // GetLeParts inside RestartBleScan fetches nothing until Bluetooth is on.
        if (!BleIsOpen()) {
            OpenBle();
        }
        BleState.init_state();
        BLECode.ConnectLog(appContext);
        BleSend.BleSendAdvSet();
        RestartBleScan();
        Variables.BleInit = true;
    }

    //蓝牙关闭时扫描器和广播器取不到，蓝牙打开后再取
    private static void GetLeParts() {
        if (BleIsOpen()) {
            // Each part is fetched once and then kept. A scanner already held is reused even
            // across a later Bluetooth off and on.
            if (Variables.mLEBleScan == null) Variables.mLEBleScan = Variables.mBleAdapter.getBluetoothLeScanner();
            if (Variables.mLEBleAdvertiser == null) Variables.mLEBleAdvertiser = Variables.mBleAdapter.getBluetoothLeAdvertiser();
        }
    }

    public static boolean BleIsOpen() {
        return Variables.mBleAdapter != null && Variables.mBleAdapter.isEnabled();
    }

    //请求用户打开蓝牙
    public static void OpenBle() {
        if (Variables.mBleAdapter == null || appContext == null) {
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public static void StopScan() {
        if (BleIsOpen() && Variables.mLEBleScan != null) {
            Variables.mLEBleScan.stopScan(BleAlalysis.leScanCallBack);
        }
    }

    public static void RestartBleScan() {
        GetLeParts();
        if (BleIsOpen() && Variables.mLEBleScan != null) {
            // Stopping first keeps the same callback from being registered twice. The scanner
            // would report a second registration as an already-started failure.
            StopScan();
            Variables.mLEBleScan.startScan(BleAlalysis.leScanCallBack);
        }
    }

    //扫描注册失败时，释放本应用所有的扫描注册，下次重启扫描才能重新注册
    public static void releaseAllScanClient() {
        if (Variables.mLEBleScan == null) {
            return;
        }
        try {
            Field field = BluetoothLeScanner.class.getDeclaredField("mLeScanClients");
            field.setAccessible(true);
            Map<?, ?> clients = (Map<?, ?>) field.get(Variables.mLEBleScan);
            if (clients != null) {
                // The keys are copied first, so the map can change while each callback is stopped
                // without breaking the loop.
                for (Object callback : new ArrayList<>(clients.keySet())) {
                    Variables.mLEBleScan.stopScan((ScanCallback) callback);
                }
                clients.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the app's own callback as well. This also covers the case where the reflection
        // above failed.
        StopScan();
    }
}
