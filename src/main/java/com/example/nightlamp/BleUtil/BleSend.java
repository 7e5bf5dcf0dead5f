/*
 * Sends one lamp command at a time as a non-connectable BLE advertisement. send_color, send_time
 * and send_write_key turn a request into a command payload and pass it to send_data. send_data
 * checks the adapter, the busy flag, the advertiser and ParseDataState 3. It then frames write
 * code, MAC, length byte and payload, pads the frame to 14 bytes and advertises it as manufacturer
 * data. BleSendAdvSet must run first so that settings is built, and after each start BleState's
 * send flag blocks further sends until it is cleared.
 */
package com.example.nightlamp.BleUtil;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.text.TextUtils;

import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.MathUtil;

//发送控制广播
public class BleSend {
    private static String BleSendData = "";
    /**
     * The frame size in bytes, so the hex frame is padded to 28 characters.
     */
    private static final int total_length = 14;
    /**
     * Hex text of the manufacturer ID, converted to an int when the data is built.
     */
    private static final String Type = "4b47";
    private static AdvertiseSettings settings;

    /**
     * Neither callback acts on the result, so start failures are not reported anywhere.
     */
    private static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
        }
    };

    //配置广播参数
    static void BleSendAdvSet() {
        // The builder is built twice and only the second result stays in settings. Advertisements
        // therefore use a 3000 ms timeout, not 0.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

        //非连接状态
        builder.setConnectable(false);

        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        //广播的时长 0:continuous advertising,  ≤3分钟
        builder.setTimeout(0);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);

        settings = builder.build();

        //非连接状态
        builder.setConnectable(false);

        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);

        //广播的时长 0:continuous advertising,  ≤3分钟
        builder.setTimeout(3000);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);

        settings = builder.build();
    }

    //夜灯颜色/呼吸灯颜色
    public static void send_color(String mac, String data, int mode) { //0:夜灯，1:呼吸灯
        // Input other than 6 hex characters is ignored without sending. For "FF8000", the pairs
        // FF, 80 and 00 go to R, G and B before the command is sent.
        if (data.length() == 6) {   //只有一帧数据
            if (mode == 0) {
                Variables.NightLampCurrrentR = Integer.valueOf(MathUtil.toD(data.substring(0, 2), 16));   //R
                Variables.NightLampCurrrentG = Integer.valueOf(MathUtil.toD(data.substring(2, 4), 16));   //G
                Variables.NightLampCurrrentB = Integer.valueOf(MathUtil.toD(data.substring(4, 6), 16));   //B
                send_data(BLECode.write, mac, BLECode.CodeNightLampColor + data);
            } else {
                Variables.BreatheCurrrentR = Integer.valueOf(MathUtil.toD(data.substring(0, 2), 16));   //R
                Variables.BreatheCurrrentG = Integer.valueOf(MathUtil.toD(data.substring(2, 4), 16));   //G
                Variables.BreatheCurrrentB = Integer.valueOf(MathUtil.toD(data.substring(4, 6), 16));   //B
                send_data(BLECode.write, mac, BLECode.CodeBreatheLightColor + data);
            }

        }
    }

    //定时器时间/夜灯时间
    public static void send_time(int data, int mode) { //0:夜灯，1:定时器
        // Converts 30-minute steps to hours and minutes. For example, data 2 gives time 60, so
        // hour 1 and minute 0 are appended through decimal2Hex. Outside state 3 nothing is sent.
        if (Variables.ParseDataState == 3) {
            int time = data * 30;//分钟
            if (mode == 0) {      //夜灯
                send_data(BLECode.write, Variables.CurrentDeviceMac, BLECode.CodeNightLampTime + MathUtil.decimal2Hex(time / 60) + MathUtil.decimal2Hex(time % 60));

            } else {     //定时器
                send_data(BLECode.write, Variables.CurrentDeviceMac, BLECode.CodeTempTime + MathUtil.decimal2Hex(time / 60) + MathUtil.decimal2Hex(time % 60));

            }
        }
    }

    //夜灯开关/主灯开关
    public static void send_write_key(String mac, boolean data, int mode) { //0:夜灯，1:主灯
        // mode 0 targets the night lamp, and any other value targets the main lamp.
        if (mode == 0) {   //当前是夜灯
            if (data) {   //开灯
                send_data(BLECode.write, mac, BLECode.CodeKeyNightLampOpen);

            } else {     //关灯
                send_data(BLECode.write, mac, BLECode.CodeKeyNightLampClose);
            }
        } else {       //当前是主灯
            if (data) {   //开灯
                send_data(BLECode.write, mac, BLECode.CodeKeyTempOpen);


            } else {     //关灯
                send_data(BLECode.write, mac, BLECode.CodeKeyTempClose);

            }
        }
    }


    //发送广播
    private static void send_data(String send, String mac, String data) {
        // When Bluetooth is off, it is switched on and this command is dropped. The repeat loop in
        // BleOnClickSendAdv can send it again later.
        if (!BleUtil.BleIsOpen()) {
            BleUtil.OpenBle();
            return;
        }
        if (BleState.GetBleSendState()) {
            return;   //广播忙
        }
        if (advertiseCallback == null || Variables.mLEBleAdvertiser == null) {
            return;   //ble广播不可用
        }
        if (Variables.ParseDataState != 3) {
            return;   //只在用户控制状态下发送
        }
        if (TextUtils.equals("", send) || TextUtils.equals("", mac) || TextUtils.equals("", data)) {
            return;//都不能为空
        }
        // The length byte is written as "0" followed by the payload byte count. For example, a
        // 4-character payload gives "02".
        BleSendData = send + mac + "0" + (data.length() / 2) + data; //写码+MAC+数据长度+数据
        // Example: a 10-byte frame (20 characters) loops i = 10 to 13 and appends four "00" pairs,
        // giving 28 characters.
        if (total_length > (BleSendData.length()) / 2) {   //要补齐长度
            for (int i = BleSendData.length() / 2; i < total_length; i++) {
                BleSendData += "00";
            }
        }
        // Any running advertisement is stopped first, so only the newest command is on air.
        Variables.mLEBleAdvertiser.stopAdvertising(advertiseCallback);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // The adapter name is set to "E1" and included in the advertisement with the TX power
        // level.
        Variables.mBleAdapter.setName("E1");
        builder.setIncludeDeviceName(true);
        builder.setIncludeTxPowerLevel(true);
        builder.addManufacturerData(Integer.valueOf(MathUtil.toD(Type, 16)), MathUtil.hexToBytes(BleSendData));
        AdvertiseData advertiseData = builder.build();
        Variables.mLEBleAdvertiser.startAdvertising(settings, advertiseData, advertiseCallback);
        // Marks advertising as busy, so send_data returns early until the flag is cleared
        // elsewhere.
        BleState.SetBleSendState(true);
    }
}
