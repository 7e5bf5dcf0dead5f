/*
 * Turns a user's control action into repeated advertisements. SetOnClickState picks the active key
 * code and restarts the send counter. OnClickSendAdv, called repeatedly, sends that command once
 * per call through BleSend, for up to 15 calls, then drops it. SendAdvSuccessful ends the repeats
 * early when the reported code matches the active one. The values sent are read from the Set*
 * fields at each send, so they should be stored before or while the command repeats.
 */
package com.example.nightlamp.BleUtil;

import com.example.nightlamp.Data.Variables;

/*
* 收集点击事件，循环发送对应的控制广播
* 1.发送成功后清除对应的发送码
* 2.超过发送次数后主动放弃
* */

public class BleOnClickSendAdv {

    /**
     * 0 means idle: no case in OnClickSendAdv matches it, so nothing is sent.
     */
    private static int SendAdvKeyCode;   //发送广播用的码
    private static int SendNumber;   //发送次数
    /**
     * SendNumber runs from 0 to 14. The send made while it is 14 is the last, giving 15 sends in
     * all.
     */
    private static final int SendNumberTotal = 15;   //总共发送次数
    //收集的点击事件
    private static boolean SwitchKeyTempPressFlag;
    /**
     * Press flags are set only for key codes 1 and 3 and stay true until SendAdvSuccessful reports
     * that same code.
     */
    private static boolean SwitchKeyNightLampPressFlag;
    //收集的控制数据
    private static boolean SendSwitchKeyNightLamp;
    private static boolean SendSwitchKeyTemp;
    private static int SendTimeNightLamp;
    private static int SendTimeTemp;
    private static String SendColorNightLamp = "";
    private static String SendColorBreathe = "";
    //定义的功能码
    public static final int Key_SwitchKeyTemp = 1;
    public static final int Key_TimeTemp = 2;
    public static final int Key_SwitchKeyNightLamp = 3;
    public static final int Key_TimeNightLamp = 4;
    public static final int Key_ColorNightLamp = 5;
    public static final int Key_ColorBreathe = 6;

    /**
     * A new click replaces any command still repeating and gives the new one a fresh budget of 15
     * sends.
     */
    public static void SetOnClickState(int keycode) {
        SendNumber = 0;
        SendAdvKeyCode = keycode;

        // 1-主灯开关
        // 3-夜灯开关
        // 2-定时器时间
        // 4-夜灯时间
        // 5-夜灯颜色
        // 6-呼吸灯颜色
        switch (keycode) {
            case Key_SwitchKeyTemp:
                SwitchKeyTempPressFlag = true;
                break;
            case Key_SwitchKeyNightLamp:
                SwitchKeyNightLampPressFlag = true;
                break;
        }
    }

    //发送成功后杀死自身
    public static void SendAdvSuccessful(int keycode) {
        // The active command is cleared only if its code matches, so a late report for an older
        // command leaves a newer one running. Press flags are cleared either way.
        if (SendAdvKeyCode == keycode) {
            SendNumber = 0;
            SendAdvKeyCode = 0;
        }

        // 1-主灯开关
        // 3-夜灯开关
        // 2-定时器时间
        // 4-夜灯时间
        // 5-夜灯颜色
        // 6-呼吸灯颜色
        switch (keycode) {
            case Key_SwitchKeyTemp:
                SwitchKeyTempPressFlag = false;
                break;
            case Key_SwitchKeyNightLamp:
                SwitchKeyNightLampPressFlag = false;
                break;
        }
    }


    //循环调用，每次发送一次当前的控制广播
    static void OnClickSendAdv() {
        // 1-主灯开关
        // 3-夜灯开关
        // 2-定时器时间
        // 4-夜灯时间
        // 5-夜灯颜色
        // 6-呼吸灯颜色
        switch (SendAdvKeyCode) {
            // The last argument selects the target: 1 for the main lamp or timer, 0 for the night
            // lamp.
            case Key_SwitchKeyTemp:
                BleSend.send_write_key(Variables.CurrentDeviceMac, SendSwitchKeyTemp, 1);
                break;
            case Key_TimeTemp:
                BleSend.send_time(SendTimeTemp, 1);
                break;
            case Key_SwitchKeyNightLamp:
                BleSend.send_write_key(Variables.CurrentDeviceMac, SendSwitchKeyNightLamp, 0);
                break;
            case Key_TimeNightLamp:
                BleSend.send_time(SendTimeNightLamp, 0);
                break;
            case Key_ColorNightLamp:
                BleSend.send_color(Variables.CurrentDeviceMac, SendColorNightLamp, 0);
                break;
            case Key_ColorBreathe:
                BleSend.send_color(Variables.CurrentDeviceMac, SendColorBreathe, 1);
                break;
        }
        // Example: on the 15th call SendNumber is 14, which is at least 15 − 1, so the code is
        // reset and later calls send nothing.
        if (SendNumber >= SendNumberTotal - 1) {   //超过总次数
            SendNumber = 0;
            SendAdvKeyCode = 0;
        } else {
            SendNumber++;
        }
    }

    //获取对应按键是否被点击的状态
    public static boolean GetSwitchKeyNightLampPressFlag() {
        return SwitchKeyNightLampPressFlag;
    }

    public static boolean GetSwitchKeyTempPressFlag() {
        return SwitchKeyTempPressFlag;
    }

    public static boolean GetSendSwitchKeyNightLamp() {
        return SendSwitchKeyNightLamp;
    }

    public static boolean GetSendSwitchKeyTemp() {
        return SendSwitchKeyTemp;
    }

    public static void SetSendSwitchKeyNightLamp(boolean sendSwitchKeyNightLamp) {
        SendSwitchKeyNightLamp = sendSwitchKeyNightLamp;
    }

    public static void SetSendSwitchKeyTemp(boolean sendSwitchKeyTemp) {
        SendSwitchKeyTemp = sendSwitchKeyTemp;
    }

    /**
     * Any stored value that is not 6 characters long is reported as "000000".
     */
    public static String GetSendColorNightLamp() {
        if (SendColorNightLamp.length() != 6) {
            return "000000";
        }
        return SendColorNightLamp;
    }

    /**
     * Normalizing to 6 characters keeps the color accepted by the length check in
     * BleSend.send_color.
     */
    public static void SetSendColorNightLamp(String sendColorNightLamp) {
        if (sendColorNightLamp.length() != 6) {
            sendColorNightLamp = "000000";
        }
        SendColorNightLamp = sendColorNightLamp;
    }

    public static String GetSendColorBreathe() {
        if (SendColorBreathe.length() != 6) {
            return "000000";
        }
        return SendColorBreathe;
    }

    public static void SetSendColorBreathe(String sendColorBreathe) {
        if (sendColorBreathe.length() != 6) {
            sendColorBreathe = "000000";
        }
        SendColorBreathe = sendColorBreathe;
    }

    /**
     * The value is in 30-minute steps, because send_time multiplies it by 30. For example, 3 means
     * 90 minutes.
     */
    public static int GetSendTimeNightLamp() {
        return SendTimeNightLamp;
    }

    public static void SetSendTimeNightLamp(int sendTimeNightLamp) {
        SendTimeNightLamp = sendTimeNightLamp;
    }

    public static int GetSendTimeTemp() {
        return SendTimeTemp;
    }

    public static void SetSendTimeTemp(int sendTimeTemp) {
        SendTimeTemp = sendTimeTemp;
    }
}
