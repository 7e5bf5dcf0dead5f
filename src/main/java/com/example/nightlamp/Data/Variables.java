/*
 * Process-wide static state shared by the BLE background threads, the data helpers and the
 * screens. It holds Android BLE handles, the current and matched device, run flags, and colour
 * values kept both as RGB and as three-element HSV arrays. It also holds key settings paired with
 * refresh flags and the in-memory device and received-data lists. The class is never used as an
 * instance despite extending AppCompatActivity.
 */
package com.example.nightlamp.Data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class Variables extends AppCompatActivity {
    public static BluetoothLeAdvertiser mLEBleAdvertiser;
    public static BluetoothAdapter mBleAdapter;
    public static BluetoothLeScanner mLEBleScan;
    public static String DeviceSign_1;
    public static String DeviceSign_2;

    public static String CurrentDeviceName;
    /**
     * An empty string means there is no current device; in that case BLECode.DeviceStateTimeOutAdd
     * ages all bound devices instead.
     */
    public static String CurrentDeviceMac;
    public static boolean CurrentDeviceState;
    /**
     * Raised by BLECode.setCurrentDevice and when the current device times out.
     */
    public static boolean UpdateCurrentDevice = false;

    public static String MatchDeviceMac;
    /**
     * Set to 0 by BleState.init_state, and to 2 by BLECode.ConnectLog together with
     * MatchDeviceMac.
     */
    public static int ParseDataState;

    public static boolean Main_Thread = false;
    public static boolean Bound_Thread = false;
    public static boolean Connect_Thread = false;
    public static boolean User_Thread = false;
    public static boolean CurrentActivityIsUser = false;
    /**
     * Set once BleState.init_thread has started its tasks, so later calls start nothing.
     */
    public static boolean ThreadInit = false;

    public static boolean ConnectState = false;
    public static boolean BleInit = false;


    public static int SendTime = 0;
    public static int MoreColorType = 0;
    public static int NightLampCurrrentB = 0;
    public static int NightLampCurrrentR = 0;
    public static int NightLampCurrrentG = 0;
    public static int BreatheCurrrentB = 0;
    public static int BreatheCurrrentR = 0;
    public static int BreatheCurrrentG = 0;
    public static float HSV_night_lamp[] = new float[3];
    public static float HSV_breathe[] = new float[3];

    public static boolean KeyNightLamp = false;
    public static boolean KeyTemp = false;
    public static boolean KeyRefreshNight = false;
    public static boolean KeyRefreshTemp = false;

    public static boolean ListenState = false;
    public static int ListenNightLampHour = 0;
    public static int ListenNightLampMinute = 0;
    public static int ListenTempHour = 0;
    public static int ListenTempMinute = 0;
    public static boolean ListenLightNight = false;
    public static int ListenNightLampR = 0;
    public static int ListenNightLampG = 0;
    public static int ListenNightLampB = 0;
    public static boolean ListenLightBreathe = false;
    public static int ListenBreatheR = 0;
    public static int ListenBreatheG = 0;
    public static int ListenBreatheB = 0;

    public static int Notify = 0;

    /**
     * Filled from the BoundDevice table by SqliteUtil.BoundDevice_Read and aged every 2 seconds
     * from a pool thread by BLECode.DeviceStateTimeOutAdd.
     */
    public static ArrayList<BoundDeviceList> BoundDeviceData  = new ArrayList<BoundDeviceList>();
    public static ArrayList<CanConnectDeviceList> CanConnectDeviceData  = new ArrayList<CanConnectDeviceList>();
    public static ArrayList<CanConnectDeviceList> CanConnectDeviceData_Copy  = new ArrayList<CanConnectDeviceList>();
    public static ArrayList<RxDataList> MyRxDataList = new ArrayList<RxDataList>();

}
